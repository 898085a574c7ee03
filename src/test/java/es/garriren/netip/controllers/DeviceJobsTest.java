package es.garriren.netip.controllers;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.managers.PermissionsManager;
import es.garriren.netip.plugins.EGTouchDRun;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.receivers.MyDeviceAdminReceiver;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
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
