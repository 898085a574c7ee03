/*
 * Prepares the whole app before any screen runs. It waits for external storage to report mounted,
 * then registers with the shared controllers. It fills the static fields of Constants: package
 * name, version, debug, system, root, TV and platform-signature flags, and the largest bitmap
 * size. It logs this setup, then starts the timer, connectivity, shutdown and USB-permission
 * listeners. Root detection also records the working su path and leaves
 * SystemCommand.USE_FIRST_CMD set to the command form that succeeded, for other code to read
 * later. onTerminate undoes the controller and timer setup.
 */
package es.garriren.netip;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.exceptions.MaxRetryException;
import es.garriren.netip.interfaces.AndroidInterface;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.receivers.ShutDownReceiver;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.SystemCommand;
import es.garriren.netip.utils.WaitIncremental;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.net.ssl.SSLContext;

public class NsignApplication extends Application implements AndroidInterface {

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // The probe method returns Boolean so it fits the WaitIncremental callback, with 15 as
            // its retry limit.
            final String TAG = getClass().getSimpleName() + ":onCreate";
            Log.i(TAG, "Checking if SD card is connected ...");
            new WaitIncremental().tryAtMax(15, this::isSDCardConnected);
            Log.i(TAG, "SD card is connected");
        } catch (MaxRetryException e) {
            Log.e(getClass().getSimpleName() + ":onCreate", "SD card is connected", e);
            throw new RuntimeException(e.getMessage());
        }

        AndroidController.add(this);
        MyDevicePolicyManager.init(this);

        try {
            // The name falls back to a hard-coded package if the lookup throws, so later code that
            // reads PACKAGE_NAME never sees the earlier value.
            Constants.PACKAGE_NAME = getPackageName();
            Logger.i(this, "onCreate", "\n\n >>> BEGIN " + getClass().getSimpleName() + " << \n\n");
        } catch (Exception e) {
            Constants.PACKAGE_NAME = "es.garriren.netip";
            Logger.e(this, "onCreate", "Error getting package information, apply default", e);
        }
        Settings.reload();

        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            // VERSION_CODE becomes -1 when the lookup throws. If the lookup succeeds but the
            // version-code read fails inside the helper, it becomes 0, so the two cases can be
            // told apart.
            Constants.VERSION_CODE = getVersionCodeFromPackageInfo(packageInfo);
            Constants.VERSION_NAME = packageInfo.versionName;
            Logger.i(this, "onCreate", String.format("\n\n >>> Version %s << \n\n", Constants.VERSION_NAME));
        } catch (Exception e) {
            Logger.e(this, "onCreate", "Error getting version information from package info.", e);
            Constants.VERSION_CODE = -1;
        }
        // The flag is read from the version name, for example "2.00.24-IIYAMA_54B1" gives true. If
        // the package lookup failed, VERSION_NAME keeps whatever Constants already held.
        Constants.IS_IIYAMA_DEVICE = Constants.VERSION_NAME.contains("-IIYAMA");
        // Masking and comparing with the flag is true only when that single bit is set in the
        // application flags, whatever other bits are present.
        Constants.IS_MODE_DEBUG = ApplicationInfo.FLAG_DEBUGGABLE == (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        Constants.IS_SYSTEM_APP = ApplicationInfo.FLAG_SYSTEM == (getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM);
        Constants.IS_ROOTED = isDeviceRooted();
        Constants.IS_SYSTEM_SIGNED = isSystemSigned();
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // IS_TV is only ever switched on here, never reset to false, so a previous true value
        // would remain.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            Constants.IS_TV = true;
        }
        obtainMaxSizes();
        String protocols;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // String.join needs API 26. Older releases use TextUtils.join to build the same
                // comma-separated protocol list.
                protocols = String.join(",", SSLContext.getDefault().getDefaultSSLParameters().getProtocols());
            } else {
                protocols = TextUtils.join(",", SSLContext.getDefault().getDefaultSSLParameters().getProtocols());
            }
        } catch (Exception e) {
            // When SSL setup fails, the log still gets a line, showing the exception text instead
            // of the protocols.
            protocols = "[ERROR][" + e + "]";
        }

        Logger.i(this, "onCreate", "Initial configuration for " + Constants.PACKAGE_NAME + ":" +
                "\n   OS: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")" +
                "\n   Version >> code: " + Constants.VERSION_CODE + ", name: " + Constants.VERSION_NAME +
                "\n   Mode >> system: " + Constants.IS_SYSTEM_APP + ", rooted: " + Constants.IS_ROOTED +
                ", tv: " + Constants.IS_TV + ", signed: " + Constants.IS_SYSTEM_SIGNED +
                "\n   Player >> id: " + Constants.PLAYER_ID + ", license: " + Constants.LICENSE +
                ", maximum image size: " + Constants.MAX_BITMAP_SIZE + "\n  SSL Protocols: " + protocols);
        // The API key itself is never written to the log
        Logger.d(this, "onCreate", " >> debug mode activated <<" + "\n   API KEY: "
                + (Constants.API_KEY != null ? "[set]" : "null"));
        if (Constants.IS_IIYAMA_DEVICE) {
            Logger.i(this, "onCreate", "   >> Detected IIYAMA device <<");
        }
        // Timers and listeners start only after every Constants field above is filled in, so their
        // callbacks see the final setup values.
        TimerController.START();
        ConnectivityController.getInstance().register(this);
        registerReceiver(new ShutDownReceiver(), new IntentFilter(Intent.ACTION_SHUTDOWN));
        USBController.getInstance().registerPermissionReceiver(this);
    }

    @Override
    public void onTerminate() {
        // The platform calls onTerminate only in emulated processes, so on real devices this
        // teardown is not guaranteed.
        ConnectivityController.getInstance().unregister(this);
        AndroidController.remove(this);
        TimerController.STOP();
        super.onTerminate();
    }

    @Override
    @SuppressWarnings("unused")
    public Context getContext() {
        return this;
    }

    @Override
    public void runOnUiThread(Runnable action) {

    }

    @Override
    public View getMainLayout() {
        return null;
    }

    @Override
    public void applyNsignCondition(final DataConnection dataConnection) {
        // The application object has no such condition to apply, so it marks the connection with
        // an error naming this class.
        dataConnection.setError("[NO_NSIGN_CONDITION_AVAILABLE][from:" + getClass().getSimpleName() + "]");
    }

    @SuppressLint("NewApi")
    private boolean isDeviceRooted() {
        // A plain "su" on the PATH is tried before the fixed file locations, and it wins if it
        // works.
        if (isDeviceRootedCheckExecution("su")) {
            Logger.i(this, "isDeviceRooted", "Is Rooted enabled: su");
            Constants.SU_PATH = "su";
            return true;
        }

        final String[] paths = {"/system/app/Superuser.apk",  "/sbin/su",  "/system/bin/su",
                "/system/xbin/su",  "/data/local/xbin/su",  "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su",  "/data/local/su", "/su/bin/su"};

        for (String path : paths){
            File f = new File( path );
            // A path counts only if the file exists and running it also succeeds, so a leftover
            // file that is not executable is skipped.
            if( f.exists() && isDeviceRootedCheckExecution(path)) {
                Logger.i(this, "isDeviceRooted", "Is Rooted enabled: " + path );
                Constants.SU_PATH = path;
                return true;
            }
        }
        Logger.w(this, "isDeviceRooted", "-- No device is Rooted path found. --");
        // When no candidate works, any SU_PATH already stored in Constants still makes the device
        // count as rooted.
        return Constants.SU_PATH != null;
    }

    private boolean isDeviceRootedCheckExecution(String path) {
        // First form: run the binary and send "date" through its standard input.
        if (isDeviceRootedExecution(new String[]{path, "date"}))
            return true;
        // The flag is switched to the second form before trying it. If that form succeeds, the
        // flag stays false so later commands use the same form. If it fails, the flag goes back to
        // true.
        SystemCommand.USE_FIRST_CMD=false;
        if (isDeviceRootedExecution(new String[]{path + " -c \"date\""}))
            return true;
        SystemCommand.USE_FIRST_CMD=true;
        return false;
    }

    private boolean isDeviceRootedExecution(String[] command) {
        try {
            Logger.i(this, "isDeviceRootedExecution", "-- Launch " + command[0]);
            // Only the first element is executed. The remaining elements are sent to the process's
            // standard input.
            Process process = Runtime.getRuntime().exec( command[0] );

            InputStream is = process.getInputStream();
            OutputStream os = process.getOutputStream();
            InputStream es = process.getErrorStream();
            for( int i = 1; i < command.length; i++ ) {
                os.write( command[i].getBytes( Constants.CHARSET));
                Logger.d(this, "isDeviceRootedExecution", "---- " + command[i]);
            }
            // Closing stdin sends end-of-file, so a shell reading commands can finish instead of
            // waiting for more input.
            os.close();
            byte[] b = new byte[ 1024 ];
            StringBuilder tmp = new StringBuilder();
            int len;

            /* Read input */
            while ((len = is.read(b, 0, b.length)) > 0)
                tmp.append(new String(b, 0, len));
            is.close();
            if (tmp.length() > 0) Logger.d(this, "isDeviceRootedExecution", "---- [input] " + tmp);

            /* Read error */
            tmp = new StringBuilder();
            // Stderr is drained only after stdout reaches end-of-file. Its text is logged only,
            // never used to decide the result.
            while ((len = es.read(b, 0, b.length)) > 0)
                tmp.append(new String(b, 0, len));
            es.close();
            if (tmp.length() > 0) Logger.e(this, "isDeviceRootedExecution", "---- [error] " + tmp);

            // Success means an exit status of zero. Any other status, or any Throwable along the
            // way, gives false.
            if (process.waitFor() == 0) {
                return true;
            } else {
                Logger.d(this, "isDeviceRootedExecution", "---- Exit before time reached or exit not zero (" + process.exitValue() + ").");
            }
        } catch( Throwable t ) {
            Logger.e(this, "isDeviceRootedExecution", "---- Error processing.", t);
        }
        return false;
    }

    public static long getVersionCodeFromPackageInfo(PackageInfo info) {
        try {
            // From API 28 on, getLongVersionCode also includes the major version bits. Older
            // releases return the int versionCode widened to long.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1)
                return info.getLongVersionCode();
            return info.versionCode;
        } catch (Exception e) {
            Logger.e(NsignApplication.class, "getVersionCodeFromPackageInfo", "Error getting Version Code", e);
            return 0;
        }
    }

    /**
     * Checks whether this application was signed by the platform.
     *
     * @return true, if the application is signed by the system certificate.
     */
    boolean isSystemSigned() {
        try {
            // The first signature of this package is compared with the first signature of the
            // "android" platform package. Any lookup exception gives false.
            PackageInfo applicationPackageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo platformPackageInfo =getPackageManager().getPackageInfo("android", PackageManager.GET_SIGNATURES);
            return applicationPackageInfo != null && platformPackageInfo != null
                    && platformPackageInfo.signatures != null
                    && platformPackageInfo.signatures.length > 0
                    && platformPackageInfo.signatures[0].equals(applicationPackageInfo.signatures[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void obtainMaxSizes() {
        int result = 0;
        try {
            // The current EGL display is queried to estimate the texture limits the GPU supports.
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            egl.eglInitialize(display, version);
            int[] configsCount = new int[1];
            // The first call passes a null array only to learn the number of configs. The second
            // call fills an array of exactly that size.
            egl.eglGetConfigs(display, null, 0, configsCount);
            EGLConfig[] configs = new EGLConfig[configsCount[0]];

            int[] configsNum = new int[1];
            egl.eglGetConfigs(display, configs, configsCount[0], configsNum);

            int[] atts = new int[1];
            // Keeps the largest maximum pbuffer width across all configs. For example, configs
            // reporting 4096 and 8192 give 8192.
            for (int i = 0; i < configsNum[0]; i++) {
                egl.eglGetConfigAttrib(display, configs[i],
                        EGL10.EGL_MAX_PBUFFER_WIDTH, atts);
                if (result < atts[0]) {
                    result = atts[0];
                }
            }
            egl.eglTerminate(display);
        } catch (Exception e) {
            Logger.d(this, "obtainMaxSizes: ", "Error calculating maximum image size", e);
        }
        // The result has a floor of 2048. An EGL failure, or configs reporting only 1024, still
        // gives MAX_BITMAP_SIZE 2048.
        Constants.MAX_BITMAP_SIZE = Math.max(result, 2048);
    }

    public static synchronized String checkLicense(String license) {
        // Null is treated as empty, so the method never returns null.
        if (license == null) {
            license = "";
        }
        // Everything up to and including the first '=' is dropped. For example, "key=ABC" gives
        // "ABC", "a=b=c" gives "b=c", and "key=" gives "". Input without '=' is returned
        // unchanged.
        if (license.contains("=")) {
            int pos = license.indexOf("=") + 1;
            if (pos < license.length()) {
                license = license.substring(pos);
            } else {
                license = "";
            }
        }
        return license;
    }

    @SuppressWarnings("deprecation")
    private Boolean isSDCardConnected() {
        // From API 21 on, the check uses the storage volume that holds the .settings.json file.
        // Older releases can only check the primary external storage.
        if (Build.VERSION.SDK_INT >= 21)
            return Environment.getExternalStorageState(new FileUtils().getFile(".settings.json", true)).equals(Environment.MEDIA_MOUNTED);
        else
            return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
}
