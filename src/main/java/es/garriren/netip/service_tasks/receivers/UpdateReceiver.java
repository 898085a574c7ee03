/*
 * Logs package broadcasts by action, and on a replace of this app reports the installed version,
 * clears the temporary APK, relaunches the app and shows a toast. The package name comes from the
 * intent data, except for MY_PACKAGE_REPLACED, which uses Constants.PACKAGE_NAME. Only the two
 * replace actions do more than log.
 */
package es.garriren.netip.service_tasks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;

import java.io.File;

/**
 * BroadcastReceiver listening to package changes (PackageManager).
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // Package broadcasts carry a "package:<name>" URI; apkName is the text after the first
        // ':'. Example: "package:es.garriren.netip" gives "es.garriren.netip".
        String data = intent.getDataString();
        Logger.i(this, "onReceive", "Intent received with action " + action + " and component " + data);
        // A null data string becomes empty, so apkName is empty and the package lookup below is
        // skipped.
        if(data == null) data = "";

        String apkName = data;
        if(data.contains(":")){
            apkName = data.substring(data.indexOf(":") + 1);
        }

        if (action == null) {
            Logger.w(this, "onReceive", "No action received");
            return;
        }

        PackageInfo packageInfo = null;
        // The lookup fails for a package no longer installed, for example on removal; packageInfo
        // then stays null and the version fallbacks apply.
        try {
            if(apkName.length() > 0){
                packageInfo = context.getPackageManager().getPackageInfo(apkName, 0);
            }
        }catch (Exception e){
            Logger.w(this, "onReceive", "Error getting Package Info.", e);
        }

        switch (action) {
            case Intent.ACTION_PACKAGE_FIRST_LAUNCH:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE FIRST LAUNCH '" + data + "' --");
                break;
            case "android.intent.action.INSTALL_FAILURE":
                Logger.i(this, "onReceive", "-- BROADCAST: received INSTALL FAILURE '" + data + "' --");
                break;
            case Intent.ACTION_PACKAGE_RESTARTED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE RESTARTED '" + data + "' --");
                break;
            case Intent.ACTION_PACKAGE_CHANGED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE CHANGED '" + data + "' --");
                break;
            case Intent.ACTION_PACKAGE_REPLACED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE REPLACED '" + data + "' --");
                // Si este evento contiene el nombre de este apk se envía el reporte
                if(apkName.equals(context.getPackageName())) {
                    afterUpdateCheckRelaunch(context, packageInfo, apkName);
                }
                break;
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                final String pkgName = Constants.PACKAGE_NAME;
                Logger.i(this, "onReceive", "-- BROADCAST: received MY PACKAGE REPLACED '" + data + "' [" + pkgName + "] --");

                try{
                    // This broadcast reaches only the app that was replaced, so the lookup uses
                    // the fixed package name rather than the one parsed from the data.
                    packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
                }catch (Exception e){
                    Logger.e(this, "onReceive", "Error getting Package Info.", e);
                }

                afterUpdateCheckRelaunch(context, packageInfo, pkgName);
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE ADDED '" + data + "' [Replacing:" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) + "] --");
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE REMOVED '" + data + "' [Replacing:" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false) + "] --");
                break;
            case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                Logger.i(this, "onReceive", "-- BROADCAST: received PACKAGE FULLY REMOVED '" + data + "' --");
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                Logger.i(this, "onReceive", "-- BROADCAST: now received BOOT COMPLETE --");
                break;
            default:
                Logger.d(this, "onReceive", "-- BROADCAST : ACTION '" + action + "' UNKNOWN --");
        }
    }

    /**
     * Builds the version text from packageInfo when present, else from Constants for this app,
     * else from placeholders, and sends an INSTALL_APK report for every call.
     */
    private void afterUpdateCheckRelaunch(Context context, PackageInfo packageInfo, String pkgName){
        final boolean thisOneWasInstalled = pkgName.equals(Constants.PACKAGE_NAME);
        final long versionCode = packageInfo != null ? NsignApplication.getVersionCodeFromPackageInfo(packageInfo) : thisOneWasInstalled ? Constants.VERSION_CODE : 0;
        String versionName = packageInfo != null ? packageInfo.versionName : thisOneWasInstalled ? Constants.VERSION_NAME : "[UNKNOWN_VERSION]";
        final String versionInfo = (versionCode != 0 ? versionCode + "@" : "") + versionName;

        // Reports
        Reports.getInstance()
                .makeReport()
                .setApkName(pkgName)
                .setApkVersion(versionInfo)
                .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                .setEventAction(Reports.REPORT_ACTIONS.INSTALL_APK)
                .send();

        if(thisOneWasInstalled){
            // Clean temporal
            final File file = new FileUtils().getFile("temp.nsign.apk");
            if(file != null && file.exists() && !file.delete()){
                Logger.w(this, "afterUpdateCheckRelaunch", "Can't delete apk temporal '"  + file.getAbsolutePath() + "'.");
            }

            // Without check flags, this launches ActivityDisplay unless the app is already in
            // front.
            new WakeUpMyApp(context).execute();

            final Toast t = Toast.makeText(context, context.getString(R.string.display_update_apk, versionName), Toast.LENGTH_LONG);
            t.show();
        }else{
            if(packageInfo != null){
                final PackageManager packageManager = context.getPackageManager();
                if (packageManager == null) {
                    Logger.w(this, "afterUpdateCheckRelaunch", "No package manager available.");
                }else{
                    try{
                        // For another package, the toast shows the application label; if the
                        // lookup fails, it shows the package name instead.
                        pkgName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    }catch(Exception e){
                        Logger.w(this, "afterUpdateCheckRelaunch", "Error getting application label", e);
                    }
                }
            }
            final Toast t = Toast.makeText(context, pkgName, Toast.LENGTH_LONG);
            t.show();
        }
    }
}
