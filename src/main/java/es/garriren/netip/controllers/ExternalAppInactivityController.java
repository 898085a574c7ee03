/*
 * Brings ActivityDisplay back to the front once the screen has gone a set time with no touches.
 * START creates a shared controller and starts ExternalAppService, passing the inactivity time and
 * a close-on-return flag as intent extras. STOP stops the service, cancels the pending alarm and
 * drops the controller. The service adds a 1x1 overlay window that watches for outside touches.
 * Each such touch, like each start command, re-arms a wake-up alarm for now plus the inactivity
 * time. When the alarm fires, ExternalAppReceiver relaunches ActivityDisplay, and adds
 * FLAG_ACTIVITY_CLEAR_TOP when the flag is set.
 */
package es.garriren.netip.controllers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.utils.Logger;

/**
 * Run this service when user open external app. Used to manage inactivity on target app and
 * reopen the activity display when inactive time.
 */
public class ExternalAppInactivityController
{
    /**
     * Shared controller; null after STOP until the next START.
     */
    private static ExternalAppInactivityController instance = null;

    /** Start manager in case of restart or first time */
    public static void START(Context context, long time, boolean closeTargetWhenReturn )
    {
        if(ExternalAppInactivityController.instance == null)
            ExternalAppInactivityController.instance = new ExternalAppInactivityController();
        // A non-positive time stops everything; any positive time restarts the service with the
        // new settings.
        ExternalAppInactivityController.instance.setInactivityTime(context, time, closeTargetWhenReturn);
    }

    /** Stop and clear instance */
    public static void STOP(Context context)
    {
        if(instance != null)
        {
            instance.stop(context);
            instance = null;
        }
    }


    private static final String KEY_FIELD_INACTIVITY_TIME = "inactivityTime";
    private static final String KEY_FIELD_CLOSE_WHEN_RETURN = "closeTargetWhenReturn";


    private ExternalAppInactivityController()
    {
    }

    private Intent globalService;
    private boolean serviceActive = false;
    /**
     * Stopping first matters because start does nothing while serviceActive is true, so a running
     * service would keep its old time and flag.
     */
    private void setInactivityTime(Context context, long time, boolean closeTargetWhenReturn)
    {
        // STOP also nulls the static instance, which is this object.
        if(time <= 0)
            ExternalAppInactivityController.STOP(context);
        else
        {
            if(serviceActive){
                this.stop(context);
            }
            this.start(context, time, closeTargetWhenReturn);
        }
    }

    private void start(Context context, long time, boolean closeTargetWhenReturn)
    {
        if(!this.serviceActive)
        {
            this.serviceActive = true;
            // The settings travel as intent extras and are read in onStartCommand.
            this.globalService = new Intent(context, ExternalAppService.class);
            this.globalService.putExtra(KEY_FIELD_CLOSE_WHEN_RETURN, closeTargetWhenReturn);
            this.globalService.putExtra(KEY_FIELD_INACTIVITY_TIME, time);
            context.startService(this.globalService);
        }
    }

    private void stop(Context context)
    {
        if(this.serviceActive)
        {
            this.serviceActive = false;
            context.stopService(this.globalService);
            this.globalService = null;
            Context appContext = context.getApplicationContext();
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            // The cancel matches the service's alarm because it uses the same component and
            // request code 0; extras play no part in PendingIntent matching.
            alarmManager.cancel(PendingIntent.getBroadcast(appContext, 0, new Intent(appContext, ExternalAppReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    /**
     * Clear timing and start again service to simulate activity.
     */
    public static class ExternalAppService extends Service  implements View.OnTouchListener
    {
        private long inactivityTime;
        private boolean closeTargetWhenReturn;
        private WindowManager mWindowManager;
        private LinearLayout touchLayout;
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            this.touchLayout = new LinearLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(1, 1);
            this.touchLayout.setLayoutParams(lp);
            this.touchLayout.setOnTouchListener(this);

            // The 1x1 view receives almost no touches itself. FLAG_WATCH_OUTSIDE_TOUCH delivers
            // ACTION_OUTSIDE for touches elsewhere, and FLAG_NOT_TOUCH_MODAL with
            // FLAG_NOT_FOCUSABLE lets touches and keys reach whatever is underneath.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    1,
                    1,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.START;
            this.mWindowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
            this.mWindowManager.addView(this.touchLayout, params);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            // A missing intent or a missing extra falls back to one minute and to closing on
            // return.
            this.inactivityTime = intent != null ? intent.getLongExtra(KEY_FIELD_INACTIVITY_TIME, 1000 * 60) : 1000 * 60; // default in one minute
            this.closeTargetWhenReturn = intent == null || intent.getBooleanExtra(KEY_FIELD_CLOSE_WHEN_RETURN, true);

            Logger.i(this, "onStartCommand", "Received " + this.inactivityTime + " millis and close on top: " + this.closeTargetWhenReturn);

            this.updateAlarm();
            // Keeps the base class return value; if the system restarts the service with a null
            // intent, the defaults above cover it.
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy()
        {
            if(this.mWindowManager != null && this.touchLayout != null)
                this.mWindowManager.removeView(this.touchLayout);
            super.onDestroy();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only touches outside the 1x1 view count as activity; returning false leaves the
            // event unconsumed.
            if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                this.updateAlarm();
            return false;
        }

        /**
         * Unset last alarm and set a new one with updated time adding inactivity time;
         * */
        private void updateAlarm()
        {
            // create alarm
            Intent alarmIntent = new Intent(this.getApplicationContext(), ExternalAppReceiver.class);
            alarmIntent.putExtra(KEY_FIELD_CLOSE_WHEN_RETURN, this.closeTargetWhenReturn);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras. Setting an alarm with an equal PendingIntent replaces the earlier one, so
            // only the latest deadline stands.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // The deadline is wall-clock now plus inactivityTime milliseconds, e.g. 60000 after a
            // touch at time t fires at t + 60 s. RTC_WAKEUP fires even while the device sleeps.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + this.inactivityTime, pendingIntent);
            Logger.d(this, "Update Alarm", "["+ this.inactivityTime +" more seconds].");
        }
    }

    public static class ExternalAppReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.i(this, "onReceive", "Come back to main activity display.");
            Intent activityDisplayIntent = new Intent(context, ActivityDisplay.class);
            // NEW_TASK is required to start an activity from a receiver context.
            activityDisplayIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            // Defaults to true when the extra is missing, the same default the service uses.
            boolean closeTargetWhenReturn = intent.getBooleanExtra(KEY_FIELD_CLOSE_WHEN_RETURN, true);
            if(closeTargetWhenReturn)
            {
                Logger.i(this, "onReceive", "-- Enable flag to clear top.");
                activityDisplayIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(activityDisplayIntent);
        }
    }
}
