/*
 * Installs an APK file on the device and confirms each attempt by polling the package manager
 * until it reports the archive's version code. The constructor reads the package name and version
 * from the archive and looks up the copy already installed. execute then optionally uninstalls the
 * old app and tries up to three methods in order: a device-specific broadcast on devices flagged
 * in Constants, a PackageInstaller session, and the pm command. It stops at the first method that
 * isInstalled confirms. On success the file is deleted and permissions are granted through
 * GrantPermissions. Each failure adds a bracketed tag to error, and execute returns that text.
 */
package es.garriren.netip.utils.system;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Installing an app(apk) to the device.
 */
public class InstallApk {

    /**
     * Suffix added to Constants.PACKAGE_NAME to form the action of the broadcast that receives the
     * install session's status.
     */
    private static final String ACTION_INSTALL_COMPLETE = ".INSTALL_COMPLETE";
    /**
     * Number of one-second polls in isInstalled, so each install attempt waits about ten seconds
     * for confirmation.
     */
    private static final int  MAX_WAIT_TRIES = 10;

    private final File file;
    private final Context context;
    private final String packageName;
    /**
     * Version code read from the archive; it is 0 when the archive cannot be parsed.
     */
    private final long versionCode;
    private final String versionName;
    /**
     * Version code of the copy already on the device, or 0 when none is found. installOlderMethod
     * compares it with versionCode to decide whether to pass the downgrade flag.
     */
    private long installedVersionCode = 0;

    private boolean uninstallPrevious = false;
    /**
     * execute resets this to an empty string and appends one tag for each method that fails, for
     * example [SESSION_FAILURE][PM_FAILURE].
     */
    private String error;

    /**
     * Prepare a apk install system.
     * @param context insfrastructure of the install intents.
     * @param file with the apk to install.
     * @param packageName package name to use when it can not be read from the file.
     * @throws InstallApkException in case of error.
     */
    public InstallApk(Context context, File file, String packageName) throws InstallApkException {
        this.context = context;
        this.file = file;

        // A missing file aborts construction with an exception, so an instance always starts with
        // a file that existed.
        if (!file.exists()) {
            error = "[NO_FILE_EXISTS]";
            throw new InstallApkException("[NO_FILE_EXISTS]");
        }

        PackageManager pm = context.getPackageManager();
        // Flags 0 reads only basic package data from the archive. The result is null when the file
        // is not a parsable APK.
        PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
        // When the archive cannot be read, the caller's package name is used, and it may be null.
        // The version is then left as 0 with an empty name.
        if (pi == null) {
            versionCode = 0;
            versionName = "";
            if (packageName != null) {
                this.packageName = packageName;
                Logger.w(this, "CONSTRUCTOR", "No package info from file has been possible extract. Use " +
                        "package name received from param " + packageName);
            } else {
                this.packageName = null;
            }

        } else {
            // From Android 9 (P) the version code is read as a long through getLongVersionCode.
            // Older releases only expose the int field.
            versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? pi.getLongVersionCode() : pi.versionCode;
            this.packageName = pi.packageName;
            versionName = pi.versionName;
        }

        String logMsg = "Prepare to install " + this.packageName + " ("+ versionCode + "/" + versionName + ").";
        if (this.packageName != null) {
            try {
                // This throws NameNotFoundException when the package is not installed, and the
                // catch treats that as no installed version, leaving installedVersionCode at 0.
                PackageInfo existingPackageInfo = pm.getPackageInfo(this.packageName, 0);
                if (existingPackageInfo != null) {
                    installedVersionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? existingPackageInfo.getLongVersionCode() : existingPackageInfo.versionCode;
                    logMsg += " Now version installed is " + installedVersionCode + "/"
                            + existingPackageInfo.versionName;
                } else {
                    logMsg += " No version installed now.";
                }
            } catch(Exception e){
                Logger.w(this, "CONSTRUCTOR", "No found info for installed version.", e);
                logMsg += " No version installed now.";
            }
        } else {
            Logger.w(this, "CONSTRUCTOR", "No search for app installed.");
            logMsg += " No search for app installed. Package name not received.";
        }
        Logger.i(this, "CONSTRUCTOR", logMsg);
    }

    /**
     * With this constructor the package name can only come from the archive itself.
     */
    public InstallApk(Context context, File file) throws InstallApkException {
        this(context, file, null);
    }

    /**
     * Before to install flag as uninstall previous install of the same app if it exists.
     *
     * @return self for chain operations.
     */
    public InstallApk setUninstallPrevious() {
        uninstallPrevious = true;
        return this;
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    public String getPackageName() {
        return packageName;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Install the apk the android vision version dependent.
     * @return error description or null if installation are ok.
     */
    @SuppressWarnings("deprecation")
    public String execute() {
        MyDevicePolicyManager manager = MyDevicePolicyManager.getInstance();
        // Device-owner state is only logged here; it does not change which install path is taken.
        if (manager != null && manager.isDeviceOwnerApp()) {
            Logger.d(this, "execute", "[DEVICE_OWNER]");
        } else {
            Logger.d(this, "execute", "[NOT_DEVICE_OWNER]");
        }

        PackageManager pm = context.getPackageManager();
        if (uninstallPrevious) {
            if (packageName == null) {
                Logger.w(this, "execute", "No try to uninstall app, package manager has not been received.");
            } else {
                try {
                    // The uninstall runs only when the package is present, because getPackageInfo
                    // throws NameNotFoundException otherwise and the call is skipped. Its result
                    // string is not checked.
                    pm.getPackageInfo(packageName, 0);
                    (new UninstallApk(context, packageName)).execute();
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.i(this, "execute", "Flag uninstall enabled, but app not installed.");
                }
            }
        }
        boolean success = false;
        // Resets the error trail on each call so that tags from a previous execute do not carry
        // over.
        error = "";
        // The device-specific broadcast needs a package name, which it passes in the intent, so it
        // is skipped when the name is null.
        if (Constants.IS_IIYAMA_DEVICE) {
            if (packageName == null) {
                Logger.w(this, "execute", "IIYAMA special method can't be used, package manager has not" +
                        " been received.");
            } else {
                if (installApk_IIYAMA()) {
                    Logger.i(this, "execute", "Installation IIYAMA intent seems OK wait to confirm...");
                    // A sent broadcast gives no result of its own, so installation is confirmed by
                    // polling for the version.
                    success = isInstalled(pm);
                } else {
                    Logger.w(this, "execute", "IIYAMA install system failure.");
                    error += "[IIYAMA_FAILURE]";
                }
            }
        }
        if (!success) {
            // PackageInstaller sessions exist from Android 5.0 (LOLLIPOP); on older releases only
            // the pm command is tried.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri apkUri = Uri.fromFile(file);
                if (installPackageBySession(context, apkUri)) {
                    Logger.i(this, "execute", "Installation session seems OK wait to confirm...");
                    success = isInstalled(pm);
                } else {
                    Logger.w(this, "execute", "Package by session install system failure.");
                    error += "[SESSION_FAILURE]";
                }
            }
            // The pm command is the last resort. It also runs when the session committed but the
            // new version did not appear within the polling window.
            if (!success) {
                if (installOlderMethod(file)) {
                    Logger.i(this, "execute", "Installation via pm seems OK wait to confirm...");
                    success = isInstalled(pm);
                } else {
                    Logger.w(this, "execute", "Older version, pm install system failure.");
                    error += "[PM_FAILURE]";
                }
            }
        }
        // Without a package name, isInstalled always returns false, so the outcome cannot be
        // confirmed. Success is assumed, and the file deletion and permission grants below are
        // skipped because both require the name.
        if (packageName == null) {
            Logger.w(this, "execute", "Package has not been received. Assumed it has been installed " +
                    "successfully. No apply permissions. No remove source file.");
            success = true;
        }

        if (success) {
            // Clears tags left by earlier failed methods, so a later successful method still makes
            // execute return null.
            error = "";
            // The APK is removed only when the install was confirmed, so a failed file is kept for
            // another attempt.
            if (file.exists() && packageName != null) {
                if (!file.delete()) {
                    Logger.w(this, "execute", "Apk can not be deleted.");
                }
            }
            Logger.i(this, "execute", "Install DONE !");
            if (manager != null && packageName != null) {
                Logger.i(this, "execute", "Granting permissions.");
                (new GrantPermissions()).execute(context, packageName);
                Logger.i(this, "execute", "End for granting permissions.");
            }

        } else {
            // Reached when every method that ran returned true but polling never saw the version.
            // For example, the session committed but the device kept the old version code through
            // all ten polls.
            if (error.isEmpty()) {
                error = "[WAITING_TOO_LONG]";
            }
            Logger.w(this, "execute", "Error installing [error=" + error + "] or Waiting " +
                    "too long for check app installed.");
        }
        // An empty string means success and the caller receives null; otherwise the caller
        // receives the joined tags.
        return error.isEmpty() ? null : error;
    }

    private boolean isInstalled(PackageManager pm) {
        // With no package name there is nothing to poll, so it waits five seconds and reports
        // false.
        if (packageName == null) {
            Logger.w(this, "isInstalled",
                    "Package name hasn't been received. Apply 5 seconds.");
            try {
                Thread.sleep(5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        boolean success = false;
        int waitTries = MAX_WAIT_TRIES;
        // The post-decrement lets the body run at most MAX_WAIT_TRIES times. With 10, the
        // waitTries values logged run from 9 down to 0.
        while (!success && waitTries-- > 0) {
            try {
                Thread.sleep(1000);
                PackageInfo packInfo = pm.getPackageInfo(packageName, 0);
                // A package that is still missing throws NameNotFoundException, which the catch
                // treats as another wait, the same as a version mismatch.
                long vc = packInfo != null ? ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packInfo.getLongVersionCode() : packInfo.versionCode) : 0;
                // The check requires exact equality, so a still-installed older version keeps the
                // loop waiting until its tries run out.
                if (vc != versionCode) {
                    Logger.i(this, "isInstalled", "(" + waitTries + ") Waiting...");
                } else {
                    Thread.sleep(1000);
                    success = true;
                }
            } catch (InterruptedException e) {
                // An interrupted sleep is only logged and counts as a used try.
                Logger.e(this, "isInstalled", "(" + waitTries + ")WAITING EXCEPTION...",
                        e);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.i(this, "isInstalled", "(" + waitTries + ") Waiting...");
            }
        }
        return success;
    }

    /**
     * Install the apk through a package installer session.
     *
     * @param context insfrastructure of the install intents.
     * @param apkUri the uri of the apk file to install.
     * @return true if the session has been committed, false otherwise.
     */
    @SuppressWarnings("deprecation")
    private boolean installPackageBySession(Context context, Uri apkUri) {
        Logger.d(this, "installPackageBySession", "Begin");
        boolean success = false;
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL makes the session replace the whole app rather than add split APKs to
        // an existing one.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId;
        PackageInstaller.Session session = null;
        OutputStream out = null;
        InputStream in = null;
        try {
            // The session id is also reused below as the PendingIntent request code, which keeps
            // status intents for different sessions distinct.
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            // Offset 0 and length -1 write the APK as a single entry whose size is not declared in
            // advance.
            out = session.openWrite("COSUU", 0, -1);
            long total = 0;
            // Copies the file in 64 KiB chunks; the running total is only logged.
            byte[] buffer = new byte[65536];
            int c;
            in = context.getContentResolver().openInputStream(apkUri);
            // Returning here still runs the finally block, which closes the streams and abandons
            // the session because success is false.
            if (in == null) {
                Logger.e(this, "installPackageBySession", "Can NOT open stream for apk [" + apkUri + "]");
                return false;
            }
            while ((c = in.read(buffer)) != -1) {
                total += c;
                out.write(buffer, 0, c);
            }
            Logger.d(this, "installPackageBySession", "wrote " + total);
            // fsync forces the written bytes to storage before the session is committed.
            session.fsync(out);
            in.close();
            out.close();
            session.close();

            Intent intent = new Intent(Constants.PACKAGE_NAME + ACTION_INSTALL_COMPLETE);
            // The broadcast only carries the session status. Returning true means the commit was
            // issued, and isInstalled checks the real outcome afterwards.
            PendingIntent statusReceiver = PendingIntent.getBroadcast(context, sessionId, intent, 0);
            session.commit(statusReceiver.getIntentSender());
            success = true;
            Logger.d(this, "installPackageBySession", "done");
        } catch (Exception e) {
            Logger.e(this, "installPackageBySession", "failed =" + e);
        } finally {
            // On any failure the partly written session is abandoned so that the installer
            // discards its staged data.
            if (!success) {
                closeQuietly(in);
                closeQuietly(out);
                if (session != null) {
                    try {
                        session.abandon();
                    } catch (Exception e) {
                        Logger.w(this, "installPackageBySession", "Session can not be abandoned.");
                    }
                    closeQuietly(session);
                }
            }
        }
        return success;
    }

    /**
     * Swallows any error raised by close and ignores null, so cleanup can call it on streams that
     * were never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Install the apk with the command pm install (through su when the device is rooted).
     *
     * @param apkFile the apk to install.
     * @return false if the command could not run or reported a failure, true otherwise.
     */
    private boolean installOlderMethod(File apkFile) {
        Process process = null;
        try {
            // Without root the array holds one element, the pm command, which is run directly.
            // With root, su is started and the command is written to su's standard input.
            String[] args = {""};
            if (Constants.IS_ROOTED) {
                args = new String[]{"su", ""};
            }
            // Allow a downgrade when the installed version is newer.
            if (installedVersionCode > versionCode) {
                args[args.length - 1] = "pm install -r -d " + apkFile.getAbsolutePath();
            } else {
                args[args.length - 1] = "pm install -r " + apkFile.getAbsolutePath();
            }

            Logger.i(this, "installOlderMethod", "Command " + args[args.length - 1]);

            // Splitting the first element on spaces turns the pm command into a program and its
            // arguments. In the rooted case it simply starts su.
            process = Runtime.getRuntime().exec(args[0].split(" "));
            InputStream inputStream = process.getInputStream();
            OutputStream outputStream = process.getOutputStream();

            // This loop only runs in the rooted case, feeding the command line to su; closing the
            // stream afterwards ends su's input.
            for (int i = 1; i < args.length; i++) {
                outputStream.write((args[i] + "\n").getBytes(Constants.CHARSET));
                outputStream.flush();
            }
            outputStream.close();
            // Waits for the command to finish so the error output read below is complete.
            process.waitFor();
            inputStream.close();

            try (InputStream errorInput = process.getErrorStream()) {
                byte[] data = new byte[1024];
                StringBuilder errorMsg = new StringBuilder();
                int i = errorInput.read(data, 0, data.length);
                while (i > 0) {
                    errorMsg.append(new String(data, 0, i));
                    i = errorInput.read(data, 0, data.length);
                }
                errorInput.close();
                // Output containing "failure", in any letter case, marks the attempt as failed and
                // is added to the error trail. Any other output counts as success.
                if (errorMsg.toString().trim().toLowerCase(Locale.getDefault()).contains("failure")) {
                    error += "[" + errorMsg + "]";
                    return false;
                }
            } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
                // A problem while reading the error output is only logged, and the method still
                // returns true.
                Logger.e(this, "installOlderMethod", "Error getting error message form " +
                        "process.", e);
            }
        } catch (Exception e) {
            Logger.e(this, "installOlderMethod", "Error while install with runtime pm.", e);
            return false;
        } finally {
            // destroy runs on every path, including the early return false, so the process never
            // outlives this call.
            if (process != null) process.destroy();
        }
        return true;
    }


    /**
     * Ask an IIYAMA device to install the apk through its update broadcast.
     *
     * @return true if the broadcast has been sent, false otherwise.
     */
    private boolean installApk_IIYAMA() {
        try {
            if (context == null) {
                Logger.e(this, "installApk_IIYAMA", "No context available.");
                return false;
            }

            Logger.d(this, "installApk_IIYAMA", String.format(Locale.getDefault(),
                    "Data for update: [path:%s][packageName:%s]", file.getAbsolutePath(), packageName));

            // The device-specific update action receives the file path, the package name and a
            // keep flag. sendBroadcast returns nothing, so true only means the intent was sent.
            Intent updateApk = new Intent();
            updateApk.setAction("iiyama.intent.action.UPDATE_APK");
            updateApk.putExtra("filePath", file.getAbsolutePath());
            updateApk.putExtra("keep", true);
            updateApk.putExtra("packageName", packageName);

            context.sendBroadcast(updateApk);
            return true;

        } catch (Exception e) {
            Logger.e(this, "installApk_IIYAMA", "Error installing from " +
                    file.getAbsolutePath());
            return false;
        }
    }

    /**
     * Thrown by the constructor when the APK file does not exist.
     */
    public static class InstallApkException extends Exception {

        public InstallApkException(String msg) {
            super(msg);
        }
    }
}
