/*
 * Carries out device-level commands for the player: rebooting, opening a restore screen,
 * installing and uninstalling packages, setting clock, time zone, locale and screen rotation,
 * checking whether processes are running, and launching other apps. Shell work goes through the
 * inherited execute methods, whose exit value and message are read back with getExitValue and
 * getExitMessage, and installApk also writes the inherited exitValue and exitError fields. Results
 * are reported through Reports, logged through Logger, and failed installs or reboots are handed
 * to PendingController. Several actions wait a fixed time after a change and then read the setting
 * back to confirm it took effect.
 */
package es.garriren.netip.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.google.gson.Gson;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.activity.ActivityRestore;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.receivers.CheckRunningReceiver;
import es.garriren.netip.utils.system.InstallApk;
import es.garriren.netip.utils.system.UpdateTimeZone;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Each public action is independent and can be called on its own, but all of them share the exit
 * state of the parent command, so reading getExitValue or getExitMessage reflects only the most
 * recent execute call.
 */
public class SystemCommandActions extends SystemCommand {
    /**
     * The returned Runnable does the work when it is run, not when this method is called, so the
     * caller can choose the thread.
     */
    public Runnable hideSystemBar() {
        return () -> {
            String cmd = null;
            // A command is built only below Android M, so on M and later the Runnable does
            // nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
              cmd = "LD_LIBRARY_PATH=/vendor/lib:/system/lib service call activity 42 s16 com.android.systemui";

            // Exceptions from the shell call are printed and swallowed, so running the Runnable
            // never throws from here.
            if (cmd != null) {
              try {
                execute(cmd);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
        };
    }


    /**
     * Execute system reboot command
     *
     * @param context Context used for Reboot
     */
    public void playerREBOOT(Context context) {
        // Pending reports are flushed first so they are not lost if one of the reboot attempts
        // below succeeds.
        try {
            Reports.getInstance().flush();
        } catch (Exception e) {
            Logger.e(this, "playerREBOOT", "Error flushing reports.", e);
        }
        // The one-second pause gives the flush time to complete before the device may go down.
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            Logger.w(this, "playerREBOOT", "Error waiting for flush reports.", e);
        }
        try {
            try {
                // The reboot attempts run as a chain of fallbacks: device policy reboot, then the
                // shell reboot command, then PowerManager, then PendingController. Each later step
                // is reached only if the earlier one returned without taking the device down.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    MyDevicePolicyManager myDPM = MyDevicePolicyManager.getInstance();
                    if (myDPM != null) {
                        // The log file is closed before each reboot attempt so the log is complete
                        // if the device restarts during the call.
                        Logger.closeOutputLogFile();
                        myDPM.getDPM().reboot(myDPM.getAdminComponentName());
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reaching this line means the policy call returned and the device is
                        // still up after a one-second wait.
                        Logger.w(this, "playerREBOOT", "No DPM instruction works !");
                    } else {
                        Logger.w(this, "playerREBOOT", "No policy manager has initialized.");
                    }
                } else {
                    // Below Android N the policy reboot is skipped and control goes straight to
                    // the shell reboot.
                    Logger.w(this, "playerREBOOT", "Require Android N for use DPM function.");
                }
            } catch (Exception e) {
                Logger.w(this, "playerREBOOT", "Exception using DPM function.", e);
            }
            Logger.i(this, "playerREBOOT", "Try reboot");
            Logger.closeOutputLogFile();
            // The command array holds the single word reboot and is passed to the parent's execute
            // together with a 5000 ms value.
            execute(new String[]{"reboot"}, 5000L);
            Logger.d(this, "playerREBOOT", "Exited [" + getExitValue() + "]");
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.w(this, "playerREBOOT", "No Reboot instruction works !");
            // A null context argument falls back to the application context held by
            // AndroidController. If neither is available, the PowerManager step is skipped.
            if (context == null) {
                context = AndroidController.getContext();
            }
            if (context != null) {
                Logger.i(this, "playerREBOOT", "Try PowerManager");
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (powerManager != null) {
                    // Passing null as the reason asks PowerManager for a plain reboot with no
                    // special mode.
                    powerManager.reboot(null);
                }
            }
            Logger.closeOutputLogFile();
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // As the last fallback, the reboot is handed to PendingController. A failure there is
            // logged as a warning and is not rethrown.
            try {
                Logger.closeOutputLogFile();
                PendingController.getInstance().reboot();
            } catch (Exception e) {
                Logger.w(this, "playerREBOOT", "Error getting pending controller instance.", e);
            }
        } catch (Exception e) {
            Logger.e(this, "playerREBOOT", "Error with reboot process", e);
        }
    }

    /**
     * Execute system restore command and app will launch a restore activity
     *
     * @param params Arguments to the restore
     */
    public void playerRESTORE(Map<String, String> params) {
        // Without an application context nothing happens, and the display activity is left
        // running.
        Context context = AndroidController.getContext();
        if (context != null) {
            Intent restoreActivity = new Intent(context, ActivityRestore.class);
            // NEW_TASK is needed because the context may not be an activity. SINGLE_TOP reuses an
            // existing restore screen instead of stacking a second one.
            restoreActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            // Only the mode entry of the params map is forwarded as an intent extra; any other
            // keys are ignored.
            if (params != null && params.containsKey("mode")) {
                restoreActivity.putExtra("mode", params.get("mode"));
            }
            context.startActivity(restoreActivity);
            // The display activity is finished after the restore screen has been started, so the
            // player screen does not remain underneath it.
            if (ActivityDisplay.getInstance() != null) {
                ActivityDisplay.getInstance().finish();
            }
        }
    }

    /**
     * Install APK with not date/time
     *
     * @param context Context used for installed
     * @param apkFile Apk file to install
     */
    public void installApk(final Context context, final File apkFile) {
        // Delegates with a null updated date.
        installApk(context, apkFile, null);
    }

    /**
     * Install APK with updated macro
     *
     * @param context     Context used for installed
     * @param apkFile     Apk file to install
     * @param updatedDate Configuration last updated machine as date time
     */
    public void installApk(final Context context, final File apkFile, final String updatedDate) {
        // Reports are flushed before installing so earlier events are sent even if the install
        // replaces or restarts this app.
        try {
            Reports.getInstance().flush();
        } catch (Exception e) {
            Logger.e(this, "installApk", "Error flushing reports.", e);
        }
        String error;
        InstallApk installer = null;
        try {
            installer = new InstallApk(context, apkFile, updatedDate);
            // InstallApk.execute returns null on success and an error text on failure. An
            // exception from the constructor or from execute is turned into an error text as well,
            // so both kinds of failure follow the same branch below.
            error = installer.execute();
        } catch (Exception e) {
            Logger.e(this, "installApk", "Error getting info for installer.");
            error = e.toString();
        }
        // On success the inherited exit value is set to 0 and an OK report is sent with the
        // package name and the version in the form code @ name.
        if (error == null) {
            exitValue = 0;
            Reports.getInstance().makeReport()
                    .setApkName(installer.getPackageName())
                    .setApkVersion(installer.getVersionCode() + " @ " + installer.getVersionName())
                    .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                    .setEventAction(Reports.REPORT_ACTIONS.INSTALL_APK)
                    .addExtra("EXIT_STATUS", "OK")
                    .send();
        } else {
            // On failure the inherited exit fields are set to 1 and the error text, so a caller
            // reading getExitValue afterwards sees the failure.
            exitError = error;
            exitValue = 1;
            Logger.e(this, "installApk", error);
            if (installer != null) {
                Reports.getInstance().makeReport()
                        .setApkName(installer.getPackageName())
                        .setApkVersion(installer.getVersionCode() + " @ " + installer.getVersionName())
                        .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                        .setEventAction(Reports.REPORT_ACTIONS.INSTALL_APK)
                        .addExtra("EXIT_MESSAGE", error)
                        .addExtra("EXIT_STATUS", "ERROR")
                        .send();
                // The failed file is passed to PendingController together with the package
                // identity read by the installer.
                PendingController.getInstance().installApk(apkFile, installer.getPackageName(),
                        installer.getVersionName(), installer.getVersionCode());
            } else {
                // This branch is taken when the InstallApk constructor threw. No package details
                // are known, so only the file is handed over.
                PendingController.getInstance().installApk(apkFile, null,
                        null, null);
            }
        }
    }


    /**
     * Uninstall app by package name
     *
     * @param context      Context to used
     * @param packageNames List of package name to delete
     */
    public void uninstallPackages(Context context, String[] packageNames) {
        // A null or empty array does nothing. Each name is handled on its own, so one failure does
        // not stop the rest of the array.
        if (packageNames != null && packageNames.length != 0) {
            for (String aPackageName : packageNames) {
                // Only packages with a launch intent are treated as installed. A package that
                // exists but has no launcher activity is reported as NOT_EXISTS.
                if (context.getPackageManager().getLaunchIntentForPackage(aPackageName) != null) {
                    try {
                        // Read before the removal, after which the package is no longer found.
                        PackageInfo appInfo = context.getPackageManager().getPackageInfo(aPackageName, 0);
                        // The uninstall goes through the parent's execute. The OK report that
                        // follows carries whatever exit value and message that call left behind.
                        execute(new String[]{"pm@@uninstall@@" + aPackageName});
                        Reports.getInstance().makeReport()
                                .setApkName(appInfo.packageName)
                                .setApkVersion(NsignApplication.getVersionCodeFromPackageInfo(appInfo) + " @ " + appInfo.versionName)
                                .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                                .setEventAction(Reports.REPORT_ACTIONS.UNINSTALL_APK)
                                .addExtra("EXIT_VALUE", getExitValue())
                                .addExtra("EXIT_MESSAGE", getExitMessage())
                                .addExtra("EXIT_STATUS", "OK")
                                .send();
                        Logger.i(this, "uninstallPackages", "uninstalled package [" + aPackageName + "]");
                    } catch (Exception e) {
                        Logger.e(this, "uninstallPackages", "error uninstalling package [" + aPackageName + "]", e);
                        Reports.getInstance().makeReport()
                                .setApkName(aPackageName)
                                .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                                .setEventAction(Reports.REPORT_ACTIONS.UNINSTALL_APK)
                                .addExtra("EXIT_VALUE", getExitValue())
                                .addExtra("EXIT_MESSAGE", getExitMessage())
                                .addExtra("EXIT_STATUS", "ERROR")
                                .addException(e)
                                .send();
                    }
                } else {
                    // Missing packages are logged and reported individually, with no exit value
                    // because no command was run.
                    Logger.i(this, "uninstallPackages", "Package not found [" + aPackageName + "]");
                    Reports.getInstance().makeReport()
                            .setApkName(aPackageName)
                            .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                            .setEventAction(Reports.REPORT_ACTIONS.UNINSTALL_APK)
                            .addExtra("EXIT_STATUS", "NOT_EXISTS")
                            .send();
                }
            }
        }
    }

    /**
     * Method to set date time and time zone if it is diferent, time with margin time
     *
     * @param context      Context used for get Alarm system service
     * @param dateTime     Date time in seconds to set, 0 or less to not set time
     * @param marginSeconds Margin time in seconds
     * @param zone         Time zone to set, null or empty to not set time zone
     */
    public void setDateTimeZone(Context context, long dateTime, long marginSeconds, String zone) {
        boolean isUpdatedZone = false;
        boolean isUpdatedDateTime = false;
        String errorTime = null;
        String errorZone = null;
        // A dateTime of 0 or less skips the clock step. dateTime is in seconds, not milliseconds.
        if (dateTime > 0) {
            long currentTime = System.currentTimeMillis()/1000;
            // The difference is absolute, so a clock that is ahead and a clock that is behind are
            // treated the same way. For example, with now at 5000 and dateTime at 5100 the
            // difference is 100.
            long currentMargin = Math.abs(dateTime - currentTime);
            Logger.i(this, "setDateTimeZone", "Time Info [actual:" + currentTime + "][set:" + dateTime + "]  [margin:" + marginSeconds + "] "+(marginSeconds == currentMargin ? "=" : (marginSeconds < currentMargin ? "<" : ">"))+" [diff:" + currentMargin + "]");
            // The clock is changed only when the difference is strictly greater than the margin.
            // With a difference of 100, a margin of 60 updates the clock, while a margin of 100 or
            // 120 leaves it unchanged.
            if (marginSeconds < currentMargin) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    try {
                        // AlarmManager.setTime expects milliseconds, hence the multiplication by
                        // 1000. A failure is recorded as errorTime rather than thrown.
                        am.setTime(dateTime * 1000);
                        isUpdatedDateTime = true;
                    } catch (Exception e) {
                        Logger.e(this, "setDateTimeZone", "Error setting time, now '" + currentTime + "' different to received '" + dateTime + "' (diff time '" + currentMargin + "' bigger than margin '" + marginSeconds +"')", e);
                        errorTime = "Time can not be modified.";
                    }
                }
            } else {
                Logger.i(this, "setDateTimeZone", "No time updated needed");
            }
        }
        // A null or empty zone skips the zone step entirely.
        if ((zone != null) && zone.length() > 0) {
            String actualTimeZone = TimeZone.getDefault().getID();
            TimeZone myZone = TimeZone.getTimeZone(zone);
            // The zone is changed only when the resolved ID differs from the current default.
            // TimeZone.getTimeZone falls back to GMT for an unknown ID, so an unknown zone
            // compares as GMT.
            if ((myZone != null) && !myZone.getID().equals(actualTimeZone)) {
                // UpdateTimeZone returns null on success and an error text otherwise. The error
                // text is kept in errorZone for the report.
                UpdateTimeZone updateTimeZone = new UpdateTimeZone(false, zone);
                String result = updateTimeZone.execute(context);
                if (result == null) {
                    isUpdatedZone = true;
                } else {
                    errorZone = "Timezone can not be modified. " + result;
                }
            } else {
                Logger.i(this, "setDateTimeZone", "No locale updated needed");
            }
        }
        // A report is sent only if at least one of the two values was actually changed. If nothing
        // changed, or if every attempt failed, nothing is reported.
        if (isUpdatedDateTime || isUpdatedZone) {
            try {
                // The short pause lets the new clock or zone settle before the player's current
                // time and zone are read into the report.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Log result of setting date time and zone
            try {
                // The event value joins the requested time, formatted with the shared date format,
                // and the requested zone with @. Any partial error texts are added as extras.
                Reports.Report report = Reports.getInstance().makeReport()
                        .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                        .setEventAction(Reports.REPORT_ACTIONS.DATETIME_ZONE)
                        .setEventValue(Constants.SIMPLE_DATE_FORMAT.format(new Date(dateTime * 1000)) + "@" + zone)
                        .addExtra("DATE_TIME_PLAYER", System.currentTimeMillis())
                        .addExtra("ZONE_PLAYER", TimeZone.getDefault().getID())
                        .addExtra("EXIT_STATUS", "UPDATED");
                if (errorTime != null) {
                    report.addExtra("ERROR_TIME", errorTime);
                }
                if (errorZone != null) {
                    report.addExtra("ERROR_TIMEZONE", errorZone);
                }
                report.send();
                Logger.w(this, "setDateTimeZone", "Updated date time/zone and it would be rebooted");
            } catch (Exception eRep) {
                // If building or sending the report throws, a second report with an ERROR status
                // and the exception is sent instead.
                Reports.getInstance().makeReport()
                        .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                        .setEventAction(Reports.REPORT_ACTIONS.DATETIME_ZONE)
                        .setEventValue(Constants.SIMPLE_DATE_FORMAT.format(new Date(dateTime * 1000)) + "@" + zone)
                        .addExtra("DATE_TIME_PLAYER", System.currentTimeMillis())
                        .addExtra("ZONE_PLAYER", TimeZone.getDefault().getID())
                        .addExtra("EXIT_STATUS", "ERROR")
                        .addException(eRep)
                        .send();
            }
        }
    }

    //region Locale config
    public void setLocale(String locale) {
        // The action ID includes the requested locale, so every log line for this call shows which
        // value was requested.
        String actionID = "setLocale[" + locale + "]";
        // Only two lowercase letters, an underscore and two uppercase letters are accepted, for
        // example es_ES. Any other form is logged and ignored.
        if(!Pattern.compile("^[a-z][a-z]_[A-Z][A-Z]$").matcher(locale).matches()){
            Logger.w(this, actionID, "Locale '" + locale + "' received has wrong format [xx_XX]");
            return;
        }
        // After the format check, the split always yields exactly two parts: the language and the
        // country.
        String[] locale_v = locale.split("_");
        Locale myLocale = Locale.getDefault();
        boolean isLocale_OK = true;
        // The locale is treated as already set only when both the language and the country match
        // the current default.
        try {
            if (!myLocale.getLanguage().equals(locale_v[0]))
                isLocale_OK = false;
            if (!myLocale.getCountry().equals(locale_v[1]))
                isLocale_OK = false;
        } catch (Exception e) {
            isLocale_OK = false;
            Logger.w(this, actionID, "Error checking locale, try to assign.");
        }
        if (isLocale_OK) {
            Logger.i(this, actionID, "just updated.");
            return;
        }

        // Three escalating attempts follow: reflection without extra rights, reflection again
        // after granting a permission through su, and finally system properties followed by a stop
        // and start of the system.
        if (!setLocale(locale_v[0], locale_v[1])) {
            Logger.w(this, actionID, "Reflexion method not work, try give permissions.");

            // This Settings is the app's own settings class, not android.provider.Settings. On a
            // device that is not rooted, the su-based steps are skipped and the method returns
            // without changing the locale.
            if (!Settings.getInstance().getCore().isRooted()) {
                Logger.w(this, actionID, "Can not update locale to " + locale + ", not a Rooted device");
                return;
            }
            try {
                // If the permission grant command throws, the method returns without the second
                // reflection attempt.
                execute(new String[] {Constants.SU_PATH + "@@-c@@pm grant nsign.core android.permission.CHANGE_CONFIGURATION"});
            } catch (Exception e) {
                Logger.e(this, actionID, "Error giving permissions to set local " + locale, e);
                return;
            }

            if (!setLocale(locale_v[0], locale_v[1])) {
                Logger.w(this, actionID, "Reflexion method with permissions not work, try with setprop.");
                try {
                    // This last resort writes the language and country properties and then
                    // restarts the system services, so the new values are picked up on start.
                    execute(new String[] {Constants.SU_PATH + "@@-c@@setprop persist.sys.language " + locale_v[0] + "; setprop persist.sys.country " + locale_v[1] + "; stop; sleep 5; start"});
                } catch (Exception e) {
                    Logger.e(this, actionID, "Error assign locale " + locale, e);
                    return;
                }
            }
        }
        Logger.i(this, actionID, "Locale updated to " + locale);
    }


    /**
     * Returns true only if every reflective step succeeds. Any missing class, method or field, a
     * null result, or an ill-formed language or country makes it return false instead of throwing.
     */
    private boolean setLocale(String language, String country) {
        try {
            // The activity manager is reached through its hidden default instance by reflection,
            // because the configuration update is not part of the public API.
            Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
            Method m = amnClass.getMethod("getDefault");
            Object amn = m.invoke(amnClass);
            if (amn == null)
                return false;
            // The current configuration is fetched and changed in place, so every setting other
            // than the locale is kept when it is applied again.
            m = amn.getClass().getMethod("getConfiguration");
            Object config = m.invoke(amn);
            if (config == null)
                return false;
            // Edit at runtime
            Locale.Builder builder = new Locale.Builder();
            builder.setLanguage(language);
            builder.setRegion(country);
            Locale myLocale = builder.build();

            // Both the locale field and the userSetLocale flag are set, so the change is marked as
            // the user's choice.
            Field configField = config.getClass().getDeclaredField("locale");
            configField.set(config, myLocale);

            configField = config.getClass().getDeclaredField("userSetLocale");
            configField.setBoolean(config, true);

            // Apply configuration
            m = amn.getClass().getMethod("updateConfiguration", Configuration.class);
            // Applying the updated configuration is what makes the new locale take effect. Without
            // this call, only the local copy would change.
            m.invoke(amn, config);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    //endregion

    //region Set rotation
    public String setRotation(String paramValue) {
        // The text form is a list of key:value pairs separated by semicolons, for example
        // auto:true;angle:90.
        if (paramValue == null || paramValue.length() == 0) {
            return "ERROR_EMPTY_VALUE";
        }
        // The whole text is lowercased first, so keys and values are matched without regard to
        // case.
        paramValue = paramValue.toLowerCase();
        Boolean autoRotation = null;
        Integer angleRotation = null;
        // Empty parts and unknown keys are skipped. If a key appears more than once, the last
        // value wins.
        String[] parts = paramValue.split(";");
        for (String aPart : parts) {
            if (aPart != null && aPart.length() > 0) {
                String[] key_value = aPart.split(":");
                if (key_value.length > 0) {
                    switch (key_value[0]) {
                        case "auto":
                            // String.matches needs the whole value to match, so only true, yes, 1
                            // or on turn auto-rotation on. Any other value turns it off, and a key
                            // with no value leaves it unset.
                            autoRotation = key_value.length > 1 ?
                                    key_value[1].matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$") : null;
                            break;
                        case "angle":
                            // A key with no value leaves the angle unset. A value that is not a
                            // number throws NumberFormatException out of this method.
                            angleRotation = key_value.length > 1 ? Integer.parseInt(key_value[1]) : null;
                            break;
                    }
                }
            }
        }
        // Returns a comma-separated list of result codes from the typed overload.
        return setRotation(autoRotation, angleRotation);
    }

    public String setRotation(Boolean autoRotation, Integer angleRotation) {
        // A null argument leaves that part of the rotation unchanged. An empty result string means
        // nothing was requested or the auto setting already had the wanted value.
        Context context = AndroidController.getContext();
        if (context == null) {
            return "ERROR_NO_CONTEXT";
        }
        String result = "";
        Utilities utilities = new Utilities();
        if (autoRotation != null) {
            try {
                // The accelerometer rotation setting stores 1 for on and 0 for off. It is written
                // only when it differs from the current value.
                int valueToAssign = autoRotation ? 1 : 0;
                if (utilities.getAutoOrientationDisplay() != valueToAssign) {
                    // A successful write is not taken as proof. The method waits two seconds and
                    // then reads the setting back, and reports OK only if the new value stuck.
                    if (android.provider.Settings.System.putInt(context.getContentResolver(),
                            android.provider.Settings.System.ACCELEROMETER_ROTATION, valueToAssign)) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int autoOrientation = utilities.getAutoOrientationDisplay();
                        if (autoOrientation == valueToAssign) {
                            result = "OK_ROTATION_AUTO";
                            Logger.i(this, "setRotation", "Applied Setting ACCELEROMETER_ROTATION to " + valueToAssign);
                        } else {
                            Logger.w(this, "setRotation", "Can not apply Setting ACCELEROMETER_ROTATION to " + valueToAssign +", maintain " + autoOrientation);
                            result = "ERROR_ROTATION_AUTO";
                        }
                    } else {
                        result = "ERROR_ROTATION_AUTO_SET";
                        Logger.w(this, "setRotation", "Error return from write setting ACCELEROMETER_ROTATION function.");
                    }
                } else {
                    Logger.i(this, "setRotation", "Auto rotation value '" + autoRotation + "' previously assigned");
                }
            } catch (Exception e) {
                Logger.w(this, "setRotation", "Error applying Setting ACCELEROMETER_ROTATION to " + autoRotation, e);
                result = "ERROR_ROTATION_AUTO_EXCEPTION";
            }
        }
        if (angleRotation != null) {
            try {
                // Degree values 90, 180 and 270 are turned into the Surface rotation constants 1,
                // 2 and 3. A value from 0 to 3 is taken as already being a constant, and 0 degrees
                // is the same as ROTATION_0.
                switch (angleRotation){
                    case 90:
                        angleRotation = Surface.ROTATION_90;
                        break;
                    case 180:
                        angleRotation = Surface.ROTATION_180;
                        break;
                    case 270:
                        angleRotation = Surface.ROTATION_270;
                        break;
                    // Values that are already Surface constants fall through unchanged.
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        break;
                    // Any other angle adds ERROR_ROTATION_ANGLE and returns at once, keeping any
                    // code already produced by the auto step.
                    default:
                        Logger.e(this, "setRotation", "Angle value " + angleRotation +" for Screen Rotation is not allowed.");
                        result +=  (result.length() > 0 ? "," : "") + "ERROR_ROTATION_ANGLE";
                        return result;
                }
                // The requested rotation is compared with the current display rotation, and
                // nothing is written when they already match.
                int orientation = utilities.getOrientationDisplay();
                if (angleRotation != orientation) {
                    /*
                     * USER_ROTATION is relative to the current setting, so shift it by the difference
                     * between the current display orientation and the wanted one.
                     */
                    int actualAngle = Integer.parseInt(utilities.getSetting(android.provider.Settings.System.USER_ROTATION, "0"));
                    // For example, with USER_ROTATION at 0, the display at 2 and the wanted value
                    // 1, the result is (0 - 2 + 1) % 4 = -1. Java's remainder keeps the sign, so
                    // the loop below adds 4 and gives 3.
                    int valueToAssign = (actualAngle - orientation + angleRotation) % 4;
                    // The loop lifts a negative remainder into the range 0 to 3.
                    while (valueToAssign < 0) {
                        valueToAssign+= 4;
                    }
                    if (android.provider.Settings.System.putInt(context.getContentResolver(),
                            android.provider.Settings.System.USER_ROTATION, valueToAssign)) {
                        try {
                            Thread.sleep(2000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Success is judged by the display rotation after the two-second wait, not
                        // by the value that was written.
                        int newOrientation = utilities.getOrientationDisplay();
                        if (newOrientation == angleRotation) {
                            result +=  (result.length() > 0 ? "," : "") + "OK_ROTATION_ANGLE";
                            Logger.i(this, "setRotation", "Applied Setting USER_ROTATION to " + valueToAssign + " (angle:" + angleRotation + ")");
                        } else {
                            result +=  (result.length() > 0 ? "," : "") + "ERROR_ROTATION_ANGLE";
                            Logger.w(this, "setRotation", "Can not apply Setting USER_ROTATION to " + valueToAssign + " (angle:" + angleRotation + "), maintain " + actualAngle + " (" + newOrientation + ")");
                        }
                    } else {
                        result +=  (result.length() > 0 ? "," : "") + "ERROR_ROTATION_ANGLE_SET";
                        Logger.w(this, "setRotation", "Error return from write setting USER_ROTATION function.");
                    }
                } else {
                    Logger.i(this, "setRotation", "Angle value " + angleRotation + " previously assigned");
                    // An angle that already matches still adds a code, so the caller can tell that
                    // it was checked.
                    result +=  (result.length() > 0 ? "," : "") + "OK_ROTATION_ANGLE_PREVIOUS";
                }
            } catch (Exception e) {
                Logger.w(this, "setRotation", "Error applying Setting USER_ROTATION for angle " + angleRotation, e);
                result +=  (result.length() > 0 ? "," : "") + "ERROR_ROTATION_ANGLE_EXCEPTION";
            }
        }
        return result;
    }
    //endregion

    //region Process & availability
    public boolean isProcessRunning (String packageName) {
        return isProcessRunning(packageName, null);
    }
    public boolean isProcessRunning (String packageName, Context contextToUse) {
        /*
            Search the application in the running processes:
            * Check first the running app processes of the activity manager.
            * Check using linux command if process exists using 'ps' command.
         */
        try {
            // A null context falls back to the application context. If neither exists, only the
            // shell check below is used.
            Context context = contextToUse;
            if (context == null) {
                context = AndroidController.getContext();
            }
            if (context != null) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> services = null;
                if (activityManager != null) {
                    services = activityManager.getRunningAppProcesses();
                }
                if (services != null) {
                    for (ActivityManager.RunningAppProcessInfo aProcess : services) {
                        // A matching process name counts as running unless its importance is
                        // IMPORTANCE_GONE.
                        if (aProcess.processName.equals(packageName)
                                && aProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this, "isProcessRunning", "Error checking activity on top", e);
        }
        /*
         Not found using above method, try work with Linux with ps command
         */
        if (packageName == null || !Pattern.compile("^[A-Za-z0-9_.:]+$").matcher(packageName).matches()) {
            // The name must contain only letters, digits, underscores, dots and colons before it
            // is put into a shell command line. A null or other name returns false without running
            // anything.
            Logger.w(this, "isProcessRunning", "Process name [" + packageName + "] has wrong format.");
            return false;
        }
        try {
            List<String> commands = new ArrayList<>();
            // Two forms of the ps query are passed together, and their combined output is read
            // from the exit message.
            commands.add("ps " + packageName);
            commands.add("ps | grep " + packageName + "$");
            String[] commands_v = new String[commands.size()];
            commands_v = commands.toArray(commands_v);
            execute(commands_v);
            // Empty output counts as not running. Otherwise a row counts as a match only if it
            // ends with the name, so a longer name that merely contains it at the start is not
            // matched.
            if (getExitMessage() != null && getExitMessage().length() > 0) {
                /*
                 * Only a ps row ending with the package name means the process is running
                 */
                String[] rows = getExitMessage().split("\n");
                for (String row : rows) {
                    // For example, a row ending in com.x.app matches a query for com.x.app, while
                    // a row ending in com.x.app:remote does not.
                    if (row.endsWith(packageName)) {
                        Logger.i(this, "isProcessRunning", "Process [" + packageName + "]  FOUND.");
                        return true;
                    }
                }
            } else {
                Logger.i(this, "isProcessRunning", "Process [" + packageName + "]  not found.");
                return false;
            }
        } catch (Exception e) {
            Logger.e(this, "isProcessRunning", "Error searching for process", e);
        }
        Logger.i(this, "isProcessRunning", "Process [" + packageName + "]  not found.");
        return false;
    }

    public boolean amIForeground(Context contextRequest) {
        try {
            // A null context falls back to the application context, and with neither the result is
            // false.
            Context context = contextRequest;
            if (context == null) {
                context = AndroidController.getContext();
            }
            if (context == null) {
                Logger.w(this, "amIForeground", "No context available.");
                return false;
            }
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> services = null;
            if (activityManager != null) {
                services = activityManager.getRunningAppProcesses();
            }
            if (services != null) {
                for (ActivityManager.RunningAppProcessInfo aProcess : services) {
                    // Only this app's own package, taken from Constants.PACKAGE_NAME, is checked,
                    // and only IMPORTANCE_FOREGROUND counts. Visible or service-level importance
                    // returns false.
                    if (aProcess.processName.equals(Constants.PACKAGE_NAME) && aProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.e(this, "amIForeground", "Error checking activity on top", e);
        }
        return false;
    }
    //endregion

    //region Open App
    public boolean openApp(Context contextRequest, String[] packagesToFind, List<Map<String, Object>> extrasToBundle) {
        // A null or empty package list returns false without needing a context.
        if (packagesToFind == null || packagesToFind.length == 0) {
            Logger.w(this, "openApp", "No app list informed.");
            return false;
        }
        Context context = contextRequest;
        if (context == null) {
            context = AndroidController.getContext();
        }
        if (context == null) {
            Logger.e(this, "openApp", "No context available");
            return false;
        }
        // Installed packages are matched against the requested names. The order of the collected
        // list therefore follows the installed-package list, not the request order.
        PackageManager pckManager = context.getPackageManager();
        List<PackageInfo> packageInfos = pckManager.getInstalledPackages(0);
        OpenAppListener listener = new OpenAppListener(context);
        for (PackageInfo packageInfo : packageInfos) {
            for (int i=0; i < packagesToFind.length; i++) {
                String aPackage = packagesToFind[i];
                if (packageInfo.packageName.equals(aPackage)) {
                    // Extras are matched by position. The extras at index i go with the package
                    // name at index i, and a package beyond the end of the extras list gets none.
                    listener.add(packageInfo, extrasToBundle != null && extrasToBundle.size() > i ? extrasToBundle.get(i) : null);
                    break;
                }
            }
        }
        // With no installed match, each name is tried in order through its launch intent. The
        // first launch that succeeds schedules the preventive alarm and returns true, and any
        // failure moves on to the next name.
        if (listener.dataList.size() == 0) {
            for (String packageName : packagesToFind) {
                try {
                    Intent newIntent = pckManager.getLaunchIntentForPackage(packageName);
                    context.startActivity(newIntent);
                    // Schedule the preventive alarm for the launched app
                    new CheckRunningReceiver().launchPreventAlarm(context, Config.getInstance().getCore().getTimePreventiveAlarmWhenLaunchAppControlled());
                    return true;
                } catch (Exception e) {
                    Logger.w(this, "openApp", "Can't launch for package "+ packageName, e);
                }
            }
            // If every launch failed, all requested names are joined with commas into a short
            // toast, and false is returned.
            StringBuilder packageNames = new StringBuilder();
            for (String aPackage : packagesToFind) {
                if (packageNames.length() > 0) {
                    packageNames.append(", ");
                }
                packageNames.append(aPackage);
            }
            Toast.makeText(context, "No app ("+ packageNames + ") search found", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A single match is launched directly, with no chooser dialog.
        if (listener.dataList.size() == 1) {
            listener.launchApp(0);
            return true;
        }
        // With several matches, a single-choice list shows each app's label and icon, and the
        // listener launches whichever entry is tapped.
        ArrayAdapter <OpenAppData> arrayAdapter = new ArrayAdapter<OpenAppData>(
                context, android.R.layout.select_dialog_singlechoice, listener.dataList){
            @SuppressLint("InflateParams")
            @Override
            public View getView (final int position, final View convertView, final ViewGroup parent){
                OpenAppData item = getItem(position);

                View view = convertView;
                //padre o convetview para reutilizar lo creado ...
                if (view == null){
                    view = LayoutInflater.from (getContext ())
                            .inflate (android.R.layout.select_dialog_singlechoice, null);
                }
                // The tag records which item a reused row already shows, so the label and icon are
                // loaded again only when the row is given a different item.
                if (view.getTag() == null || !view.getTag().equals(item)) {
                    view.setTag(item);
                    if (item != null) {
                        CheckedTextView textView = view.findViewById(android.R.id.text1);
                        textView.setText(getContext().getPackageManager().getApplicationLabel(item.packageInfo.applicationInfo));
                        textView.setCompoundDrawablesWithIntrinsicBounds(getContext().getPackageManager().getApplicationIcon(item.packageInfo.applicationInfo), null, null, null);
                    }
                }
                return view;
            }
        };
        // The dialog can be cancelled or dismissed with the cancel button, and in that case
        // nothing is launched. The method returns true as soon as the dialog is shown, before any
        // choice is made.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(arrayAdapter, listener).setCancelable(true).setNegativeButton(R.string.theme_button_cancel,
                (dialog, which) -> dialog.dismiss()).show();
        return true;
    }

    /**
     * Collects the matched apps, which the adapter shares through dataList, and launches one by
     * index when an entry is tapped or when there is only one match.
     */
    private static class OpenAppListener implements DialogInterface.OnClickListener {
        private final Context context;
        private final ArrayList<OpenAppData> dataList;
        OpenAppListener (Context context) {
            this.context = context;
            this.dataList = new ArrayList<>();
        }
        /**
         * Pairs each package with its own extras, which may be null.
         */
        private void add (PackageInfo packageInfo, Map<String, Object> extras) {
            dataList.add (new OpenAppData (packageInfo, extras));
        }
        @Override
        public void onClick(DialogInterface dialog, int index) {
            // The dialog is closed before launching, and the tapped index is used directly as the
            // position in dataList.
            dialog.dismiss();
            launchApp(index);
        }
        /**
         * Errors while launching are logged and not rethrown, so a tap on a failing entry only
         * closes the dialog.
         */
        private void launchApp (int index) {
            try {
                PackageInfo packageInfo = dataList.get(index).packageInfo;
                Map<String, Object> extras = dataList.get (index).extras;
                Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
                // A package with no launch intent, or whose intent has no component, is logged at
                // debug level and not started.
                if (newIntent != null && newIntent.getComponent() != null) {
                    // The flags start the app in a new, cleared task, so an existing instance is
                    // restarted from its launch activity. INCLUDE_STOPPED_PACKAGES also allows
                    // apps that are in the stopped state.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    StringBuilder builder = new StringBuilder();
                    // Each extra is put into the intent with its own type, and the builder
                    // collects key=(Type) value text so the log shows exactly what was sent.
                    if (extras != null && extras.size() > 0) {
                        for (Map.Entry<String, Object> aExtra : extras.entrySet()) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            builder.append(aExtra.getKey());
                            builder.append("=(");
                            builder.append(aExtra.getValue().getClass().getSimpleName());
                            builder.append(") ");
                            if (aExtra.getValue() instanceof String)  {
                                newIntent.putExtra(aExtra.getKey(), (String) aExtra.getValue());
                                builder.append(aExtra.getValue());
                            } else if (aExtra.getValue() instanceof Integer)  {
                                newIntent.putExtra(aExtra.getKey(), ((Integer) aExtra.getValue()).intValue());
                                builder.append(((Integer) aExtra.getValue()).intValue());
                            } else if (aExtra.getValue() instanceof Long)  {
                                newIntent.putExtra(aExtra.getKey(), ((Long) aExtra.getValue()).longValue());
                                builder.append(((Long) aExtra.getValue()).longValue());
                            } else if (aExtra.getValue() instanceof Boolean)  {
                                newIntent.putExtra(aExtra.getKey(), ((Boolean) aExtra.getValue()).booleanValue());
                                builder.append(((Boolean) aExtra.getValue()).booleanValue());
                            } else if (aExtra.getValue() instanceof Float)  {
                                newIntent.putExtra(aExtra.getKey(), ((Float) aExtra.getValue()).floatValue());
                                builder.append(((Float) aExtra.getValue()).floatValue());
                            } else if (aExtra.getValue() instanceof Double)  {
                                newIntent.putExtra(aExtra.getKey(), ((Double) aExtra.getValue()).doubleValue());
                                builder.append(((Double) aExtra.getValue()).doubleValue());
                            } else {
                                // A value of any type not handled above is sent as its Gson JSON
                                // string. For example, a list of two numbers arrives as the string
                                // [1,2].
                                String strAsJSON = new Gson().toJson(aExtra.getValue());
                                newIntent.putExtra(aExtra.getKey(), strAsJSON);
                                builder.append(strAsJSON);
                            }
                        }
                    }
                    // The preventive alarm is scheduled only after startActivity returns without
                    // an exception, using the delay from the core configuration.
                    context.startActivity(newIntent);
                    Logger.i(this, "launchApp", "Launched app '" + packageInfo.packageName + "'" + (builder.length() > 0 ? " with extras >> " + builder : "") + ".");
                    // Schedule the preventive alarm for the launched app
                    new CheckRunningReceiver().launchPreventAlarm(context, Config.getInstance().getCore().getTimePreventiveAlarmWhenLaunchAppControlled());
                } else {
                    /*
                     No launchable component, the package may not be installed
                     */
                    Logger.d(this, "launchApp", "No package for app '" + packageInfo.packageName + "', maybe it isn't installed.");
                }
            } catch (Exception e) {
                Logger.e(this, "onClick", "Error opening app", e);
            }
        }
    }
    /**
     * Holds one chooser entry. Because equals is not overridden, the row tag check in the adapter
     * compares entries by identity.
     */
    private static class OpenAppData {
        private final PackageInfo packageInfo;
        private final Map<String, Object> extras;

        OpenAppData (PackageInfo packageInfo, Map<String, Object> extras) {
            this.packageInfo = packageInfo;
            this.extras = extras;
        }
    }
    //endregion
}
