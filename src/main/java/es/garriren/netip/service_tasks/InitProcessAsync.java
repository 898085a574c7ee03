package es.garriren.netip.service_tasks;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import es.garriren.netip.R;
import es.garriren.netip.activity.ActivityInit;
import es.garriren.netip.controllers.AdvertisingController;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.controllers.LogsController;
import es.garriren.netip.controllers.RebootEventsController;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.Events;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.listeners.ScreenSaverListener;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.managers.KioskModeManager;
import es.garriren.netip.managers.SleepModeManager;
import es.garriren.netip.plugins.EGTouchDRun;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.service_tasks.current_sync.CurrentSyncChecker;
import es.garriren.netip.service_tasks.rabbit_mq.RabbitMQ;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.SystemCommand;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class to control initial process in a separated Thread
 *
 */
public class InitProcessAsync extends Thread implements UpdateCore.UpdateCoreCallback,
        UpdateCurrentSync.UpdateCurrentSyncInterface, CurrentSyncChecker.CurrentSyncCheckerInterface,
        TimerController.TimerControllerInterface {

    // Singleton object
    private static InitProcessAsync instance;

    // Initial step at routine
    private static final int STEP_INITIAL = 0;
    // Last step, finish
    private static final int STEP_FINISH = 9;
    // Actual routine step
    private static int STEP = STEP_INITIAL;

    // Step to send static info to server
    private final int STEP_STATIC_INFO = 1;
    // Step to update core
    private final int STEP_UPDATE_CORE = 2;
    // Step to check theme
    private final int STEP_DOWNLOADING_THEME = 3;
    // Step to check current files
    private final int STEP_CHECKING_FILES = 4;
    // Step to load data, config and others
    private final int STEP_LOADING_DATA = 5;
    // Step to check screen capture is enabled
    private final int STEP_CHECKING_SCREEN_CAPTURE = 6;
    // Step to clean orphan data
    private final int STEP_CLEANING_ORPHAN = 7;
    // Step to wait at init for bug fix
    private final int STEP_BUG_FIX_WAITING = 8;

    // Interface to update
    private InitProcessAsyncInterface initInterface;
    // Progress id, Main progress
    private String progressMainId;
    // Progress id, Clearing progress
    private String progressClear;

    // Time to wait, seconds, counting down
    private int timeToWait = 0;
    // Time max to wait, seconds
    private int timeMaxWait = 0;
    // Step literal
    private Integer literal = null;
    // Check if it's stopped
    private boolean stopped = false;
    // Time at init to control waiting bug
    private final long timeInit;

    /**
     * Method to start a new routine or append a new interface to update UI and Threads are running
     *
     * @param ipai routine interface
     */
    public static void START(InitProcessAsyncInterface ipai) {
        // Check routine is new or instance null
        if (InitProcessAsync.instance == null) {
            // Create a new instance
            InitProcessAsync.instance = new InitProcessAsync().setInterface(ipai);
            // Start the process
            InitProcessAsync.instance.start();
            Logger.i(InitProcessAsync.class, "START", "Started");
        } else {
            Logger.i(InitProcessAsync.class, "START", "Just Running Previously. Append interface");
            // Actualize interface
            InitProcessAsync.instance.setInterface(ipai);
        }
    }

    /**
     * Method to unlink interface from routine
     */
    public static void UNLINK_INTERFACE() {
        if (InitProcessAsync.instance != null) {
            // Clear interface from routine instance
            InitProcessAsync.instance.setInterface(null);
        }
    }

    /**
     * Method to cancel and clear routine
     */
    public static void CLEAR() {
        if (InitProcessAsync.instance != null) {
            // Cancel stuff
            TimerController.REMOVE(InitProcessAsync.instance);
            // Stopped flag
            InitProcessAsync.instance.stopped = true;
            // Clear instance
            InitProcessAsync.instance = null;
        }
        // Restart step
        STEP = STEP_INITIAL;
    }

    /**
     * Method to check if the routine is finished
     *
     * @return true if instance is null and the routine reached the last step, false if else
     */
    public static boolean IS_FINISHED() {
        // A null instance alone also follows CLEAR, so the step check tells a finished run apart
        // from a cleared one.
        return (InitProcessAsync.instance == null && InitProcessAsync.STEP == InitProcessAsync.STEP_FINISH);
    }

    /**
     * Method to allow skip the timer to wait bug fix
     */
    public static void SKIP() {
        if (InitProcessAsync.instance != null) {
            InitProcessAsync.instance.skip();
        }
    }

    /**
     * Constructor
     */
    private InitProcessAsync() {
        // This thread name is also the progress section name used in setInterface.
        super("INITIAL_PROCESS_ASYNC");
        timeInit = System.currentTimeMillis();
    }

    /**
     * Method set an interface to this routine to update UI
     *
     * @param initInterface Interface
     * @return this object
     */
    private synchronized InitProcessAsync setInterface(InitProcessAsyncInterface initInterface) {
        // Section ids belong to the interface that created them. Open sections are finished on the
        // old interface and the ids are cleared, so they are never sent to the new one.
        if (this.initInterface != null) {
            // Finalize actual progress if exists
            if (this.progressMainId != null) {
                this.initInterface.setProgressFinish(this.progressMainId);
            }
            if (this.progressClear != null) {
                this.initInterface.setProgressFinish(this.progressClear);
            }
        }
        // Reset values for sections update
        this.progressMainId = null;
        this.progressClear = null;
        // Set the new interface
        this.initInterface = initInterface;
        if (this.initInterface != null) {
            // During the wait step, the attached interface gets the countdown bar with the
            // remaining seconds instead of the step bar. If the wait has already run out, no bar
            // is created.
            if (InitProcessAsync.STEP == STEP_BUG_FIX_WAITING) {
                // Check remaining time
                if (this.timeToWait > 0) {
                    // Set the progress bar waiting bug fix and set progress
                    this.progressMainId = initInterface.setProgressTotal("Init.wait", this.timeMaxWait);
                    this.initInterface.setProgressValue(this.progressMainId, this.timeToWait);
                }
            } else {
                // Set the progress bar with max steps and set progress
                this.progressMainId = this.initInterface.setProgressTotal(this.getName(), STEP_FINISH - 1);
                this.initInterface.setProgressValue(this.progressMainId, InitProcessAsync.STEP);
                // Check literal to write in UI
                if (this.literal != null) {
                    this.initInterface.showText(this.literal);
                }
            }
        }
        return this;
    }

    /**
     * Method to skip the timer of waiting bug fix
     */
    private void skip() {
        // Negative value makes the next timer tick finish the wait
        this.timeToWait = -1;
    }

    @Override
    public void updateCoreCallback_Finish(boolean result, String message) {
        Logger.i(this, "updateCoreCallback_Finish", "result: " + result + ", message: " + message);
        // Next step
        stepsProcess();
    }

    @Override
    public void updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM from, boolean result, boolean canceled) {
        Logger.i(this, "updateCurrentSync_Finish", "from: " + from + ", result: " + result + ", canceled: " + canceled);
        // Update theme Controller after downloaded theme files
        ThemeController.getInstance().load();
        // Set the new theme
        InitProcessAsyncInterface ui = this.initInterface;
        if (ui != null) {
            ui.applyTheme();
        }
        // Next step
        stepsProcess();
    }

    @Override
    public void currentSyncChecker_Finish() {
        // Next step
        stepsProcess();
    }

    @Override
    public void checkTime() {
        InitProcessAsyncInterface ui = this.initInterface;
        if (InitProcessAsync.STEP == STEP_FINISH) {
            // Update Interface
            if (ui != null) {
                InitProcessAsync.instance = null;
                ui.goToNextActivity();
                // Removing from Timer checks time
                TimerController.REMOVE(this);
            }
        } else if (InitProcessAsync.STEP == STEP_BUG_FIX_WAITING) {
            // One tick per second decrements the count. Once it is 0 or below, the next tick stops
            // the timer and advances, so a full wait takes timeToWait + 1 ticks.
            if (this.timeToWait > 0) {
                this.timeToWait -= 1;
                if (ui != null) {
                    ui.setProgressValue(this.progressMainId, this.timeToWait);
                }
            } else {
                // Removing from Timer checks time
                TimerController.REMOVE(this);
                // Log
                Logger.d(this, "checkTime", "Finishing...");
                // Next step
                stepsProcess();
            }
        }
    }

    @Override
    public TimerController.STATUS getStatus() {
        // Always running, so the timer never pauses this task while it is registered.
        return TimerController.STATUS.running;
    }

    /**
     * The interface must be set before start, because its context is read first thing in run().
     */
    @Override
    public void run() {
        // Launch EGTouchD first
        EGTouchDRun.GO(this.initInterface.getContext());

        // Starting RabbitMQ service
        RabbitMQ.initialize();

        // Starting Broadcast Server
        ServerBroadcast.initialize();

        // Starting HTTP Server
        ServerHTTP.initialize();

        //Starting Sleep mode Manager
        SleepModeManager.initialize();

        //Starting Kiosk mode Manager
        KioskModeManager.initialize();

        // Add shutdown hook to properly stop the Logger service
        this.addShutDownHook();

        // Next step
        stepsProcess();
    }

    /**
     * Method to control the steps to initialize and prepare device
     */
    private void stepsProcess() {
        // Check stopped
        if (this.stopped) {
            Logger.w(this, "stepsProcess", "Stopped process, exit from steps process.");
            return;
        }

        // Go to next step
        InitProcessAsync.STEP++;
        // Method name
        String methodName = null;

        // Check step
        switch (InitProcessAsync.STEP) {
            case STEP_INITIAL:
                this.literal = null;
                break;
            case STEP_STATIC_INFO:
                this.literal = R.string.init_static_info;
                methodName = "staticInfo";
                break;
            case STEP_UPDATE_CORE:
                this.literal = R.string.init_check_core;
                methodName = "checkingCore";
                break;
            case STEP_DOWNLOADING_THEME:
                this.literal = R.string.init_check_theme;
                methodName = "checkingTheme";
                break;
            case STEP_CHECKING_FILES:
                this.literal = R.string.init_check_files;
                methodName = "checkingFiles";
                break;
            case STEP_LOADING_DATA:
                this.literal = R.string.init_load_data;
                methodName = "loadData";
                break;
            case STEP_CHECKING_SCREEN_CAPTURE:
                this.literal = R.string.init_check_screen_capture;
                methodName = "checkScreenCapture";
                break;
            case STEP_CLEANING_ORPHAN:
                this.literal = R.string.init_cleaning_orphan;
                methodName = "checkClearing";
                break;
            case STEP_BUG_FIX_WAITING:
                this.literal = R.string.init_waiting;
                methodName = "checkCountDown";
                break;
            case STEP_FINISH:
            default:
                // Clearing the instance while STEP stays at STEP_FINISH is what makes IS_FINISHED
                // return true.
                InitProcessAsyncInterface next = this.initInterface;
                if (next == null) {
                    // Launch next activity in 1 second
                    TimerController.ADD(this, 1000, 1000);
                } else {
                    InitProcessAsync.instance = null;
                    next.goToNextActivity();
                }
                // End this process, without value method name
                return;
        }
        InitProcessAsyncInterface ui;
        synchronized (this) {
            ui = this.initInterface;
            if (ui != null) {
                // Update step
                if (this.literal != null) {
                    ui.showText(this.literal);
                }
                ui.setProgressValue(this.progressMainId, InitProcessAsync.STEP);
            }
        }
        if (ui != null) {
            // The one-second pause happens only when a UI is attached, so each step's text stays
            // visible. Without an interface, the steps run back to back.
            try {
                // Wait one second
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Launch method
        try {
            if (methodName != null) {
                Logger.i(this, "stepsProcess", "Call method " + methodName + " for step " + InitProcessAsync.STEP);
                // Each step runs by reflection on its method name, so renaming a step method
                // without updating its string in the switch does not fail to compile. The lookup
                // then throws, the error is logged and that step is silently skipped. The methods
                // must take no parameters.
                this.getClass().getDeclaredMethod(methodName).invoke(this);
            } else {
                Logger.w(this, "stepsProcess", "No method name selected !!!! (step:" + InitProcessAsync.STEP + ") Go to next step.");
                // Only STEP_INITIAL has no method name.
                stepsProcess();
            }
        } catch (Exception e) {
            Logger.e(this, "stepsProcess", "Error calling step " + methodName + " for STEP " + InitProcessAsync.STEP + ", go to next step.", e);
            // A failing step is logged and skipped, so initialization always reaches STEP_FINISH.
            stepsProcess();
        }
    }

    /**
     * Method to send Static Info to server
     */
    private void staticInfo() {
        Logger.m(this, "staticInfo", "Send static info...");
        try {
            // A failed upload is only logged, and initialization moves on.
            new GetInfoManager("INITIAL|VARIABLE").send();
        } catch (Exception e) {
            Logger.e(this, "staticInfo", "Error while uploading static info...", e);
        }
        stepsProcess();
    }

    /**
     * Method to check core update
     */
    private void checkingCore() {
        Logger.m(this, "checkingCore", "Check Core...");
        // With no UI attached, a null display interface is passed, and updateCoreCallback_Finish
        // continues the steps.
        InitProcessAsyncInterface ui = this.initInterface;
        UpdateCore.execute(ui != null ? ui.getDisplayInterface() : null, false, this);
    }

    /**
     * Method to check current sync theme
     */
    private void checkingTheme() {
        Logger.i(this, "checkingTheme", "Preparing check theme...");
        InitProcessAsyncInterface ui = this.initInterface;
        try {
            UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.THEME)
                    .start(this, ui != null ? ui.getDownloadInterface() : null);
        } catch (Exception e) {
            // This error is logged under the ActivityInit class rather than this one.
            Logger.e(ActivityInit.class, "checkingTheme", "error con current sync", e);
            UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);
            // On failure, the finish callback is called directly so the theme reload and the next
            // step still happen.
            this.updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM.THEME, false, false);
        }
    }

    /**
     * Method to check current files when App starts
     */
    private void checkingFiles() {
        Logger.i(this, "checkingFiles", "Preparing check files...");
        // Check Current Files
        InitProcessAsyncInterface ui = this.initInterface;
        new CurrentSyncChecker(this, ui != null ? ui.getDownloadInterface() : null, true, false).start();
    }

    /**
     * Method to load configuration
     */
    private void loadData() {
        Logger.i(this, "loadData", "Load configuration...");
        // TalkService and the Config observers share one try block, so a failure in getInstance
        // skips the remaining registrations. Registration and reload are kept in separate try
        // blocks, so a failed registration still lets the reload run.
        try {
            TalkService.getInstance();
            Config.addObserver(Reports.getInstance());
            Config.addObserver(DisplayController.getInstance());
            Config.addObserver(LogsController.getInstance());
        } catch (Exception e) {
            Logger.e(this, "loadData", "Problem loading service with config observer.", e);
        }
        try {
            Config.reload(null);
        } catch (Exception e) {
            Logger.w(this, "loadData", "Error reloading configuration file !!", e);
        }

        // Event observers are registered even if loading the configuration failed.
        try {
            Events.addObserver(AdvertisingController.getInstance());
            Events.addObserver(RebootEventsController.getInstance());
            Events.addObserver(ScreenSaverListener.getInstance());
            Logger.m(this, "loadData", "Load events...");
        } catch (Exception e) {
            Logger.e(this, "loadData", "Problem loading service with event observer.", e);
        }
        try {
            Events.reload(null);
        } catch (Exception e) {
            Logger.w(this, "loadData", "Error reloading events file !!", e);
        }
        stepsProcess();
    }

    /**
     * Method to check screen capture at device
     */
    private void checkScreenCapture() {
        // Check IIYAMA device to enable screen capture
        if (Constants.IS_IIYAMA_DEVICE) {
            try {
                // A failure here is only logged at debug level, and screen capture setup
                // continues.
                new SystemCommand().execute("setprop@@persist.sys.screencap.mode@@2");
            } catch (Exception e) {
                Logger.d(this, "checkScreenCapture", "Can't enable screen cap mode to 2");
            }
        }
        // Enable media projection screen capture
        MediaProjectionScreenCapture.getInstance().setEnabled();
        Logger.w(this, "checkScreenCapture", "Media Projection screen capture enabled : " + MediaProjectionScreenCapture.getInstance().isEnabled());

        // Next step
        stepsProcess();
    }

    /**
     * Method to check command line temporal and LOST.DIR data to clear it
     */
    private void checkClearing() {
        ArrayList<File> toClear = new ArrayList<File>();
        FileUtils fileUtils = new FileUtils();

        // Check Command Line Temporal directories
        Logger.m(this, "checkCountDown: ", "Start clearing command line temporal directories orphan...");
        try {
            String clPath = Constants.DIRECTORY_CMDLINE;
            // The parent of DIRECTORY_CMDLINE is listed. If the path has no separator, that
            // directory itself is listed instead.
            if (clPath.contains(File.separator)) {
                clPath = clPath.substring(0, clPath.lastIndexOf(File.separator));
            }
            // Get directory
            File clDir = fileUtils.getFile(clPath);
            if (clDir != null && clDir.exists()) {
                // Check orphan files and directories
                File[] cl = clDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // Keeps only entries whose absolute path contains the command line path,
                        // such as the directory itself or siblings that share its name as a
                        // prefix.
                        return pathname.getAbsolutePath().contains(Constants.DIRECTORY_CMDLINE);
                    }
                });
                if (cl != null && cl.length > 0) {
                    Logger.i(this, "checkCountDown: ", "Found " + cl.length + " command line temporal directories...");
                    toClear.addAll(Arrays.asList(cl));
                }
            }
        } catch (Exception e) {
            Logger.e(this, "checkCountDown: ", "Error while clear command line temporal directories.", e);
        }

        // Check LOST.DIR data
        Logger.m(this, "checkCountDown: ", "Start clearing LOST.DIR data...");
        try {
            // Every entry in LOST.DIR is removed recursively, not only the old ones.
            File lostdir = new File(Environment.getExternalStorageDirectory(), "LOST.DIR");
            if (lostdir.exists()) {
                // Get files in directory
                File[] lds = lostdir.listFiles();
                if (lds != null && lds.length > 0) {
                    Logger.i(this, "checkCountDown: ", "Found " + lds.length + " LOST.DIR temporal files...");
                    toClear.addAll(Arrays.asList(lds));
                }
            }

        } catch (Exception e) {
            Logger.e(this, "checkCountDown: ", "Error while clear command line temporal directories.", e);
        }

        // Check Camera images
        Logger.m(this, "checkCountDown: ", "Start clearing previous camera captured images...");
        try {
            // Every file in the camera directory from earlier runs is removed.
            File camdir = Constants.GET_DIRECTORY_CAMERA();
            if (camdir.exists()) {
                // Get files in directory
                File[] cld = camdir.listFiles();
                if (cld != null && cld.length > 0) {
                    Logger.i(this, "checkCountDown: ", "Found " + cld.length + " previous camera captured files...");
                    toClear.addAll(Arrays.asList(cld));
                }
            }
        } catch (Exception e) {
            Logger.e(this, "checkCountDown: ", "Error getting previous camera captured images", e);
        }

        // Do the clearing
        if (toClear.size() > 0) {
            if (this.initInterface != null) {
                // Setting progress bar for directory/files clearing
                this.progressClear = this.initInterface.setProgressTotal("Init.Clear", toClear.size());
                this.initInterface.setProgressValue(this.progressClear, 0);
            }

            int cleared = 0;
            for (File f : toClear) {
                Logger.d(this, "checkCountDown: ", "Clear " + (f.isDirectory() ? "directory" : "file") + ": " + f.getAbsolutePath());
                List<File> failed = fileUtils.removeRecursive(f);
                if (failed != null && failed.size() > 0) {
                    Logger.w(this, "checkCountDown: ", "  " + f.getName() + " -> can't be removed : " + TextUtils.join(", ", failed));
                }
                if (this.initInterface != null) {
                    // progressClear can be cleared by setInterface if the interface is swapped
                    // during the loop, so the section is recreated on the current interface.
                    if (this.progressClear == null) {
                        this.progressClear = this.initInterface.setProgressTotal("Init.Clear", toClear.size());
                    }
                    // The count includes entries that failed to be removed, so the bar always
                    // reaches its total.
                    this.initInterface.setProgressValue(this.progressClear, ++cleared);
                }
            }

            // Update interface status
            if (this.initInterface != null && this.progressClear != null) {
                this.initInterface.setProgressFinish(this.progressClear);
            }
        }

        // Next step
        stepsProcess();
    }

    /**
     * Method to wait an amount of time before finishing the initial process
     */
    private void checkCountDown() {
        // The wait is computed only once, so a new interface attached mid-wait does not reset it.
        // A SKIP that arrives before this step is overwritten here, because the -1 it sets does
        // not change timeMaxWait.
        if (this.timeMaxWait == 0) {
            // Get time to wait
            // Set the initial default time
            long totalToWait = 90000;
            if (Constants.IS_IIYAMA_DEVICE) {
                totalToWait = 30000;
            }
            // If Config exists, get the value
            if (Config.getInstance() != null && Config.getInstance().getCore() != null) {
                // The configured value replaces both defaults, including the shorter one for
                // IIYAMA devices, whenever the core config is present.
                totalToWait = Config.getInstance().getCore().getTimeInitialWaitBugFix();
            }
            // Calculate the time to wait for
            long timeToWaitMs = totalToWait - (System.currentTimeMillis() - this.timeInit);
            // Log time to wait
            Logger.i(this, "checkCountDown", "Time to wait for [" + totalToWait + "]ms is [" + timeToWaitMs + "]ms...");
            // Set the time to wait
            this.timeMaxWait = this.timeToWait = (int) (timeToWaitMs / 1000);
        }

        if (this.timeToWait > 0) {
            if (this.initInterface != null) {
                // Finalize actual progress if exists
                if (this.progressMainId != null) {
                    this.initInterface.setProgressFinish(this.progressMainId);
                }
                // Set the progress bar waiting bug fix and set progress
                this.progressMainId = this.initInterface.setProgressTotal("Init.wait", this.timeMaxWait);
                this.initInterface.setProgressValue(this.progressMainId, this.timeToWait);
                // Show skip control
                this.initInterface.showSkip();
            }
            // Add to timer control
            TimerController.ADD(this, 1000, 1000);
        } else {
            // Next step
            Logger.i(this, "checkCountDown", "Finishing...");
            stepsProcess();
        }
    }

    /**
     * Method to add a shutdown hook that closes the logs file
     */
    private void addShutDownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Logger.m(this, "shutDownHook", "JVM shutting down, closing logs file");
            Logger.closeOutputLogFile();
        }));
    }

    /**
     * Interface to update UI from this thread
     *
     */
    public interface InitProcessAsyncInterface {

        /**
         * Method to get DisplayInterface to apply theme over activity
         *
         * @return display interface
         */
        DisplayInterface getDisplayInterface();

        /**
         * Method to get DownloadInterface to update progress bar
         */
        DownloadInterface getDownloadInterface();

        /**
         * Method to show another activity
         */
        void goToNextActivity();

        /**
         * Method to apply theme
         */
        void applyTheme();

        /**
         * Method to get context
         *
         * @return context
         */
        Context getContext();

        /**
         * Method to show skip control
         */
        void showSkip();

        /**
         * Method to change text
         *
         * @param text_id Text id to set in text view
         */
        void showText(int text_id);

        /**
         * Method to add a progress bar section
         *
         * @param sectionName Section name
         * @param totalValue  Max progress value
         * @return section id
         */
        String setProgressTotal(String sectionName, int totalValue);

        /**
         * Method to set progress value to a section
         *
         * @param id    Section id
         * @param value Progress value
         */
        void setProgressValue(String id, int value);

        /**
         * Method to set progress for the section as finished
         *
         * @param id Section id
         */
        void setProgressFinish(String id);
    }

}
