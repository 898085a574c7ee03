/*
 * Holds the inactivity delay and the playlist to show after it. Null fields read as 0, and the
 * delay turns from seconds into milliseconds, so 60 gives 60000.
 */
package es.garriren.netip.entities.events;

public class ScreenSaver {
    private Long inactivity_timeout;
    private Long playlist;

    public long getInactivityTimeout() { return inactivity_timeout == null ? 0 : inactivity_timeout * 1000; }
    public long getPlaylist() { return playlist == null ? 0 : playlist; }

    @Override
    public String toString() {
        return "{" + getClass().getSimpleName() + ".[" + "timeout:" + inactivity_timeout + ",Playlist:" + playlist + "]}";
    }
}
