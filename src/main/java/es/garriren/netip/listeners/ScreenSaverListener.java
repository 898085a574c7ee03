package es.garriren.netip.listeners;

import es.garriren.netip.entities.Events;
import es.garriren.netip.entities.events.ScreenSaver;
import es.garriren.netip.utils.Logger;

/**
 * Implements a Screen saver that runs a playlist after an inactivity timeout.
 */
public class ScreenSaverListener implements Events.EventsInterface {
    // Singleton pattern.
    private static ScreenSaverListener listenerInstance = null;
    /**
     * Shared timer state; RESTART and STOP do nothing while the screen saver is disabled (null).
     */
    private static ScreenSaverListenerInstance instance = null;

    public static ScreenSaverListener getInstance() {
        if (listenerInstance == null) {
            listenerInstance = new ScreenSaverListener();
        }
        return listenerInstance;
    }

    /**
     * Called on user activity to start the inactivity countdown again.
     */
    public static void RESTART() {
        if (instance != null) {
            Logger.m(ScreenSaverListener.class, "RESTART", "Restart timeout for Screen saver [instance:" + instance + "]");
            instance.restart();
        }
    }

    public static void STOP() {
        Logger.m(ScreenSaverListener.class, "STOP", "stop screen saver [instance:" + instance + "]");
        if (instance != null) {
            instance.stop();
        }
    }

    private ScreenSaverListener() { }

    // set a new config, restarting the timer with the new config data.
    public void set(final long timeScreenSaver, final String playlistId) {
        // A zero or negative timeout drops the instance, so RESTART is a no-op until a positive
        // timeout is set.
        if (timeScreenSaver <= 0) {
            // if service its off, and previously was enabled, stop and disable.
            if (instance != null) {
                instance.stop();
                instance = null;
                Logger.i("ScreenSaverListener", "SET", "Screen saver DISABLED.");
            }

        } else {
            if (instance == null) {
                instance = new ScreenSaverListenerInstance();
            }

            // apply new settings.
            instance.init(playlistId, timeScreenSaver);
            Logger.i("ScreenSaverListener", "SET", "Screen saver established " + instance);
        }
    }

    @Override
    public void updateEvents(final Events events) {
        final ScreenSaver entity = (events == null ? new ScreenSaver() : events.getScreensaver());
        Logger.i(this, "updateEvents", "Changes detected to => " + entity);
        if (entity.getInactivityTimeout() <= 0) {
            set(0, null);
        } else {
            // Playlist ids carry a "content_" prefix, e.g. playlist 12 becomes "content_12". With
            // null events the id is kept unchecked.
            String EVENT_PLAYLIST_ID = "content_" + entity.getPlaylist();
            if (events != null && events.getPlaylist(EVENT_PLAYLIST_ID) == null) {
                // If received events and the playlist doesn't exists, set to null, for keep the current playlist.
                EVENT_PLAYLIST_ID = null;
            }
            set(entity.getInactivityTimeout(), EVENT_PLAYLIST_ID);
        }
    }

    @Override
    public String toString() {
        return String.format("{%s.[%s]}", this.getClass().getSimpleName(), instance == null ? "NO_LOADED" : instance.toString());
    }
}
