package es.garriren.netip.listeners;

import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timer that starts the screen saver after a period of inactivity.
 */
class ScreenSaverListenerInstance {

    // Timer that launches the screen saver.
    private Timer timer = null;

    // Current timer.
    private long timeScreenSaver = 0L;
    private String playlistId = null;

    ScreenSaverListenerInstance() {
    }

    // Launched for first time or new config received.
    void init(final String playlistId, final long timeScreenSaver) {
        this.playlistId = playlistId;
        // Resending the same timeout does not reset a running countdown.
        if (this.timeScreenSaver != timeScreenSaver) {
            this.timeScreenSaver = timeScreenSaver;
            restart();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so it is dropped and restart builds a new one.
     */
    synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    synchronized void restart() {
        // Restart timer if there is one already running
        if (timer != null) {
            stop();
        }

        // Daemon thread, so the timer never keeps the process alive; launch runs once after
        // timeScreenSaver milliseconds.
        timer = new Timer("SCREEN_SAVER_TIMER", true);
        final Timer scheduled = timer;
        timer.schedule(new TimerTask() {
            public void run() {
                launch();
                // Stop timer after execution, unless a newer one has replaced it.
                stopIfCurrent(scheduled);
            }
        }, timeScreenSaver);

        // Notify Player Controller to leave the screen saver.
        PlayerController.EXIT_FROM_SCREENSAVER();
    }

    private void launch() {
        // With no playlist the current one is restarted instead.
        if (playlistId == null || playlistId.isEmpty()) {
            Logger.i(this, "launch", "Run screen saver restart playlist is playing now.");
            // if playlist is empty, restart the same playlist.
            PlayerController.RESTART();
        } else {
            // Launch screen saver.
            Logger.i(this, "launch", "Run screen saver playlist [playlistId:" + playlistId + "]");
            // The id may list several playlists, e.g. "content_1,content_2" runs both.
            PlayerController.RUN(playlistId.split(","), PlayerController.PLAY_MODE.MODE_SCREEN_SAVER, null);
        }
    }

    private synchronized void stopIfCurrent(final Timer owner) {
        if (timer == owner) {
            stop();
        }
    }

    @Override
    public String toString() {
        return "{" + this.getClass().getSimpleName() + ".[timeout:" + timeScreenSaver + ",playlistId:" + playlistId + "]}";
    }
}
