/*
 * On boot, asks WakeUpMyApp to start the app unless it is already running and in front, and does
 * nothing on devices flagged by Constants.IS_IIYAMA_DEVICE.
 */
package es.garriren.netip.service_tasks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;

public class ReceiverBootComplete extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(Constants.IS_IIYAMA_DEVICE){
            Logger.i(this, "onReceive","--- BOOT COMPLETE RECEIVED --- IIYAMA DEVICE DETECTED, DO NOTHING.");
            return;
        }

        // setCheckIsRunning also requires the app process to exist, not just to be in front;
        // doAction is true when a launch was attempted.
        final boolean doAction = new WakeUpMyApp(context)
                .setCheckIsRunning()
                .execute();

        Logger.i(this, "onReceive","--- BOOT COMPLETE RECEIVED --- " + (doAction ? "START !!!" : "JUST RUNNING"));
    }
}
