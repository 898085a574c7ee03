/*
 * Builds a readable summary of what the player is showing. From the mode and the event, playlist
 * and resource ids, it looks up the schedule, event, playlist and zones in the Events singleton
 * and joins them into one multi-line message. Only zones with an entry in the resource map are
 * written, and within them only the resource matching that entry. Any failure while building
 * leaves a fixed error message instead.
 */
package es.garriren.netip.entities;

import es.garriren.netip.entities.events.Event;
import es.garriren.netip.entities.events.Playlist;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.entities.events.Schedule;
import es.garriren.netip.entities.events.Zone;
import es.garriren.netip.utils.Logger;

import java.util.HashMap;

public class WatchingNow {

    private Long eventId;
    private String mode;
    private long playlistId;
    /**
     * Keys have the form "zone type,zone name", and each value is the id of the resource shown in
     * that zone.
     */
    private HashMap<String, Long> resourcesIds;
    private String message;

    /**
     * Init watching now object with mode, event, playlist and resource utilized for play in player.
     *
     * @param mode Mode playing now.
     * @param eventId Id of event used for play now.
     * @param playlistId Id of playlist played now.
     * @param _resourcesIds Ids of resources used for play now.
     */
    public WatchingNow(String mode, Long eventId, long playlistId, HashMap<String, Long> _resourcesIds) {
        this.mode = mode;
        this.eventId = eventId;
        this.playlistId = playlistId;
        this.resourcesIds = _resourcesIds;

        try {

            // Without Events data, the message holds only the mode line and a note that no events
            // data exists.
            if (Events.getInstance() != null) {
                // A null event id skips the event lookup, so neither schedule nor event lines
                // appear. The schedule line is only ever written together with an event.
                Event event = eventId == null ? null : Events.getInstance().getEvent(eventId);
                // Playlists are looked up under "content_" plus the id, so 42 looks up
                // "content_42".
                Playlist playlist = Events.getInstance().getPlaylist("content_" + playlistId);

                String scheduleData = "";
                if (event != null) {
                    Schedule schedule = Events.getInstance().getSchedule();
                    if (schedule != null) scheduleData += "SCHEDULE:" + "\n" +
                            "  (" + schedule.id + ") " + schedule.name + "\n";

                    scheduleData += "EVENT:" + "\n" +
                            "  (" + event.getId() + ") " + event.getName() + "\n";
                }

                StringBuilder playlistData = new StringBuilder();
                if (playlist != null) {
                    playlistData.append("PLAYLIST:" + "\n" +
                            "  (" + playlist.getId() + ") " + playlist.getName() + "\n" +
                            "  size: " + playlist.getWidth() + "x" + playlist.getHeight() + " ," +
                            "  Sync: " + playlist.isSynchronized() + "\n" +
                            "  ZONES:" + "\n");

                    for (Zone zone : playlist.getZones()) {
                        if (zone == null) continue;
                        String zone_cause = zone.getType() + "," + zone.getName();
                        // For example, a zone of type "video" named "main" is written only if the
                        // map has the key "video,main".
                        if (!_resourcesIds.containsKey(zone_cause)) continue;

                        String zoneData = "    " + zone.getName() + " (" + zone.getX() + "," + zone.getY() + " " + zone.getWidth() + "x" + zone.getHeight() + ")" + "\n";

                        for (Resource res : zone.getResources()) {
                            // A key mapped to null compares against -1, so no resource matches it.
                            // The zone header is appended once for each matching resource, and not
                            // at all when none matches.
                            if (res.getId() == (_resourcesIds.get(zone_cause) == null ? -1 : _resourcesIds.get(zone_cause))) {
                                playlistData.append(zoneData);

                                playlistData.append("" +
                                        "        (" + res.getId() + ") " + res.getName() + "\n" +
                                        "        " + res.getType() + " : " + res.getFilename() + "\n");
                            }
                        }
                    }
                }

                this.message = "[mode:" + mode + "]" + "\n" + scheduleData + playlistData;
            } else {
                this.message = "[mode:" + mode + "]" + "\n" + "No events data";
            }
        } catch (Exception e) {
            // Catches anything thrown during the lookups or formatting, so construction itself
            // does not fail. The inputs are logged to help trace the cause.
            this.message = "ERROR LOADING WATCHING NOW DATA.";
            Logger.e(this.getClass().getSimpleName(), "CONSTRUCTOR", "Error loading WatchingNow data (mode:" + mode + ", event id:" + eventId + ", playlist id:" + playlistId + ", resources ids:" + _resourcesIds + ").", e);
        }
    }

    /**
     * Clear watching now for current synchro data.
     */
    public void clearForCurrentSync() {
        // Both clear methods only drop the message; the mode and the ids stay as given to the
        // constructor.
        this.message = null;
    }

    /**
     * Clear watching now for only ids data.
     */
    public void clearForOnlyIds() {
        this.message = null;
    }
}
