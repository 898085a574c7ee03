/*
 * Ensures the app is in front, and relaunches ActivityDisplay if not. Callers enable options
 * through chained setters before calling execute. execute polls briefly for the process, when
 * asked, and for foreground state. If the app is still not found, it can upload a logcat dump and
 * then starts the activity in a fresh task.
 */
package es.garriren.netip.service_tasks.receivers;

import android.content.Context;
import android.content.Intent;

import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.managers.UploadFileManager;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommand;
import es.garriren.netip.utils.SystemCommandActions;

import java.util.Date;

public class WakeUpMyApp{
    private final Context context;
    private boolean checkIsRunning = false;
    private boolean sendLogCat = false;

    public WakeUpMyApp(Context context){
        this.context = context;
    }

    public WakeUpMyApp setSendLogCat() {
        this.sendLogCat = true;
        return this;
    }

    public WakeUpMyApp setCheckIsRunning(){
        this.checkIsRunning = true;
        return this;
    }

    /**
     * @return true if make the launch, false other case.
     */
    public boolean execute(){

        final String packageName = this.context.getPackageName();
        final SystemCommandActions systemCommands = new SystemCommandActions();

        //noinspection BusyWait
        for (int i = 5; (this.checkIsRunning && !systemCommands.isProcessRunning(packageName, this.context)) || !systemCommands.amIForeground(this.context); i--) {
            if (i <= 0) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The same test runs once more after the loop, since the loop can also end by running out
        // of tries.
        if ((!this.checkIsRunning || systemCommands.isProcessRunning(packageName, this.context)) && systemCommands.amIForeground(this.context)) {
            // The process is running and in foreground, nothing to do.
            Logger.m(this,"execute", "I'm running, do nothing.");
            return false;
        }

        if(this.sendLogCat){
            new ThreadSendLogcat().start();
        }

        Logger.w(this, "execute", "I'm NOT FOUND running, try to launch app.");
        final Intent activity = new Intent(this.context, ActivityDisplay.class);
        // NEW_TASK is needed to start an activity from a non-activity context such as a receiver;
        // CLEAR_TASK removes any activities left in that task first.
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        try {
            this.context.startActivity(activity);
            Logger.w(this, "execute", "Launched intent for run.");
        } catch (Exception e) {
            Logger.e(this, "execute", "Error trying launch intent for restart app.", e);
        }

        return true;
    }

    /**
     * Runs on its own thread, so the launch is not held up by the logcat capture and upload.
     */
    private static class ThreadSendLogcat extends Thread{
        ThreadSendLogcat(){
            super("RESTART_SEND_LOG_CAT");
        }
        @Override
        public void run() {
            try{
                Logger.i(this, "run", "Collect data from logcat");
                // -d dumps the current log buffer and exits instead of following it, so the
                // command finishes.
                final SystemCommand sc = new SystemCommand().execute("logcat -v time -d");

                Logger.i(this, "run", "Create and fill file memory.");
                // The file name carries the time of capture, so each restart's dump is uploaded
                // under a separate name.
                final FileMemory logFollow = new FileMemory("apk.restart." + Constants.SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis())) + ".log");
                logFollow.write(sc.getExitMessage().getBytes(Constants.CHARSET));

                Logger.i(this, "run", "Call to upload file manager.");
                new UploadFileManager()
                        .addFileMemory(logFollow.getName(), logFollow)
                        .uploadAsync(null);

            }catch (Exception e) {
                Logger.e(this, "run", "Error getting logcat from system.", e);
            }
        }
    }
}
