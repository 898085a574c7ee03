/*
 * Resets the app to a restored state through a fixed sequence of steps, one per tick, on a private
 * HandlerThread. launch builds the instance on the caller's thread, and a short-lived Thread posts
 * the first tick. Each call to process advances the shared step counter, does that step's work and
 * posts the next tick after TIME_WAIT. The theme step hands control to UpdateCurrentSync and waits
 * for updateCurrentSync_Finish to post the following tick. The final step clears timer and init
 * state, ends the progress report, notifies the callback and stops the handler thread.
 */
package es.garriren.netip.service_tasks;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.ThemeController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Events;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.SystemCommand;
import es.garriren.netip.utils.SystemCommandActions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestoreAsync implements UpdateCurrentSync.UpdateCurrentSyncInterface {

    /**
     * Mode characters read from the "mode" extra. Only SAVE passes true to Settings.restore, and
     * only PURGE skips rewriting the license file.
     */
    public  static final char   RESTORE_MODE_LICENSE_SAVE   = 'S';
    public  static final char   RESTORE_MODE_LICENSE_PURGE  = 'P';
    public  static final char   RESTORE_MODE_LICENSE_REMOVE = 'R';
    /**
     * Delay in milliseconds between consecutive steps, here 1000.
     */
    private static final long   TIME_WAIT                   = (1000) * 1;

    /**
     * Steps are numbered consecutively from 1 to 7 in execution order. STEP_FINISH, 7, is also the
     * progress maximum, so a new step only needs a new constant in this chain.
     */
    private static final int    STEP_UNINSTALL_SECONDARY_APPS   = 1;
    private static final int    STEP_STOP_SERVICES              = STEP_UNINSTALL_SECONDARY_APPS + 1;
    private static final int    STEP_CLEAR_LICENSE              = STEP_STOP_SERVICES + 1;
    private static final int    STEP_CLEAR_FILES                = STEP_CLEAR_LICENSE + 1;
    private static final int    STEP_SAVE_SETTINGS              = STEP_CLEAR_FILES + 1;
    private static final int    STEP_DOWNLOAD_THEME             = STEP_SAVE_SETTINGS + 1;
    private static final int    STEP_FINISH                     = STEP_DOWNLOAD_THEME + 1;
    /**
     * Starts at 0 and is pre-incremented at the top of process, so the first tick runs step 1.
     */
    private        int    step = 0;

    /**
     * Read once when the object is built, before any step runs, so the license written back during
     * STEP_CLEAR_FILES is the one in force at launch.
     */
    private final   String      previousLicense = Constants.LICENSE;
    private final   HandlerThread   HANDLER_THREAD;
    private final   Handler         HANDLER;

    private char    mode                = RESTORE_MODE_LICENSE_SAVE;
    private String  progressId;

    private final RestoreAsyncInterface callback;
    private final DownloadInterface downloadInterface;
    private final Map<String, String> extras;

    public interface RestoreAsyncInterface {
        void restoreAsync_ThemeUpdated();
        void restoreAsync_Finish();
    }

    public static void launch(RestoreAsyncInterface callback) {
        launch(callback, null, null);
    }

    public static void launch(RestoreAsyncInterface callback,
                              DownloadInterface downloadInterface) {
        launch(callback, downloadInterface, null);
    }

    /**
     * An exception while building the instance or starting the thread, including one thrown from
     * progressStart, is logged and reported through restoreAsync_Finish so the caller still gets a
     * finish notification.
     */
    public static void launch(RestoreAsyncInterface callback,
                              DownloadInterface downloadInterface,
                              Map<String, String> extras) {
        try {
            new RestoreAsync.ThreadProcess(callback,
                    downloadInterface, extras).start();
        } catch (Exception ex) {
            Logger.e(RestoreAsync.class, "launch", "Error while launch.",
                    ex);
            callback.restoreAsync_Finish();
        }
    }

    private RestoreAsync(RestoreAsyncInterface callback,
                         DownloadInterface downloadInterface,
                         Map<String, String> extras) {
        this.callback = callback;
        this.downloadInterface = downloadInterface;
        this.extras = extras;
        // The handler thread belongs to this instance. It is started here so getLooper returns a
        // live looper, and it is quit only at STEP_FINISH.
        this.HANDLER_THREAD = new HandlerThread("RESTORE_ASYNC");
        this.HANDLER_THREAD.start();
        this.HANDLER = new Handler(this.HANDLER_THREAD.getLooper());

        // Progress is reported only when a DownloadInterface is given, with the maximum set to
        // STEP_FINISH.
        if (downloadInterface != null) {
            progressId = downloadInterface.progressStart(
                    this.getClass().getSimpleName(),
                    STEP_FINISH
            );
        }
    }

    /**
     * Runs on the handler thread. Ordinary steps chain themselves by posting process again at the
     * end. The theme and finish steps return early, so nothing is posted from here for them.
     */
    private void process() {
        // Reports the new step number before doing its work; for example, 3 is reported while the
        // license is being cleared.
        if (downloadInterface != null)
            downloadInterface.progressValue(progressId, ++step);

        // Process
        switch (step) {
            case STEP_UNINSTALL_SECONDARY_APPS:
                this.removeSecondaryApps();
                break;

            case STEP_STOP_SERVICES:
                // Closes talk connections, drops pending events and discards both sync instances
                // before the settings and files they depend on are wiped.
                TalkService.getInstance().closeAll();
                Events.clear();
                UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC);
                UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);
                break;

            case STEP_CLEAR_LICENSE:
                // Only the first character of the extra counts, and it must be an uppercase S, R
                // or P. "Remove" gives R, while "remove" or an empty value leaves the default S.
                if(this.extras != null && this.extras.containsKey("mode")) {
                    String mode = this.extras.get("mode");
                    if(mode != null && mode.length() > 0) {
                        mode = "" + mode.charAt(0);
                        if(("SRP").contains(mode))
                            this.mode = mode.charAt(0);
                    }
                }

                // Settings are reloaded before restore. Restore receives true only in SAVE mode.
                Settings.reload();
                Settings.getInstance().restore(this.mode == RESTORE_MODE_LICENSE_SAVE);
                break;

            case STEP_CLEAR_FILES:
                FileUtils fu = new FileUtils();
                // The license file path is resolved before the wipe so the file can be rewritten
                // afterwards.
                File fPreviousLicense = fu.getFile(".nsign_license");

                try {
                    File initDir = fu.getFile(".");
                    if(initDir != null && initDir.exists()) {
                        File[] subdirs = initDir.listFiles();
                        if(subdirs != null && subdirs.length > 0) {
                            for (File aux : subdirs) {
                                // Every entry of the base directory is removed recursively except
                                // names starting with "launch." or "logs". An exception ends the
                                // loop for the remaining entries but still lets the license be
                                // rewritten below.
                                if(!aux.getName().startsWith("launch.")
                                        && !aux.getName().startsWith("logs")) {
                                    Logger.i(this, "process", "Begin remove " +
                                            "directory [" + aux.getAbsolutePath() + "]");
                                    fu.removeRecursive(aux);
                                    Logger.i(this, "process", "Finish remove " +
                                            "directory [" + aux.getAbsolutePath() + "]");
                                }
                            }
                        }
                    }
                } catch(Exception ex) {
                    Logger.e(this, "process", "Error while is " +
                            "removing folder base nsign", ex);
                }

                // Rewrites the license captured at construction unless the mode is PURGE. Parent
                // folders are recreated because the wipe may have removed them.
                if (fPreviousLicense != null && this.mode != RESTORE_MODE_LICENSE_PURGE) {
                    try {
                        File fPreviousLicenseFolder = fPreviousLicense.getParentFile();
                        if (fPreviousLicenseFolder != null) {
                            if (fPreviousLicenseFolder.exists() || fPreviousLicenseFolder.mkdirs()) {
                                FileOutputStream fos = new FileOutputStream(fPreviousLicense);
                                fos.write(previousLicense.getBytes(Constants.CHARSET));
                                fos.flush();
                                fos.close();
                            } else {
                                Logger.e(this,"process",
                                        "Error creating parent folders for license file >> " +
                                                fPreviousLicenseFolder.getAbsolutePath());
                            }
                        } else {
                            Logger.e(this,"process",
                                    "Can't get parent folder for license >> " +
                                            fPreviousLicense.getAbsolutePath());
                        }

                    } catch (Exception ex) {
                        // Write errors are only logged, and execution still continues into saving
                        // settings.
                        Logger.w(this, "process",
                                "Can't create nsign license file (" +
                                        fPreviousLicense.getAbsolutePath() + ").");
                    }
                }
                // falls through: settings are saved after clearing files as well

            case STEP_SAVE_SETTINGS:
                // Reached both by falling through from STEP_CLEAR_FILES and on the next tick as
                // its own step, so the save runs twice in a row.
                Settings.getInstance().save();
                break;

            case STEP_DOWNLOAD_THEME:
                // On success, the step returns without posting; the next tick comes from
                // updateCurrentSync_Finish. On failure, that method is called directly with result
                // false, so the sequence still reaches STEP_FINISH.
                try {
                    // Launch update sync to fill configuration values
                    UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.THEME)
                            .start(this, downloadInterface);
                    return;

                } catch (Exception ex) {
                    Logger.e(this, "process",
                            "error con current sync", ex);
                    UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);
                    this.updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM.THEME, false, false);
                    return;
                }

            case STEP_FINISH:
                TimerController.CLEAR();
                InitProcessAsync.CLEAR();

                if (downloadInterface != null)
                    downloadInterface.progressFinish(progressId);

                callback.restoreAsync_Finish();
                // Tries quitSafely first and calls quit only if that returns false. The callback
                // has already been notified, so a failure here is only logged.
                if(!HANDLER_THREAD.quitSafely()
                        && !HANDLER_THREAD.quit()) {
                    Logger.w(this, "process","Problems quitting handler.");
                }
                return;
        }

        HANDLER.postDelayed(this::process, TIME_WAIT);
    }

    /**
     * Collects installed packages that share this app's package prefix, excluding the app itself,
     * and uninstalls them in one call. A missing context or any exception leaves them installed,
     * and the step sequence carries on.
     */
    private void removeSecondaryApps() {
        Context context = AndroidController.getContext();

        if (context == null) {
            Logger.e(this, "removeSecondaryApps", "No context available.");
            return;
        }

        try {
            String prefix;
            // The prefix keeps everything up to and including the last dot, so "a.b.app" gives
            // "a.b.". A name with no dot gets one appended, so "app" gives "app.".
            if (Constants.PACKAGE_NAME.contains(".")) {
                prefix = Constants.PACKAGE_NAME.substring(0,
                        (Constants.PACKAGE_NAME.lastIndexOf(".") + 1));
            } else {
                prefix = Constants.PACKAGE_NAME + '.';
            }

            SystemCommand comm = new SystemCommand();
            List<String> packageNames = new ArrayList<>();
            PackageManager pm = context.getPackageManager();

            if (pm != null) {
                List<PackageInfo> packInfoArr = pm.getInstalledPackages(0);

                for (PackageInfo i : packInfoArr) {
                    if (i.packageName.startsWith(prefix) && !i.packageName.equals(Constants.PACKAGE_NAME)) {
                        packageNames.add(i.packageName);
                    }
                }

            } else {
                // Fallback used when there is no PackageManager: the package list comes from the
                // shell, with this app filtered out by grep. Spaces are replaced by "@@" before
                // the command is passed to execute.
                String cmd = "pm list package " + prefix + " | grep -v " + Constants.PACKAGE_NAME;
                cmd = cmd.replaceAll(" ", "@@");
                comm.execute(cmd);

                // Output lines look like "package:a.b.other", and substring(8) drops the
                // 8-character "package:" prefix.
                if (comm.getExitValue() == 0 && comm.getExitStandard().length() > 0) {
                    String[] splits = comm.getExitStandard().split("\n");
                    for (String sp : splits)
                        if (sp.startsWith("package:"))
                            packageNames.add(sp.substring(8));
                }
            }

            if (packageNames.size() > 0)
                new SystemCommandActions().uninstallPackages(context, packageNames.toArray(new String[0]));

        } catch (Exception ex) {
            Logger.e(this, "removeSecondaryApps",
                    "Removing apps associated.", ex);
        }
    }

    /**
     * Called when the theme sync ends, whatever the result. It reloads the theme, discards the
     * sync instance, notifies the callback and posts the next tick, which advances to STEP_FINISH.
     */
    @Override
    public void updateCurrentSync_Finish(UpdateCurrentSync.UPDATE_FROM update_from, boolean result, boolean silence) {
        Logger.i(this, "updateCurrentSync_Finish",
                "from: " + update_from + ", result: " +
                result + ", canceled: " + silence);

        // Force actions on this data changes
        ThemeController.getInstance().load();
        UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.THEME);

        if(callback != null)
            callback.restoreAsync_ThemeUpdated();
        HANDLER.postDelayed(this::process, TIME_WAIT);

    }

    /**
     * Only posts the first tick after TIME_WAIT and then ends. The RestoreAsync instance is built
     * in its constructor, on the thread that called launch.
     */
    private static class ThreadProcess extends Thread {

        private final RestoreAsync async;

        ThreadProcess(RestoreAsyncInterface callback,
                      DownloadInterface downloadInterface,
                      Map<String, String> extras) {
            this.async = new RestoreAsync(callback, downloadInterface, extras);
        }

        @Override
        public void run() {
            this.async.HANDLER.postDelayed(
                    this.async::process,
                    TIME_WAIT
            );
        }
    } // --- End class ThreadProcess
}
