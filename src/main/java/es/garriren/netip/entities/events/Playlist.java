/*
 * Describes a playlist's layout: id, name, canvas size (1920x1080 by default), duration and zones.
 * It can also list the players it plays in sync with. The duration uses an explicit millisecond
 * value when present and the seconds field otherwise. Sync checks compare the listed player ids
 * with this player's id from Constants.
 */
package es.garriren.netip.entities.events;

import es.garriren.netip.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class Playlist {
    private long id;
    private String name;
    private SyncObject[] sync;
    private Zone[] zones;

    private int width = 1920;
    private int height = 1080;
    private long duration = 0;
    private Long durationMillis = null;


    public long getId() { return this.id; }
    public String getName() { return this.name; }
    /**
     * With no millisecond value, a duration of 30 gives 30000.
     */
    public long getDuration() { return durationMillis != null ? durationMillis : duration * 1000; }
    public Zone[] getZones() { return zones; }

    /**
     * True only when a sync list exists and this player's id is not in it. Throws
     * NumberFormatException if PLAYER_ID is not an integer.
     */
    public boolean isSynchronized() {
        return sync != null && !isPlayerInSync(Integer.parseInt(Constants.PLAYER_ID));
    }
    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private boolean isPlayerInSync(int player_id) {
        for (SyncObject s : sync) if (s.id == player_id) return true;
        return false;
    }

    /**
     * Reads sync directly, so the caller needs a sync list that is not null.
     */
    public String[] getIdsSync() {
        String[] id_players = new String[sync.length];
        for (int i = 0; i < sync.length; i++) {
            id_players[i] = String.valueOf(sync[i].id);
        }
        return id_players;
    }

    /**
     * If an id appears twice, the later name replaces the earlier one.
     */
    public Map<String, String> getSync() {
        Map<String, String> syncObject = new HashMap<>();
        for (SyncObject s : sync) syncObject.put(String.valueOf(s.id), s.name);
        return syncObject;
    }

    @Override
    public String toString() {
        return  "{" + getClass().getSimpleName() +
                ".[" + id + "." + name +
                ";" + width + "x" + height +
                ";" + getDuration() + "ms" +
                (isSynchronized() ? ";SYNC" : "") +
                "]}";
    }

    private static class SyncObject {
        private int id;
        private String name;
    }

}
