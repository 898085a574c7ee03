package es.garriren.netip.service_tasks.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import es.garriren.netip.utils.Logger;

/**
 * The device admin component MyDevicePolicyManager names (lock task packages, force lock).
 */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.i(this, "onEnabled", "Device admin enabled.");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Logger.w(this, "onDisabled", "Device admin disabled.");
    }
}
