/*
 * Runs one playlist on the display. It builds a PlayerZone for each usable zone and queues their
 * views on the ActionLauncher. It ends the playlist on a time limit that TimerController checks
 * through checkTime. start() either loads the zones fresh, scaling them to the video mode and, for
 * synchronized playlists, agreeing a common start with other devices over DataConnection, or
 * resumes zones kept by stop(true) at the position where they were paused. start, stop,
 * synchronizeStart and checkTime share timeStarted, timePaused and timeOut, and the optional
 * time-share state decides whether the end must wait for the first zone's resource to finish.
 * Barcode, UDP, HTTP and serial input is forwarded only to zones whose player is a PlayerHtml.
 */
package es.garriren.netip.components;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import es.garriren.netip.components.player.PlayerHtml;
import es.garriren.netip.components.player.PlayerResource;
import es.garriren.netip.components.player.PlayerZone;
import es.garriren.netip.controllers.EventsController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.SynchronizeData;
import es.garriren.netip.entities.WatchingNow;
import es.garriren.netip.entities.config.ConfigVideo;
import es.garriren.netip.entities.events.Event;
import es.garriren.netip.entities.events.Playlist;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.entities.events.Zone;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * start() registers this object with TimerController only when timeOut is above zero, so checkTime
 * runs only for playlists with a finite end.
 */
public class PlayerPlaylist implements TimerController.TimerControllerInterface {
    /**
     * A timeOut of 0 means the playlist has no end, so start() skips the TimerController
     * registration.
     */
    private final static long PLAYLIST_DURATION_ETERNAL = 0L;
    /**
     * A playlist duration of -1 means the playlist ends only when every zone reports that all its
     * resources were viewed (see zoneAllResourcesViewed).
     */
    private final static long PLAYLIST_DURATION_WAIT_ALL_RESOURCES = -1L;

    private final PlayerController.PLAY_MODE mode;
    private final Playlist playlist;
    private final PlayerController.ItemPlayerInterface item;
    private SynchronizeData synchronizeData;
    private SynchronizedWaitStartSecurity synchronizedWaitStartSecurity;

    /**
     * timeStarted is the instant that elapsed time is measured from. timePaused is nonzero only
     * between stop() and the next start() or synchronizeStart(), and isPaused depends on that.
     */
    private long timeStarted, timeOut, timePaused;
    private final boolean hasDefaultDuration;
    private boolean modeLoop = false;
    private PlayerController.VideoConfig videoConfig;
    private final String condition;
    private final DisplayInterface displayInterface;

    /**
     * Stays null when the item has no time share, or when the share's duration for this playlist
     * is zero or less.
     */
    private TimeShareInfo timeShareInfo;
    /**
     * Null before the first start() and again after stop(false), and start() uses that null to
     * choose between a fresh load and a resume. Slots stay null for zones that have no resources
     * and no background.
     */
    private PlayerZone[] playerZones;

    public PlayerPlaylist(PlayerController.ItemPlayerInterface item, Playlist playlist, DisplayInterface displayInterface, PlayerController.VideoConfig videoConfig, PlayerController.PLAY_MODE mode, String condition, SynchronizeData synchronizeData) {
        this.item = item;
        this.playlist = playlist;
        this.displayInterface = displayInterface;
        this.videoConfig = videoConfig;
        this.mode = mode;
        this.condition = condition;
        this.synchronizeData = synchronizeData;

        Event.TimeShare timeShare = item.getTimeShare();
        if (timeShare != null) {
            // The time share may give each playlist its own duration. The mode string chosen here
            // decides later whether the end may cut a resource or must wait for it.
            timeShareInfo = new TimeShareInfo(timeShare.getDurationForPlaylist(playlist.getId()),
                    timeShare.getMode());
            // A share of zero or less means no time share applies, so the normal timeOut path in
            // checkTime is used instead.
            if (timeShareInfo.duration <= 0) {
                timeShareInfo = null;
            }
        }

        // Tenemos que determinar si la duración de la lista es la por defecto (la mayor duración
        // de todas las zonas o se ha modificado). Esto tiene influencia con el loop, sólo reinicia
        // si es la duración por defecto o duración eterna (0L)
        long maxZoneTime = 0L;
        if (playlist.getZones() != null) {
            for (Zone zone : playlist.getZones()) {
                // Example: zones with resource times 20000 and 30000 give maxZoneTime 30000. A
                // playlist duration of 30000 then counts as the default duration, while 45000 does
                // not.
                maxZoneTime = Math.max(maxZoneTime, zone.getResourcesTime());
            }
        }

        // Fixed for the life of this object. Only a default-duration playlist, looping and
        // unsynchronized, gets the eternal timeOut and skips the time checks in checkTime.
        hasDefaultDuration = (maxZoneTime == playlist.getDuration());
    }

    public long getId() {
        return playlist.getId();
    }

    public String getName() {
        return playlist.getName();
    }

    public void setModeLoop(boolean loop) {
        this.modeLoop = loop;
    }

    public boolean isPaused() {
        // Relies on stop() being the only place that sets timePaused to a nonzero value. start()
        // and synchronizeStart() reset it to 0.
        return timePaused > 0;
    }

    public boolean isSynchronized() {
        return playlist.isSynchronized();
    }

    public String getIdentify() {
        return synchronizeData == null ? "" : synchronizeData.getIdentify();
    }

    public int getWidth() {
        return playlist.getWidth();
    }

    public int getHeight() {
        return playlist.getHeight();
    }

    public PlayerController.PLAY_MODE getMode() {
        return mode;
    }

    public DisplayInterface getDisplayInterface() {
        return displayInterface;
    }

    public long getDuration() {
        // With a time share this is the share's duration, which is always positive. Otherwise it
        // is timeOut, which can be 0 (eternal) or the playlist's own duration, including -1.
        return (timeShareInfo != null ? timeShareInfo.duration : timeOut);
    }

    public void notifyResourceEnd(PlayerZone playerZone, Resource resource) {
        Logger.d(this, "notifyResourceEnd", "Resource is " + resource + " from zone " + playerZone + " in playlist " + this);
        // Only the first non-null zone ends a time-shared playlist, and only after checkTime has
        // reached the share's duration and set waitingForResource.
        if (timeShareInfo != null && timeShareInfo.waitingForResource && playerZone.equals(firstPlayerZone())) {
            // Example: started at 0, duration 10000, extra 0, and the resource ends at 12000.
            // extraTime is then 2000 ms of overrun beyond the shared slot.
            long extraTime = System.currentTimeMillis() - (timeStarted + timeShareInfo.duration + timeShareInfo.timeExtra);
            // Both flags are cleared before the overrun is handed on, so the next run of this
            // playlist starts its time share from a clean state.
            timeShareInfo.timeExtra = 0L;
            timeShareInfo.waitingForResource = false;

            // Si el extra no se utiliza se pasa a otros items el que no se ha consumido
            if (timeShareInfo.mode.equals("add_extra_to_other_playlist")) {
                item.addTimeShareExtraToOthers(playlist.getId(), extraTime);
            } else {
                // timeExtra was just reset to 0, so with the 2000 ms example the next run's limit
                // becomes duration - 2000, which gives back the overrun.
                setTimeShareExtra(-extraTime);
            }

            // In either mode the item is told that the playlist finished once the awaited resource
            // ends.
            item.playlistEnd();
        }
    }

    private PlayerZone firstPlayerZone() {
        // Returns null when the array holds only nulls. Callers compare against it with equals, so
        // a null result never matches a zone.
        for (PlayerZone pz : playerZones) {
            if (pz != null) {
                return pz;
            }
        }
        return null;
    }

    public void setTimeShareExtra(long extraTime) {
        if (timeShareInfo != null) {
            // Adds to the slot limit that checkTime compares against, which is duration +
            // timeExtra. Negative values shorten it. Does nothing without a time share.
            timeShareInfo.timeExtra += extraTime;
            Logger.i(this, "setTimeShareExtra(" + extraTime + ")", "Add time extra to playlist " + this);
        }
    }

    public void start() {
        String playlistIdentify = "'" + playlist.getName() + "' (" + playlist.getDuration() + " millis" + (playlist.isSynchronized() ? ", sync" : "") + ")";

        if (playerZones != null) {
            // Sólo hay que volver a arrancar
            long millisFromPause = (timeShareInfo != null && timeShareInfo.endDurationReached) ? 0 : timePaused - timeStarted;
            if (millisFromPause < 0) {
                Logger.w(this, "start", "Position for playlist " + playlistIdentify + " has wrong value " + millisFromPause + ", initialize value to 0");
                millisFromPause = 0;
            }

            Logger.i(this, "start", "Playlist " + playlistIdentify + " loaded previously, resume " + ((millisFromPause == 0) ? "discard." : "now at position " + millisFromPause + " after.") +
                    ((timeShareInfo != null) ? " Time Share Info: WFR=" + timeShareInfo.waitingForResource + ",EDR=" + timeShareInfo.endDurationReached : ""));

            RelativeLayout relativeLayout = (RelativeLayout) displayInterface.getMainLayout();

            // The zones were built by an earlier fresh load. Their views are queued for adding
            // again and their players are resumed.
            for (PlayerZone playerZone : playerZones) {
                if (playerZone != null) {
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.ZONE_ADD_VIEW, relativeLayout, playerZone); // Hecho como último paso en el displayInterface.executeActionLauncher();
                    playerZone.resume();
                }
            }

            if (timeShareInfo != null) {
                // Clears the flag so that checkTime starts measuring the share again for this run.
                timeShareInfo.endDurationReached = false;
            }

            // Moves the start back by the paused position, so checkTime's elapsed time goes on
            // from where playback stopped.
            timeStarted = System.currentTimeMillis() - millisFromPause;
            timePaused = 0L;
        } else { // Nueva carga
            Logger.i(this, "start", "Loading playlist " + playlistIdentify);

            if (playlist.isSynchronized()) {
                PlayerController playerController = PlayerController.GET_INSTANCE();
                // The request id is the playlist id plus the current millis written in base 24. It
                // identifies this synchronization round to the other devices.
                String idSync = playlist.getId() + "." + Long.toString(System.currentTimeMillis(), 24);

                // The master expects one PREPARED reply from each device listed in getIdsSync
                // before it sends START.
                synchronizeData = playerController.makeSynchronizeData(idSync).setPreparedRequired(playlist.getIdsSync().length);
                synchronizeData.setItem(item.getItem());

                // Ahora esperamos x tiempo para que los otros dispositivos preparen.
                float delayAverage = TalkService.getInstance().getDelayAverage(playlist.getIdsSync()) / 2.0F;
                Logger.i(this, "start", "Playlist for synchronize");

                DataConnection dataConnection = new DataConnection().initialize(true);
                dataConnection.setRequestId(idSync)
                        .setTargets(playlist.getIdsSync())
                        .setAction(DataConnection.ACTIONS.ACTION_SYNC_VIDEO)
                        .setExtras(playlist.getSync())
                        .send(100);

                if (delayAverage > 0) {
                    showMessageToast("Delay average before begin prepare " + delayAverage);
                    try {
                        Thread.sleep(Math.round(delayAverage));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            float scaleW, scaleH;
            // Scales zones from the playlist's design size to the size of the current video mode.
            // Example: mode 1920x1080 and playlist 1280x720 give factors 1.5 and 1.5.
            int[] sizeDefault = ConfigVideo.GET_SIZE_FROM_VIDEO_MODE(videoConfig.getMode());
            if (sizeDefault == null) {
                Logger.w(this, "start", "Video configuration not found. Without to calculate factor.");
                scaleW = scaleH = 1f;
            } else if (sizeDefault[0] != playlist.getWidth()
                    || sizeDefault[1] != playlist.getHeight()) {
                scaleW = sizeDefault[0] / (float) playlist.getWidth();
                scaleH = sizeDefault[1] / (float) playlist.getHeight();
                Logger.d(this, "start", "get factors [" + scaleW + "," + scaleH + "]");
            } else {
                scaleW = scaleH = 1f;
                Logger.i(this, "start", "unneeded factors calculate");
            }

            // The timeOut is eternal (0) only when looping, not synchronized and at the default
            // duration. Any other case uses the playlist duration, which may also be -1.
            timeOut = (!modeLoop || playlist.isSynchronized() || !hasDefaultDuration ? playlist.getDuration() : PLAYLIST_DURATION_ETERNAL);

            // Si somos el master en una sincronización y queremos que arranque justo el mismo
            // momento a la vez que el esclavo añadimos un poco más de tiempo en el timeout.
            if (timeOut > PLAYLIST_DURATION_ETERNAL && playlist.isSynchronized()) {
                final long ADD_MASTER_DELAY_MILLIS = 50L;
                // Example: a 30000 ms synchronized playlist gets a timeOut of 29950 on the master.
                timeOut -= ADD_MASTER_DELAY_MILLIS;
                Logger.i(this, "start", "Timeout update for master synchro -" + ADD_MASTER_DELAY_MILLIS + "ms.");
            } else if (timeOut > PLAYLIST_DURATION_ETERNAL && mode == PlayerController.PLAY_MODE.MODE_SYNC) {
                // Si sólo somos esclavos damos un poco más de margen para asegurarnos que la play
                // en el master llega después de la play aquí. No se exagera para que aún así a la
                // vuelta coincidan los dos.
                final long ADD_SLAVE_DELAY_MILLIS = 450L;
                // Example: a 30000 ms playlist gets a timeOut of 30450 on a slave.
                timeOut += ADD_SLAVE_DELAY_MILLIS;

                Logger.i(this, "start", "Timeout update for child synchro +" + ADD_SLAVE_DELAY_MILLIS + "ms.");
            }

            RelativeLayout relativeLayout = (RelativeLayout) displayInterface.getMainLayout();
            // The array has one slot per entry of getZones(), so its length can exceed the number
            // of zones actually built.
            playerZones = new PlayerZone[(playlist.getZones() == null ? 0 : playlist.getZones().length)]; // Admitimos null y se añade playlist vacíos

            if (playlist.getZones() != null) { // Algunas playlist pueden venir nulas
                int i = 0;
                for (Zone z : playlist.getZones()) {
                    PlayerZone p = null;
                    if (z != null) {
                        // A zone with a background but no resources is still built, so that its
                        // background is shown.
                        if (z.getResourcesLength() > 0 || z.getBackground() != null) { // Si hay algún recurso se incluye el playlist.
                            // The last flag tells the zone that it takes part in a synchronized
                            // start, either as master or as slave.
                            p = new PlayerZone(this, z, videoConfig.getOffsetX(), videoConfig.getOffsetY(), scaleW, scaleH, (playlist.isSynchronized() || mode == PlayerController.PLAY_MODE.MODE_SYNC));
                            // setCondition si existe se sobreescribe el generado
                            if (condition != null && condition.length() > 0) {
                                p.setCondition(condition);
                            }
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(p.getWidth(), p.getHeight());
                            params.leftMargin = p.getX();
                            params.topMargin = p.getY();
                            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.ZONE_ADD_VIEW, relativeLayout, p, params); // Hecho como último paso en el displayInterface.executeActionLauncher();

                            Logger.d(this, "start", "zone [" + i + "] loaded.");
                        } else {
                            Logger.w(this, "start", "zone [" + i + "] without resources, no load.");
                        }
                        // Null Zone entries do not advance i, so built zones are packed to the
                        // front and the trailing slots keep their null value.
                        i++;
                        playerZones[i - 1] = p; // Admitimos null si la zona no es válida o está vacía
                    }
                }
            }

            // For synchronized playback this value is provisional, because synchronizeStart resets
            // it when the common START arrives.
            timeStarted = System.currentTimeMillis();
            timePaused = 0L;

            // Master side: this thread polls for PREPARED replies without blocking the caller,
            // then broadcasts a START with a shared run time.
            if(playlist.isSynchronized()) {
                new Thread() {
                    public void run() {
                        int max = 19, count = 0;// 18 * 100ms = 1.8 segundos de espera para el inicio
                        while (!synchronizeData.allPreparedReceived() && ++count < max) {
                            try {
                                Thread.sleep(100L);
                            } catch (Exception e) {
                                Logger.e(this, "start", "Error waiting for external players.", e);
                            }
                        }
                        int i = playlist.getIdsSync().length;
                        String[] target = new String[i+1];
                        // The targets are the sync devices plus this player, so the master
                        // receives its own START and starts through the same path as the slaves.
                        System.arraycopy(playlist.getIdsSync(), 0, target, 0, i);
                        try {
                            // If the player id cannot be read, an empty target fills the extra
                            // slot so that the array stays full.
                            target[i] = Constants.PLAYER_ID;
                        } catch (Exception e) {
                            target[i] = "";
                        }

                        // All devices get the same absolute start time, half a second ahead, to
                        // allow for delivery. The receiving side expects a long value.
                        long startAt = System.currentTimeMillis() + 500L; // Todos a 500ms para arrancar
                        DataConnection dataConnection = new DataConnection().initialize(true);
                        dataConnection.setRequestId(synchronizeData.getIdentify())
                                .setTargets(target)
                                .setAction(DataConnection.ACTIONS.ACTION_SYNC_VIDEO)
                                .setData("START")
                                .setExtra("RUN_AT", String.valueOf(startAt)) // IMPORTANTE SER LONG
                                .send();

                        // Arms the watchdog that forces a start if no START arrives in time.
                        synchronizedWaitStartSecurity();
                    }
                }.start();
            } else if(mode == PlayerController.PLAY_MODE.MODE_SYNC) {
                new Thread() {
                    public void run() {
                        boolean prepared = false;
                        int max = 19, count = 0;// 18 * 100ms = 1.8 segundos de espera para el inicio
                        while (!prepared && ++count < max) {
                            prepared = true;

                            // Todos los players de las zonas deben estar preparados para proceder
                            if (playerZones != null && playerZones.length > 0) {
                                for (PlayerZone playerZone : playerZones) {
                                    // A zone without a player yet counts as not prepared, so the
                                    // loop keeps waiting for it.
                                    if (playerZone != null && (playerZone.getPlayer() == null || !playerZone.getPlayer().isPrepared())) {
                                        prepared = false;
                                        break;
                                    }
                                }
                            }

                            if (!prepared) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                    Logger.e(this, "start", "Error waiting prepared.", e);
                                }
                            }
                        }

                        // After the last poll PREPARED is sent whether or not all zones are ready,
                        // so the master is never left waiting past this limit.
                        DataConnection dataConnection = new DataConnection().initialize(true);
                        dataConnection.setRequestId(synchronizeData.getIdentify())
                                .setTargets(new String[]{synchronizeData.getSource()})
                                .setAction(DataConnection.ACTIONS.ACTION_SYNC_VIDEO)
                                .setData("PREPARED")
                                .send(0);

                        synchronizedWaitStartSecurity();
                    }
                }.start();
            }

            // A LOAD report is sent only on a fresh load, not when paused zones are resumed.
            Reports.Report report = Reports.getInstance().makeReport()
                    .setEventCategory(Reports.REPORT_CATEGORIES.PLAYLIST)
                    .setEventAction(Reports.REPORT_ACTIONS.LOAD)
                    .setEventLabel(getName())
                    .setEventValue(getId() + "")
                    .addExtra("PLAY_MODE", mode);

            if (condition != null && condition.length() > 0) {
                report.addExtra("CONDITION", condition);
            }
            report.send();
        }

        Logger.i(this, "start", "Time Loaded [started:" + Constants.SIMPLE_DATE_FORMAT.format(new Date(timeStarted)) + "][timeOut:" + timeOut + (timeOut > PLAYLIST_DURATION_ETERNAL ? "ms>" + Constants.SIMPLE_DATE_FORMAT.format(new Date(timeStarted + timeOut)) : "") + "]");

        // An eternal timeOut never registers with TimerController. The -1 duration also skips it
        // and relies on zoneAllResourcesViewed instead.
        if (timeOut > PLAYLIST_DURATION_ETERNAL) {
            TimerController.ADD(this);
        }
    }

    private void synchronizedWaitStartSecurity() { // 1,5 segundos.
        // Stored in a field so that synchronizeStart can mark it as already running before it
        // fires.
        synchronizedWaitStartSecurity = new SynchronizedWaitStartSecurity(this);
        TimerController.ADD(synchronizedWaitStartSecurity, 1500L, 0L);
    }

    /**
     * One-shot watchdog for a synchronized start. If synchronizeStart has not run by the time it
     * fires, it starts the zones itself.
     */
    private static class SynchronizedWaitStartSecurity implements TimerController.TimerControllerInterface {
        private boolean justRunning = false;

        private final PlayerPlaylist playerPlaylist;
        private final String identify;

        private SynchronizedWaitStartSecurity(PlayerPlaylist playerPlaylist) {
            this.playerPlaylist = playerPlaylist;

            // The identify is captured at creation, so a forced start uses the id of the round
            // that armed this watchdog.
            identify = (playerPlaylist.synchronizeData != null ? playerPlaylist.synchronizeData.getIdentify() : "[WRONG]");
        }

        void setJustRunning() {
            justRunning = true;
        }

        @Override
        public void checkTime() {
            String source = "run(" + identify + ")";
            // Unregisters itself at once, so it fires a single time.
            TimerController.REMOVE(this);

            playerPlaylist.synchronizedWaitStartSecurity = null; // Podría pasar algo raro y hay que dejar vía libre al startSync para otros sync

            if (justRunning) {
                Logger.d(this, source, "Synchronization just RUNNING.");
            } else {
                // Marks the synchronization as running before forcing the start locally, because
                // no START message was seen.
                playerPlaylist.synchronizeData.setRunning();
                Logger.w(this, source, "Synchronization isn't running, call to start");
                playerPlaylist.synchronizeStart(identify);
                playerPlaylist.showMessageToast("Synchronization START has been FORCED !!!");
            }
        }

        @Override
        public TimerController.STATUS getStatus() {
            // Always running while registered, because checkTime removes it on the first call.
            return TimerController.STATUS.running;
        }

        @Override
        public String toString() {
            return "{" + getClass().getSimpleName() +
                    ".[identify:" + identify +
                    ",justRunning:" + justRunning +
                    ",playlist:" + playerPlaylist +
                    "]}";
        }
    }

    public void stop(boolean onlyPause) {
        Logger.d(this, "stop", "begin [mode:" + mode + "][onlyPause:" + onlyPause + "]");

        // The pause position is measured from timeStarted; start() reads it when it resumes.
        timePaused = System.currentTimeMillis();

        // Removes the timeout check, so a stopped playlist cannot end itself later. start()
        // registers it again.
        TimerController.REMOVE(this);
        if (synchronizeData != null) {
            synchronizeData.setStop();
        }

        // Cancels any pending alien-zone check, since the zone set is about to change.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (playerZones != null && playerZones.length > 0) {
            RelativeLayout relativeLayout = (RelativeLayout) displayInterface.getMainLayout();
            for (PlayerZone playerZone : playerZones) {
                if (playerZone != null) {
                    if (onlyPause) {
                        // A pause passes the layout along with the zone, while a full stop passes
                        // only the zone. Both are queued and run only when executeActionLauncher
                        // is called.
                        ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.ZONE_STOP, playerZone, relativeLayout); // Hecho como último paso en el displayInterface.executeActionLauncher();
                        Logger.d(this, "stop", "Zone [" + playerZone.getIdZoneCount() + "] paused.");
                    } else {
                        ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.ZONE_STOP, playerZone); // Hecho como último paso en el displayInterface.executeActionLauncher();
                        Logger.d(this, "stop", "Zone [" + playerZone.getIdZoneCount() + "] stopped.");
                    }
                }
            }

            if (!onlyPause) {
                // Dropping the zones makes the next start() do a full fresh load, new sync round
                // included.
                playerZones = null;

                Logger.d(this, "stop", "Cleared zones.");
            }
        } else {
            Logger.d(this, "stop", "Without Zones");
        }

        Logger.d(this, "stop", "finish [mode:" + mode + "][onlyPause:" + onlyPause + "]");

        // Si somos master debemos comprobar que el siguiente sea master para avisar y si no finaliza
        PlayerPlaylist nextPlaylist = item.getNextPlaylist();
        // A master tells its slaves to STOP unless it loops or the next playlist is also
        // synchronized and will carry the sync on.
        if (isSynchronized() && !modeLoop && (nextPlaylist == null || !nextPlaylist.isSynchronized())) {
            DataConnection dataConnection = new DataConnection().initialize(true);
            dataConnection.setRequestId(synchronizeData.getIdentify())
                    .setTargets(playlist.getIdsSync())
                    .setAction(DataConnection.ACTIONS.ACTION_SYNC_VIDEO)
                    .setData("STOP")
                    .send();
        }
    }

    //region PARA ELIMINAR ZONAS EXTRAÑAS
    private Timer timer;

    /**
     * Schedules a single check one second later. Calls made while a check is pending do nothing.
     */
    public void alienZones() {
        if (timer == null) {
            timer = new Timer("TIMER_CHECK_ZONES");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    checkAlienZones();
                }
            }, 1000L);
        }
    }

    private void checkAlienZones() {
        // The timer is one-shot, so it is cleared here to let alienZones schedule the next check.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (displayInterface == null) {
            return;
        }

        RelativeLayout relativeLayout = (RelativeLayout) displayInterface.getMainLayout();
        if (relativeLayout == null) {
            Logger.d(this, "checkAlienZones: ", "Error getting main layout for search alien zones.");
            return;
        }

        if (playerZones == null) {
            return;
        }

        int alienZones = 0;
        try {
            // Scans only when the layout has more children than this playlist has zone slots. Null
            // slots count toward that length.
            if (relativeLayout.getChildCount() > playerZones.length) {
                View v;
                // Walks backwards over the children, and any removal is queued, not applied, so
                // the indices stay valid during the walk.
                for (int i = relativeLayout.getChildCount() - 1; i >= 0; i--) {
                    v = relativeLayout.getChildAt(i);

                    // Views tagged with a PlayerZone that does not belong to this playlist's array
                    // are queued to stop.
                    if (v != null && v.getTag() != null && v.getTag() instanceof PlayerZone) {
                        PlayerZone pz = (PlayerZone) relativeLayout.getChildAt(i).getTag();
                        boolean check = false;
                        for (PlayerZone pz2 : playerZones) {
                            if (pz2 == pz) {
                                check = true;
                                break;
                            }
                        }

                        if (!check) {
                            alienZones++;
                            Logger.w(this, "checkAlienZones: ", "Found Alien Zone! " + pz + " prepared for stop.");
                            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.ZONE_STOP, pz); // Hecho como último paso en el displayInterface.executeActionLauncher();
                        }
                    } else {
                        // A view with no PlayerZone tag is treated as foreign and is queued for
                        // removal from the layout.
                        Logger.e(this, "checkAlienZones: ", "Error searching alien zones, get view that it isn't zone object [" + v + "], remove");
                        if (v != null) {
                            alienZones++;
                            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.REMOVE_VIEW, relativeLayout, v); // Hecho como último paso en el displayInterface.executeActionLauncher();
                        }
                    }
                }

                if (alienZones > 0) {
                    showMessageToast(alienZones + " The alien Zone(s) were detected and prepared for to be removed.");
                    // The queued stops and removals run only when at least one foreign view was
                    // found.
                    displayInterface.executeActionLauncher();
                }
            }
        } catch (Exception e) {
            Logger.e(this, "checkAlienZones: ", "Error checking alien zones", e);
        }
    }
    //endregion

    // Texto procedente del lector QR / Bar Codes
    public void runBarcode(String text) {
        // No es un play real y si playerZone null no ejecuta. Si existe (se ha ejecutado alguna vez) se manda el evento
        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    PlayerResource pr = pz.getPlayer();
                    if (pr instanceof PlayerHtml) {
                        PlayerHtml prh = (PlayerHtml) pr;
                        prh.runBarcode(text);
                    }
                }
            }
        }
    }

    public void runUDP_data(String text) {
        // No es un play real y si playerZone null no ejecuta. Si existe (se ha ejecutado alguna vez) se manda el evento
        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    PlayerResource pr = pz.getPlayer();
                    if (pr instanceof PlayerHtml) {
                        PlayerHtml prh = (PlayerHtml) pr;
                        prh.runUDP_data(text);
                    }
                }
            }
        }
    }

    /**
     * Collects one reply per HTML zone player, in zone order. The array is empty when the playlist
     * has no zones or none of them is HTML.
     */
    public String[] runHTTP_data(String text) {
        ArrayList<String> result = new ArrayList<>();

        // No es un play real y si playerZone null no ejecuta. Si existe (se ha ejecutado alguna vez) se manda el evento
        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    PlayerResource pr = pz.getPlayer();
                    if (pr instanceof PlayerHtml) {
                        PlayerHtml prh = (PlayerHtml) pr;
                        result.add(prh.runHTTP_data(text));
                    }
                }
            }
        }

        return result.toArray(new String[0]);
    }

    public void runSerialInput_data(String data) {
        // No es un play real y si playerZone null no ejecuta. Si existe (se ha ejecutado alguna vez) se manda el evento
        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    PlayerResource pr = pz.getPlayer();
                    if (pr instanceof PlayerHtml) {
                        PlayerHtml prh = (PlayerHtml) pr;
                        prh.runSerialInput_data(data);
                    }
                }
            }
        }
    }

    /**
     * The new videoConfig affects offsets and scaling only at the next fresh load, while existing
     * zones are rescaled to the base sizes given here.
     */
    public void rescale(PlayerController.VideoConfig videoConfig, int baseWidth, int baseHeight, float baseFontSize, float baseIconSize) {
        this.videoConfig = videoConfig;

        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    Logger.i(this, "rescale", "[Zone:" + pz + "].rescale");
                    pz.rescale(baseWidth, baseHeight, baseFontSize, baseIconSize);
                } else {
                    Logger.d(this, "rescale", "Without Zones");
                }
            }
        }
    }

    /**
     * Synchronized because both the START message handler and the watchdog thread can call it.
     */
    public synchronized void synchronizeStart(String idRequest) {
        String source = "synchronizeStart[" + idRequest + "]";

        if (synchronizedWaitStartSecurity != null) {
            // Marks the watchdog first, so it does not force a second start when it fires.
            synchronizedWaitStartSecurity.setJustRunning();
        }

        if (synchronizeData == null) {
            Logger.w(this, source, "No sync prepared...");

            return;
        }

        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    pz.synchronizeStart();
                }
            }
        } else {
            Logger.w(this, source, "No player zones to start (" + this + ")");
        }

        // Elapsed time, and so the timeout, is counted from the common start, not from the load in
        // start().
        timeStarted = System.currentTimeMillis();
        timePaused = 0L;

        String eventLoop = (timeOut > 0 ? "ms>" + Constants.SIMPLE_DATE_FORMAT.format(new Date(timeStarted + timeOut)) : ""); // Si está a cero el fin es infinito
        Logger.i(this, source, "Time Updated [started:" + Constants.SIMPLE_DATE_FORMAT.format(new Date(timeStarted)) + "][timeOut:" + timeOut + eventLoop + "]");
    }

    public WatchingNow getWatchingNow() {
        String currentPlayMode = mode.toString();
        // An event id is reported only in events mode and only when an event is current. Otherwise
        // it is null.
        Long idEventActual = ((mode.equals(PlayerController.PLAY_MODE.MODE_EVENTS) && EventsController.getInstance().getEventActual() != null) ? EventsController.getInstance().getEventActual().getId() : null);
        long idPlaylistActual = playlist.getId();
        HashMap<String, Long> idResource = new HashMap<>();
        if (playerZones != null && playerZones.length > 0) {
            for (PlayerZone pz : playerZones) {
                if (pz != null && pz.getResource() != null) {
                    // Keyed by "type,name" of each zone with the id of the resource it is showing.
                    // Zones with no current resource are left out.
                    idResource.put(pz.getZone().getType() + "," + pz.getZone().getName(), pz.getResource().getId());
                }
            }
        }

        return new WatchingNow(currentPlayMode, idEventActual, idPlaylistActual, idResource);
    }

    public void zoneAllResourcesViewed() {
        // Applies only when getDuration() is -1, which means no time share is set and the playlist
        // duration is -1.
        if (getDuration() == PlayerPlaylist.PLAYLIST_DURATION_WAIT_ALL_RESOURCES) {
            // Vamos a comprobar que todos los jugadores han visualizado todos los recursos.
            for (PlayerZone pz : playerZones) {
                // Returns as soon as any built zone still has unviewed resources, so the end fires
                // only on the last zone to finish.
                if (pz != null && !pz.allResourcesViewed()) {
                    return;
                }
            }

            Logger.i(this, "playerZoneInterface_AllResourcesViewed", "All resources viewed in all zones and playlist duration mode -1, playlist end.");
            item.playlistEnd();
        }
    }

    /**
     * Mutable state for the item's time share. timeExtra adjusts the slot, waitingForResource
     * holds the end until the first zone's resource finishes, and endDurationReached marks a
     * used-up slot.
     */
    private static class TimeShareInfo {
        private final long duration;
        private final String mode;
        private long timeExtra = 0L;
        private boolean waitingForResource = false;
        private boolean endDurationReached = false;

        TimeShareInfo(long duration, String mode) {
            this.duration = duration;
            this.mode = mode;
        }
    }

    //region TIMER CONTROLLER INTERFACE
    @Override
    public void checkTime() {
        String identify = "checkTime[" + playlist.getId() + "]";

        // Eternal loops never end on time. The same conditions set timeOut to 0 in start().
        if (modeLoop && !playlist.isSynchronized() && hasDefaultDuration) {
            return; // Con una playlist con ET:0000 no hay llegada a fin de tiempo y no se tiene que parar
        }

        if (timeShareInfo != null) {
            if (timeShareInfo.waitingForResource) {
                // While waiting, getStatus also reports stopped, so this check is a second guard.
                return; // Se desactiva el timer del TimerController para que no entre, ya llegamos a fin y hay que esperar a que el jugador temine
            }

            if (timeShareInfo.endDurationReached) {
                return; // Se vuelve a comprobar que no vuelva a entrar. Con el STATUS.stopped este caso no sucede
            }

            // Example: duration 10000 and timeExtra -2000 end the slot 8000 ms after timeStarted.
            if (System.currentTimeMillis() - timeStarted >= timeShareInfo.duration + timeShareInfo.timeExtra) {
                timeShareInfo.endDurationReached = true;
                // This mode ends at once, cutting the current resource. Any other mode holds the
                // end until notifyResourceEnd sees the first zone's resource finish.
                if (timeShareInfo.mode.equals("allow_break_resource")) {
                    item.playlistEnd();
                } else {
                    Logger.i(this, identify, "playlist " + this + " reach duration and need wait for resource.");
                    timeShareInfo.waitingForResource = true;
                }
            }
        }
        else if (System.currentTimeMillis() - timeStarted >= timeOut) {
            Logger.i(this, identify, "Reached playlist time out.");

            // A full stop clears the zones, so the start() below reloads them and begins a new
            // synchronization round.
            stop(false);

            // Nos quedaremos solo dependiendo del modo
            if (modeLoop && playlist.isSynchronized()) {
                start();

                if (displayInterface != null) {
                    // Runs the stop and view actions queued by stop() and start() right away.
                    displayInterface.executeActionLauncher();
                }
            } else {
                if (displayInterface != null) {
                    displayInterface.executeActionLauncher();
                }

                item.playlistEnd();
            }
        }
    }

    @Override
    public TimerController.STATUS getStatus() {
        // Reported as stopped only while the playlist waits for a resource to finish.
        return ((timeShareInfo != null && timeShareInfo.waitingForResource) ? TimerController.STATUS.stopped : TimerController.STATUS.running);
    }
    //endregion

    //region MODO DEBUG
    private void showMessageToast(String message) {
        // Toasts appear only in debug mode.
        if (Settings.getInstance().isModeDebug() && displayInterface != null) {
            displayInterface.showToastMessage(message, Toast.LENGTH_SHORT);
        }
    }

    public void updateModeDebug() {
        if (playerZones != null && playerZones.length > 0 && displayInterface != null) {
            for (PlayerZone pz : playerZones) {
                if (pz != null) {
                    ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.UPDATE_MODE_DEBUG, pz);
                }
            }

            // The queued debug updates are run at once here, unlike the zone actions in start().
            displayInterface.executeActionLauncher();
        }
    }
    //endregion

    @Override
    public String toString() {
        String syncInfo = "";
        if (synchronizeData != null && synchronizeData.getSource() != null) {
            syncInfo += ";SyncMaster." + synchronizeData.getSource();
        }

        // Includes the sync identify, the condition when one is set, and the master's source when
        // this playlist is playing as a slave.
        return "{" + this.getClass().getSimpleName() + ".(" + getIdentify() + ").[--" + playlist + "--" + ((condition != null && condition.length() > 0) ? ";COND." + this.condition : "") + syncInfo + "]}";
    }
}
