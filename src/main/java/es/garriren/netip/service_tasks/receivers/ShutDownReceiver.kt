/*
 * Logs a shutdown message and then closes the log output file whenever a broadcast arrives;
 * context and intent are never read.
 */
package es.garriren.netip.service_tasks.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import es.garriren.netip.utils.Logger

class ShutDownReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Logger.m(this, "onReceive", "Received device shutdown, closing log file")
        Logger.closeOutputLogFile()
    }
}
