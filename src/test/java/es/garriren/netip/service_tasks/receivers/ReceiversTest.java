package es.garriren.netip.service_tasks.receivers;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.utils.Constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The player's process is up but another app is in front (or it only woke for a broadcast). */
    private void inBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /** The activity the player asked Android to start, once its broadcasts are delivered. */
    private String started() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void watchdogAlarmRelaunchesThePlayerAndUploadsTheLogcat() throws Exception {
        File platform = java.nio.file.Files.createTempDirectory("platform").toFile();
        PlayerHost.provision(PlayerHost.platform(platform));
        PlayerHost.pair();
        // As the start screen arms it.
        new CheckRunningReceiver().launchPreventAlarm(app);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 30000) < 5000);
        inBackground();
        alarm.operation.send();
        // The player was not in the foreground: it is launched again and the alarm re-armed. The dump of
        // the device's log (stubs/device/logcat) reaches the platform.
        assertEquals(ActivityDisplay.class.getName(), started());
        assertTrue(alarms.getNextScheduledAlarm() != null);
        java.util.function.Supplier<String[]> uploaded = () -> new File(platform, "uploads").list((d, name) -> name.startsWith("apk.restart.") && name.endsWith(".log"));
        assertTrue(new PlayerHost().runUntil(10000, () -> uploaded.get() != null && uploaded.get().length > 0));
        assertEquals(1, uploaded.get().length);
    }

    @Test
    public void bootAndSelfUpdateRelaunchThePlayer() throws Exception {
        inBackground();
        // This build's version name marks an IIYAMA display, which starts the player by itself.
        assertTrue(Constants.IS_IIYAMA_DEVICE);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(null, started());
        Constants.IS_IIYAMA_DEVICE = false;
        try {
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            assertEquals(ActivityDisplay.class.getName(), started());
        } finally {
            Constants.IS_IIYAMA_DEVICE = true;
        }

        File apk = PlayerHost.file("temp.nsign.apk");
        assertTrue(apk.createNewFile());
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(ActivityDisplay.class.getName(), started());
        assertFalse(apk.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(Constants.VERSION_NAME));
        // Another app's update starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertEquals(null, started());
    }
}
