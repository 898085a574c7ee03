/*
 * Passes USB attach and detach broadcasts to USBController, and shows a toast for each in debug
 * mode. Broadcasts with no action or no device are ignored.
 */
package es.garriren.netip.service_tasks.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import es.garriren.netip.controllers.USBController;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

public class UsbReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            Logger.w(this, "onReceive", "No action received.");
            return;
        }

        final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        // The device text is wrapped in separator lines so the device dump stands apart in the
        // log.
        final String device = usbDevice == null
                ? "No device received."
                : "\n==================\n" + usbDevice +
                "\n==================";

        // Without a UsbDevice there is nothing to pass to USBController, so the broadcast is
        // dropped with no log line.
        if(usbDevice == null){
            return;
        }

        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                Logger.i(this, "onReceive", "Detected USB device ATTACHED. " + device);
                // The context is passed on attach, but only the device on detach.
                USBController.getInstance().attach(context, usbDevice);
                if(Settings.getInstance().isModeDebug()){
                    Toast.makeText(context, "ATTACH: " + usbDevice, Toast.LENGTH_SHORT).show();
                }
                break;
            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                Logger.i(this, "onReceive", "Detected USB device DETACHED. " + device);
                USBController.getInstance().detach(usbDevice);
                if(Settings.getInstance().isModeDebug()){
                    Toast.makeText(context, "DETACHED: " + usbDevice, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                Logger.d(this, "onReceive", "No action available.");
        }
    }
}
