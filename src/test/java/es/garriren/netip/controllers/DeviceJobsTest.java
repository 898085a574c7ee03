package es.garriren.netip.controllers;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.managers.PermissionsManager;
import es.garriren.netip.plugins.EGTouchDRun;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.receivers.MyDeviceAdminReceiver;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.SystemCommandActions;
import es.garriren.netip.utils.system.GrantPermissions;
import es.garriren.netip.utils.system.UninstallApk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void deviceOwner() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, MyDeviceAdminReceiver.class));
        MyDevicePolicyManager.init(app);
    }

    @Test
    public void uninstallThroughThePackageInstaller() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(app.getPackageManager()).installPackage(other);
        FutureTask<String> uninstall = new FutureTask<>(() -> new UninstallApk(app, "com.other.app").execute());
        new Thread(uninstall).start();
        // It waits while the package is there; the system takes the request and removes it.
        new PlayerHost().runUntil(1500, () -> false);
        assertFalse(uninstall.isDone());
        shadowOf(app.getPackageManager()).removePackage("com.other.app");
        assertNull(uninstall.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedInstallBecomesAPendingActionThatHandsTheApkToTheSystemInstaller() throws Exception {
        File apk = PlayerHost.file("other.apk");
        Files.write(apk.toPath(), "APK".getBytes(StandardCharsets.UTF_8));
        PendingController.getInstance().setDisplayInterface(null);
        SystemCommandActions install = new SystemCommandActions();
        FutureTask<Void> task = new FutureTask<>(() -> install.installApk(app, apk, "com.pending.app"), null);
        new Thread(task).start();
        // Nothing installs here: the vendor's broadcast and the committed session each wait 10 s in vain, and pm is not on the PATH.
        PlayerHost host = new PlayerHost();
        assertTrue(host.runUntil(30000, task::isDone));
        assertEquals("[PM_FAILURE]", install.getExitError());
        String sent = "";
        for (Intent i : shadowOf(app).getBroadcastIntents()) sent += i.getAction() + "=" + i.getStringExtra("packageName") + ";";
        assertTrue(sent, sent.contains("iiyama.intent.action.UPDATE_APK=com.pending.app;") && sent.contains("es.garriren.netip.INSTALL_COMPLETE=null;"));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        // The APK waits as a pending action; launched from the platform, it goes to the system installer through the FileProvider.
        String id = null;
        for (Map.Entry<String, JsonElement> e : new Gson().fromJson(PendingController.getInstance().getListAsJSON(), JsonObject.class).entrySet())
            if (e.getValue().toString().contains("com.pending.app")) id = e.getKey();
        DataConnection launch = new ServerActions().executeAction(new DataConnection().setSource("platform").setAction("pendingaction").setData(id).setExtra("method", "launch"), ServerActions.ACTION_FROM.RABBIT_MQ);
        assertEquals("[STARTED.OK]", launch.getExtra("message", ""));
        assertTrue(host.runUntil(5000, () -> host.outside() != null));
        Intent view = host.outside();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("es.garriren.netip.HelperClasses.GenericFileProvider", view.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("APK", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    public void camerasVolumeHdmiTouchAndPermissions() {
        CameraManager cameras = app.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", front);
        assertEquals(2, CameraController.getInstance().getListInfo(app, null, null).length);
        CameraController.CameraInfo[] found = CameraController.getInstance().getListInfo(app, null, new CameraController.CameraFilter().setLens("front"));
        assertEquals("1: lens=FRONT(0), orientation=null, sizes=(MAX:NULL)", found[0].toString());

        DataConnection volume = new ServerActions().executeAction(new DataConnection().setSource("platform").setAction("volume").setData("99"), ServerActions.ACTION_FROM.RABBIT_MQ);
        JsonObject reply = new Gson().toJsonTree(volume).getAsJsonObject().getAsJsonObject("response");
        String[] info = reply.get("message").getAsString().split("/");
        assertEquals(info[2], info[1]);
        // No HDMI nodes under this machine's /sys.
        assertEquals("UNKNOWN", new HDMIController().getVideoMode());
        assertEquals(-1, new HDMIController().getMonitorStatus());
        // No touch-controller daemon here: nothing is started and nothing is thrown.
        EGTouchDRun.GO(app);

        deviceOwner();
        assertFalse(PermissionsManager.getInstance().hasPermission(app, Manifest.permission.CAMERA));
        new GrantPermissions().execute(app, app.getPackageName());
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, app.getSystemService(DevicePolicyManager.class)
                .getPermissionGrantState(new ComponentName(app, MyDeviceAdminReceiver.class), app.getPackageName(), Manifest.permission.CAMERA));
    }
}
