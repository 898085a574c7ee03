package es.garriren.netip.managers;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityPermissions;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.receivers.MyDeviceAdminReceiver;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceOwnerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void kiosk(String on) {
        new ServerActions().executeAction(new DataConnection().setSource("platform").setAction("set").setData("").setExtra("kiosk_mode", on),
                ServerActions.ACTION_FROM.RABBIT_MQ);
    }

    @Test
    public void kioskModeLocksTheScreenAsDeviceOwner() throws Exception {
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, MyDeviceAdminReceiver.class);
        shadowOf(dpm).setDeviceOwner(admin);
        MyDevicePolicyManager.init(app);
        // A fresh process: the whitelist is made the first time the start screen runs.
        Field instance = KioskModeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        KioskModeManager.initialize();
        assertArrayEquals(new String[]{app.getPackageName(), "com.android.settings", "com.android.tv.settings"}, dpm.getLockTaskPackages(admin));

        PlayerHost host = new PlayerHost();
        Activity screen = host.launch(new Intent(app, ActivityPermissions.class));
        kiosk("true");
        assertTrue(host.runUntil(2000, () -> shadowOf(screen).isLockTask()));
        kiosk("false");
        assertTrue(host.runUntil(2000, () -> !shadowOf(screen).isLockTask()));
    }

    @Test
    public void sleepNeedsTheInputCommand() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, MyDeviceAdminReceiver.class));
        MyDevicePolicyManager.init(app);
        Config.reload("{\"core\":{\"allow_sleep_manager\":true}}");
        // Probes "input keyevent 224"; this machine has no such command (empty PATH), so the player
        // refuses to sleep: powering the display off leaves the screen unlocked.
        SleepModeManager.initialize();
        DisplayController.getInstance().updateConfig(null);
        DisplayController.EXECUTE("POWER_OFF", null);
        assertFalse(app.getSystemService(KeyguardManager.class).isDeviceLocked());
    }
}
