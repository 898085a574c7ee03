package es.garriren.netip.managers;

import android.os.Build;
import android.view.KeyEvent;

import es.garriren.netip.entities.Config;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommand;

/**
 * Manage any action to put in sleep mode or wake up the device.
 */
public class SleepModeManager {
    // Flag to check if we can wake up the device or not.
    private static boolean canWakeUp = false;

    /**
     * Initialize the manager. Checks whether the device can be woken up via command.
     */
    public static void initialize() {
        // Config is checked on every call, so disabling the sleep manager takes effect without
        // re-initialising.
        if (!Config.getInstance().getCore().allowSleepManager()) {
            Logger.i(SleepModeManager.class, "initialize", "Allow sleep manager disabled.");
            return;
        }
        try {
            // API 20 (KitKat Watch) is the level that added KEYCODE_SLEEP and KEYCODE_WAKEUP.
            if (Build.VERSION.SDK_INT < 20) {
                Logger.w(SleepModeManager.class, "initialize", "Require Kit Kat Watch or above.");
                return;
            } else {
                // Probes by sending 224, which is KeyEvent.KEYCODE_WAKEUP, so the probe itself
                // wakes the device. The exit code is logged, and an exception marks the device as
                // unable to wake.
                SystemCommand command = new SystemCommand().execute("input keyevent " + 224);
                String code = String.valueOf(command.getExitValue());
                String message = command.getExitMessage();
                Logger.d(SleepModeManager.class, "initialize", "[" + code + "]" + message);
            }
        } catch (Exception e) {
            Logger.e(SleepModeManager.class, "initialize", "Initialization done. This device is not able to wake up via command", e);
            return;
        }
        Logger.i(SleepModeManager.class, "initialize", "Initialization done. This device can wake up via command");
        // sleep() and wakeUp() both do nothing until this is set.
        canWakeUp = true;
    }

    /**
     * Put device in sleep mode. We will check first if that action is allowed from configuration or not.
     * In case it is allowed, then we try to set the device to sleep mode from device management policy
     * or by keyEvent. The last one requires root to make work.
     */
    public static void sleep() {
        if (!Config.getInstance().getCore().allowSleepManager()) {
            Logger.i(SleepModeManager.class, "sleep", "Allow sleep manager disabled.");
            return;
        }
        // Check first if we can wake up device or not. If we cannot, we do nothing.
        if (!canWakeUp) {
            Logger.d(SleepModeManager.class, "sleep", "Can wake up flag FALSE !");
            return;
        }
        // Try to put device to sleep mode..
        MyDevicePolicyManager dpm = MyDevicePolicyManager.getInstance();
        // The device owner locks the screen through the policy manager. Otherwise the sleep key
        // event is sent, which needs root.
        if (dpm.isDeviceOwnerApp()) {
            // Lock device.
            Logger.i(SleepModeManager.class, "sleep", "Execute sleep from DPM");
            dpm.performDeviceLock();
        } else {
            // We try to execute command to put the device to sleep.
            if (Build.VERSION.SDK_INT >= 20) {
                executePowerKeyEvents(String.valueOf(KeyEvent.KEYCODE_SLEEP));
            } else {
                Logger.w(SleepModeManager.class, "sleep", "Require Kit Kat Watch or above.");
            }
        }
    }

    /**
     * Wake up the device taking care if we can do it or not.
     */
    public static void wakeUp() {
        if (!Config.getInstance().getCore().allowSleepManager()) {
            Logger.i(SleepModeManager.class, "wakeUp", "Allow sleep manager disabled.");
            return;
        }
        // Check first if we can wake up device or not. If we cannot, we do nothing.
        if (!canWakeUp) {
            Logger.d(SleepModeManager.class, "wakeUp", "Can wake up flag FALSE !");
            return;
        }
        if (Build.VERSION.SDK_INT >= 20) {
            Logger.i(SleepModeManager.class, "wakeUp", "Call to key events.");
            executePowerKeyEvents(String.valueOf(KeyEvent.KEYCODE_WAKEUP));
        } else {
            Logger.w(SleepModeManager.class, "wakeUp", "Require Kit Kat Watch or above.");
        }
    }

    /**
     * Method to execute command "input keyevent XXX". In order to execute it requires user with root
     * permissions.
     * @param command String containing the command to execute. Should be the key code number.
     */
    private static void executePowerKeyEvents(String command) {
        // Failures are only logged, so callers cannot tell whether the key event took effect.
        try {
            Logger.i(SleepModeManager.class, "executePowerKeyEvents", "Execute key event. Command: input keyevent " + command);
            (new SystemCommand()).execute("input keyevent " + command);
        } catch (Exception e) {
            Logger.e(SleepModeManager.class, "executePowerKeyEvents", "Cannot execute command: input key event " + command + " . User must be root", e);
        }
    }
}
