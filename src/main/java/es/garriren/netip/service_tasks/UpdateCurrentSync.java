package es.garriren.netip.service_tasks;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.config.ConfigCore;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.service_tasks.current_sync.UpdateCurrentSyncThread;
import es.garriren.netip.utils.Logger;

import java.util.HashMap;

/**
 * Class to control call updateCurrentSync thread.
 */
public class UpdateCurrentSync implements TimerController.TimerControllerInterface, ConnectivityController.ConnectivityControllerInterface {
    /**
     * Enum to control diferents sources where the class if this system are going to use.
     * (Used for singleton).
     */
    public enum UPDATE_FROM {
        CURRENT_SYNC,
        THEME
    }

    /**
     * Object that contain only one instance for each enum.
     */
    private static final HashMap<UPDATE_FROM, UpdateCurrentSync> INSTANCES = new HashMap<>();

    /**
     * Obtain the instance for a start point.
     * @param from source to check or ceate the instance.
     * @return the instance.
     */
    public static UpdateCurrentSync getInstance( UPDATE_FROM from ) {
        // The instance is created lazily, on the first request for each source.
        if( INSTANCES.get( from ) == null )
            INSTANCES.put( from, new UpdateCurrentSync( from ) );
        return INSTANCES.get(from);
    }

    /**
     * Remove and finish the instance from a start point
     * @param from source to remove a instance.
     */
    public static void remove( UPDATE_FROM from ) {
        UpdateCurrentSync updateCurrentSync = INSTANCES.remove( from );
        if( updateCurrentSync != null ) {
            try {
                // If has Listener, then remove from.
                ConnectivityController.getInstance().removeFromService( updateCurrentSync );
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stop timer.
            TimerController.REMOVE( updateCurrentSync );

            // If alive then finishing.
            UpdateCurrentSyncThread running = updateCurrentSync.threadRunning;
            if( running != null && running.isAlive() ) {
                // This only asks the running thread to finish; it does not wait for it.
                updateCurrentSync.forceInterrupt();
            }
        }
    }

    private final UPDATE_FROM from;
    /**
     * 60*60*1000*2 = 7,200,000 ms, which is two hours.
     */
    private static final long MAX_TIME_CONFIRMED = 60*60*1000*2; // 60*60*1000 == 1 hour.

    private ThreadUpdate threadUpdate;
    private UpdateCurrentSyncThread threadRunning;

    private long interval;
    private long lastExecuted;
    private DisplayInterface displayInterface;
    /**
     * Constructor.
     * @param from start point.
     */
    private UpdateCurrentSync( UPDATE_FROM from ) {
        this.threadRunning = null;
        this.threadUpdate = null;

        this.interval = 0;
        this.lastExecuted = 0;

        // Control from where is initializing.
        this.from = from;

        // Only the CURRENT_SYNC instance follows connectivity. The current network state is
        // applied at once, so the timer is added or removed straight away.
        if( from == UPDATE_FROM.CURRENT_SYNC ) {
            try {
                // Add element to start.
                ConnectivityController.getInstance().addToService( this );
                updateDeviceNetwork( ConnectivityController.getInstance().getDeviceNetworkConnected() );
            } catch (Exception e) {
                Logger.e(this, "CONSTRUCTOR", "Preparing to connectivity.", e );
            }
        }
    }

    /**
     * Finish things before be removed this instance.
     * @throws Throwable Exceptions unknown.
     */
    @Override
    protected void finalize() throws Throwable {
        // Control from where is initializing.

        if( from == UPDATE_FROM.CURRENT_SYNC )
            ConnectivityController.getInstance().removeFromService( this );

        // If alive and not finish correctly then force it, finish thread.
        if( threadRunning != null && threadRunning.isAlive() ) {
            // Just inform that must finish.
            threadRunning.makeFinish();
        }
        super.finalize();
    }

    /**
     * Print info of the instance.
     * @return the String representing this object.
     */
    @Override
    public String toString() {
        UpdateCurrentSyncThread running = threadRunning;
        return "{"+getClass().getSimpleName()+
                ".[from:"+from+
                ",stat:"+((running!=null&&running.isAlive())?"running":"stopped")+
                ",hash:"+hashCode()+"]}";
    }

    public UpdateCurrentSync setDisplayInterface( DisplayInterface displayInterface ) {
        this.displayInterface = displayInterface;
        return this;
    }

    /**
     * Call to start a new update instance.
     * @param callback invoked when execution of this process finish.
     * @param downloadInterface to control update resources download.
     */
    public void start( UpdateCurrentSyncInterface callback, DownloadInterface downloadInterface ) {
        // Only runs started from here are tracked in threadUpdate. The 100 ms sleep gives the new
        // thread a moment to begin before the caller continues.
        if( threadUpdate == null ) {
            threadUpdate = new ThreadUpdate( this, callback, downloadInterface );
            threadUpdate.start();
            try {
                Thread.sleep( 100L );
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            Logger.d( this, "start", "Thread for update is running." );
    }

    /**
     * Finish thread for start update process and wait dataSync.
     */
    public void join() throws InterruptedException {
        // Waits first for the check thread and then for the sync thread it may have started.
        ThreadUpdate update = threadUpdate;
        if( update != null && update.isAlive() ) {
            update.join();
        }
        UpdateCurrentSyncThread running = threadRunning;
        if( running != null && running.isAlive() ) {
            running.join();
        }
    }

    /**
     * If dataSync running interrupt and finish it.
     */
    public UpdateCurrentSync forceInterrupt() {
        UpdateCurrentSyncThread running = threadRunning;
        if( running != null && running.isAlive() ) {
            running.makeFinish();
        }
        // The reference is cleared even if the thread is still winding down.
        threadRunning = null;
        return this;
    }

    /**
     * Check if has to be executed for connectivity.
     */
    @Override
    public void checkTime() {
        // If not current-sync or interval elapsed.
        if( from != UPDATE_FROM.CURRENT_SYNC || ( System.currentTimeMillis() - lastExecuted ) >= interval )
            // Start update.
            new ThreadUpdate( this, null, null ).start();
    }

    /**
     * Get status of update for calling timer manager.
     * @return the current status.
     */
    @Override
    public TimerController.STATUS getStatus() {
        // return if status running.
        return TimerController.STATUS.running;
    }

    /**
     * Update connectivity status for start or finish current-sync thread update process.
     * @param deviceNetwork Current device network status.
     */
    @Override
    public void updateDeviceNetwork( ConnectivityController.DeviceNetwork deviceNetwork ) {
        // If has connectivity, start the thread, if not stop.
        if( deviceNetwork == null )
            TimerController.REMOVE( UpdateCurrentSync.this );
        else
            TimerController.ADD( UpdateCurrentSync.this );
    }

    /**
     * If config has different time for dataSync Start or update running dataSync thread.
     */
    private void checkInterval() {
        // The interval applies only to CURRENT_SYNC, and only once a display is set. Without a
        // config core it defaults to 60,000 ms.
        if( from != UPDATE_FROM.THEME && displayInterface != null ) {
            long new_interval;
            ConfigCore core;
            if( Config.getInstance() != null && ( core = Config.getInstance().getCore() ) != null )
                new_interval = core.getTimeCurrentSync();
            else
                new_interval = 60L*1000L;

            if( interval != new_interval ) {
                // Should update, show info.
                Logger.i( this, "checkInterval", "Update Interval [before:"+interval+"][now:"+ new_interval +"]" );

                interval = new_interval;
            }
        }
    }

    /**
     * Thread to check if necessary start update thread process.
     */
    private static class ThreadUpdate extends Thread {
        private final UpdateCurrentSync instance;
        private final UpdateCurrentSyncInterface callback;
        private final DownloadInterface callback_download;

        ThreadUpdate( UpdateCurrentSync instance, UpdateCurrentSyncInterface callback, DownloadInterface callback_download) {
            super("UPDATE_CURRENT_SYNC_"+instance.from);
            Logger.m( this, "CONSTRUCTOR("+instance.from+")", "Initialize thread for check if launch download thread." );
            this.instance = instance;
            this.callback = callback;
            this.callback_download = callback_download;
        }

        public void run() {
            // Check process
            synchronized( instance ) {
                runProcess();
            }

            if( instance.threadUpdate == this )
                instance.threadUpdate = null;
        }

        /**
         * Execute the update process and will check if only need to send if the platform is still running.
         */
        private void runProcess() {
            // The interval is measured from the start of the check, not from the end of the sync.
            instance.lastExecuted = System.currentTimeMillis();

            boolean platformIsStillWorking = false;
            // Test if previous instance is working.
            if( instance.threadRunning != null && instance.threadRunning.isAlive() ) {
                Logger.i( this, "runProcess", "Previous instance alive." );
                // Cancel if necessary.
                if( System.currentTimeMillis() - instance.threadRunning.getLastTimeConfirmed() <= MAX_TIME_CONFIRMED )
                    platformIsStillWorking = true;
            }

            if( platformIsStillWorking ) {
                Logger.i( this, "runProcess", "Launching current-sync only for inform platform." );
                // This extra thread is passed true, only informs the platform, and is not stored.
                // This path returns before checkInterval() runs.
                new UpdateCurrentSyncThread(instance.from, instance.displayInterface, callback, true).start();
                return;
            }

            /*------------------------ NOT INTERRUPTED ---------------------------- */
            if( instance.threadRunning != null && instance.threadRunning.isAlive() ) {
                Logger.w( this, "runProcess", "Thread blocked, time confirmation exceed, cancel it" );
                // Finishing previous instance.
                try {
                    instance.threadRunning.makeFinish();

                    // Wait five seconds for finish, otherwise interrupt it.
                    try {
                        if( instance.threadRunning != null && instance.threadRunning.isAlive() )
                            instance.threadRunning.join( 5L * 1000L );
                    } catch (Exception je) {
                        Logger.e( this, "runProcess", "Wait finish previous", je );
                    }

                    // If running then interrupt.
                    if( instance.threadRunning != null && instance.threadRunning.isAlive() )
                        instance.threadRunning.interrupt();
                } catch (Exception e) {
                    Logger.e( this, "runProcess", "Error interrupting previous instance", e );
                }
                instance.threadRunning = null;
            }

            /*------------------------ RUN ---------------------------- */
            // For logging errors if happen.
            try {
                // Set pointer to null.
                Logger.i( this, "runProcess", "Preparing new thread for current-sync download" );
                instance.threadRunning = null;

                // The new thread replaces the reference, so later checks and join() follow this
                // thread.
                instance.threadRunning = new UpdateCurrentSyncThread( instance.from, instance.displayInterface, callback).setDownloadInterface( callback_download );
                Logger.i( this, "runProcess", "Start thread for current-sync download" );
                instance.threadRunning.start();
            } catch( Exception e ) {
                Logger.e( this, "runProcess", "Error launching current sync thread.", e );
            }
            // Check sync need.
            instance.checkInterval();
        }
    }

    public interface UpdateCurrentSyncInterface {
        void updateCurrentSync_Finish( UPDATE_FROM from, boolean result, boolean canceled );
    }
}
