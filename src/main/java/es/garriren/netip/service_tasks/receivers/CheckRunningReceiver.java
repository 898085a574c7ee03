/*
 * Runs on each preventive alarm broadcast: it checks whether the app is running and in front,
 * relaunches it and reports a restart if not, then schedules the next alarm. The two steps sit in
 * separate try blocks, so the next alarm is still set even if the check fails.
 */
package es.garriren.netip.service_tasks.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.garriren.netip.entities.Config;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;

import java.util.Date;

/**
 * Checking if the main application is running.
 */
public class CheckRunningReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // Checking Running.
            this.execute(context);
        }catch(Exception e){
            Logger.e(this, "onReceive", "Error executing process for check main app.", e);
        }
        try{
            // Refresh next preventive alarm.
            this.launchPreventAlarm(context);
        }catch(Exception e){
            Logger.e(this, "onReceive", "Error updating cron for check main app running!!.", e);
        }
    }

    private void execute(Context context){
        // This returns true only when a relaunch was attempted; setSendLogCat also uploads a
        // logcat dump in that case.
        final boolean makeReport = new WakeUpMyApp(context).setSendLogCat().setCheckIsRunning().execute();
        if(!makeReport) return;

        Reports.getInstance()
                .makeReport()
                .setEventAction(Reports.REPORT_ACTIONS.RESTART_APP)
                .setEventCategory(Reports.REPORT_CATEGORIES.SYSTEM)
                .send();
    }

    public void launchPreventAlarm(Context context){
        this.launchPreventAlarm(context, null);
    }

    /**
     * Request code 0 together with FLAG_UPDATE_CURRENT means each call targets the same
     * PendingIntent, so the new alarm replaces the one pending.
     */
    public void launchPreventAlarm(Context context, Long delay){
        final PendingIntent preventiveAlarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, CheckRunningReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarmManager == null){
            Logger.e(this, "launchPreventAlarm", "Error getting Alarm Service to set PREVENTIVE alarm.");
            return;
        }

        final long timePreventiveAlarm = Config.getInstance().getCore().getTimePreventiveAlarm();
        // A null or zero delay falls back to the configured interval; if both are 0, no alarm is
        // set and the preventive chain stops.
        final long timeToSet = (delay != null && delay != 0) ? delay : timePreventiveAlarm;

        if(timeToSet == 0){
            Logger.w(this, "launchPreventAlarm", "No next delay obtained (delay received:" + delay + ")(delay configured:" + timePreventiveAlarm + ")");
            return;
        }

        // For example, a delay of 60000 sets the alarm one minute from now; RTC_WAKEUP wakes the
        // device to deliver it.
        final long nextTime = System.currentTimeMillis() + timeToSet;

        alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, preventiveAlarmIntent);
        Logger.m(this, "launchPreventAlarm", "Update PREVENTIVE alarm [" + Constants.SIMPLE_DATE_FORMAT.format(new Date(nextTime)) + "].");
    }
}
