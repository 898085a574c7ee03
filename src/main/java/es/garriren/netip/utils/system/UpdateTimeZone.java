/*
 * Applies a requested auto-time flag and time zone to the device, returning null on success or a
 * bracketed status string naming what failed. execute first checks the zone ID, then brings
 * AUTO_TIME in line with the request. It writes AUTO_TIME through the device policy manager when
 * the app is device owner on Lollipop or later, and otherwise writes the global setting directly.
 * It then sets the zone through the policy manager on Android P and later as device owner, and
 * otherwise through AlarmManager in setTimeZoneOldMethod, which also serves as the fallback when
 * the policy call throws. A null autoTime, or a null or empty timezone, skips that step.
 */
package es.garriren.netip.utils.system;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.utils.Logger;

import java.util.TimeZone;

public class UpdateTimeZone {

    /**
     * Obtained once per instance, and checked for null before each use in execute.
     */
    private final MyDevicePolicyManager policyManager = MyDevicePolicyManager.getInstance();
    private final Boolean autoTime;
    private final String timezone;


    public UpdateTimeZone(Boolean autoTime, String timezone) {

        this.autoTime = autoTime;
        this.timezone = timezone;

    }


    @SuppressWarnings("deprecation")
    public String execute(Context context) {

        String actualTimezone = TimeZone.getDefault().getID(); // ie. 'Europe/Madrid'

        // Stays null when no zone was requested; both the auto-time fallbacks and the final zone
        // block rely on that.
        TimeZone setTimeZone = null;
        // TimeZone.getTimeZone returns GMT for an unknown ID, so such an ID is rejected here.
        if (this.timezone != null && this.timezone.length() > 0) setTimeZone = TimeZone.getTimeZone(this.timezone);
        // Example: for "Europe/Nowhere", getTimeZone yields GMT, whose ID differs from the input,
        // so this returns "[TIMEZONE][Europe/Nowhere][UNKNOWN]" before auto time is touched.
        if (setTimeZone != null && "GMT".equals(setTimeZone.getID()) && !"GMT".equals(this.timezone)) return "[TIMEZONE][" + this.timezone + "][UNKNOWN]";
        // Decides whether a failed AUTO_TIME write still goes on to the zone step instead of
        // returning its error.
        boolean changeTimeZone = setTimeZone != null && !setTimeZone.getID().equals(actualTimezone);

        if (this.autoTime != null) {

            Boolean actualAutoTime = null;
            try {

                // getInt throws for a missing or non-numeric setting, so actualAutoTime stays null
                // only if reading it throws.
                actualAutoTime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) != 0;

            } catch (Exception ex) {

                Logger.e(this, "execute", "Error parsing info from Settings AUTO_TIME", ex);

            }

            // Stays true unless the current value already matches or the policy-manager write
            // succeeds; a null actualAutoTime never equals the requested Boolean, so a write is
            // attempted.
            boolean error = true;
            if (this.autoTime.equals(actualAutoTime)) {

                error = false;
                Logger.i(this, "execute", "Change Auto Time is not necessary.");

            } else {

                Logger.i(this, "execute", "Auto Time [actual:" + actualAutoTime + "] [set:" + this.autoTime + "]");

                // setGlobalSetting on DevicePolicyManager needs API 21 and device-owner status, so
                // any other case goes straight to the direct write below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.policyManager != null && this.policyManager.isDeviceOwnerApp()) {

                    try {

                        Logger.i(this, "execute", "Proceed to set auto time to " + this.autoTime + " with DPM.");
                        this.policyManager.getDPM().setGlobalSetting(this.policyManager.getAdminComponentName(), Settings.Global.AUTO_TIME, this.autoTime ? "1" : "0");

                        error = false;

                    } catch (Exception ex) {

                        Logger.e(this, "execute", "Error setting auto time to " + this.autoTime, ex);

                    }

                }

                if (error) {

                    Logger.w(this, "execute", "No DPM is activated or it goes wrong." +
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? " Requires LOLLIPOP." : ""));
                    try {

                        // putString returns false when the value is not stored; that is reported
                        // only when no zone change is pending, otherwise execution continues and
                        // the result reflects only the zone step.
                        if (!Settings.Global.putString(
                                context.getContentResolver(),
                                Settings.Global.AUTO_TIME,
                                this.autoTime ? "1" : "0") && !changeTimeZone) {

                            return "[AUTO_TIME][" + this.autoTime + "][DMP_NO_ACTIVATED][NO_SET]"; // If NOT set successfully

                        } // Else set successfully, continue with TimeZone

                    } catch (Exception ex) {

                        Logger.e(this, "execute", "Exception setting AUTO_TIME.", ex);

                        if (!changeTimeZone) {

                            return "[AUTO_TIME][" + this.autoTime + "][DPM_NO_ACTIVATED][EXCEPTION][" + ex + "]"; // If exception, cannot try TimeZone then

                        } // Else try to set TimeZone

                    }

                }

            }

        }

        // Reached when autoTime is null, already matched, was written, or its failure was passed
        // over because a zone change is pending.
        if (setTimeZone != null) {

            if (setTimeZone.getID().equals(actualTimezone)) {

                Logger.i(this, "execute", "Timezone changes is not necessary."); // Success
                return null;

            } else {

                Logger.i(this, "execute", "Locale [actual:" + actualTimezone + "] [set:" + this.timezone + "]");

            }

            // Below Android P the AlarmManager route is used whether or not the app is device
            // owner.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                Logger.w(this, "execute", "[REQUIRE_OREO], try old method with alarm manager.");
                return this.setTimeZoneOldMethod(context);

            } else {

                if (this.policyManager == null || !this.policyManager.isDeviceOwnerApp()) {

                    Logger.w(this, "execute", "[DPM_NO_ACTIVATED][try old method]");
                    return this.setTimeZoneOldMethod(context);

                } else {

                    try {

                        Logger.i(this, "execute", "Proceed to set timezone " + this.timezone);
                        // A false return is reported as is, while an exception falls back to the
                        // AlarmManager route.
                        if (!this.policyManager.getDPM().setTimeZone(this.policyManager.getAdminComponentName(), this.timezone)) {
                            return "[TIMEZONE][" + this.timezone + "][DPM][NO_SET]";
                        }
                        return null;

                    } catch (Exception ex) {

                        Logger.e(this, "execute", "[TIMEZONE][" + this.timezone + "]", ex);

                        return this.setTimeZoneOldMethod(context);

                    }

                }

            }

        }

        return null;

    }


    /*
     * Set timezone
     * - Try using AlarmManager instead DevicePolicyManager
     * @return String : response
     */
    private String setTimeZoneOldMethod(Context context) {

        // A null caller context is replaced by the controller's shared context.
        if (context == null) context = AndroidController.getContext();
        if (context == null) return "[NO_CONTEXT_AVAILABLE]";

        String actualT = TimeZone.getDefault().getID();
        // Only reached after execute accepted timezone as a known ID, so tz is the requested zone.
        TimeZone tz = TimeZone.getTimeZone(this.timezone);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {

            try {

                // Any exception here, such as a SecurityException when the app lacks permission to
                // change the zone, becomes an error string that carries both zone IDs in the log.
                alarm.setTimeZone(tz.getID());
                return null;

            } catch (Exception ex) {

                Logger.e(this, "tryOldMethod", "Error setting time zone, now '" + actualT +"' different to received '" + tz.getID() + "'", ex);
                return "[ERROR_AM][Timezone can not be modified][EX:" + ex + "]";

            }

        } else {

            return "[ALARM_MANAGER][UNAVAILABLE]";

        }

    }

}
