/*
 * Reports whether Bluetooth, and optionally Bluetooth LE, can be used, as one of the int codes
 * below. Checks run in a fixed order (context, Bluetooth feature, LE feature, coarse location
 * permission, default adapter), and the first failure decides the result.
 */
package es.garriren.netip.controllers;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import es.garriren.netip.utils.Logger;

public class BluetoothController {

    public static final int BLUETOOTH_OK = 0;
    public static final int BLUETOOTH_NOT_SUPPORTED = 1;
    public static final int BLUETOOTH_BLE_NOT_SUPPORTED = 2;
    public static final int BLUETOOTH_ADAPTER_NULL = 3;
    public static final int BLUETOOTH_COARSE_NOT_PERMISSION = 4;
    public static final int BLUETOOTH_WAITING_ENABLE = 5;

    public static int check(boolean ble) {
        Context context = AndroidController.getContext();
        if (context == null) {
            Logger.w(BluetoothController.class, "check", "Context is not available !");
            // A missing context returns 1, the same code as BLUETOOTH_NOT_SUPPORTED, so callers
            // can't tell the two apart.
            return 1;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
            return BLUETOOTH_NOT_SUPPORTED;
        }
        if (ble && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BLUETOOTH_BLE_NOT_SUPPORTED;
        }
        // Runtime permissions exist only from Android 6 on, so on earlier versions this check is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return BLUETOOTH_COARSE_NOT_PERMISSION;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device can declare the feature and still return no default adapter, so this is checked
        // separately.
        if (adapter == null){
            return BLUETOOTH_ADAPTER_NULL;
        }

        return BLUETOOTH_OK;
    }

}
