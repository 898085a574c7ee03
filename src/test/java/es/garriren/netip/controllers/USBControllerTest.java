package es.garriren.netip.controllers;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.UsbStandIn;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class USBControllerTest {

    private static JsonObject usb(String method, String data, String device) {
        DataConnection dc = new DataConnection().setSource("platform").setAction("usbmanager").setData(data).setExtra("method", method);
        if (device != null) dc.setExtra("device", device);
        return new Gson().toJsonTree(new ServerActions().executeAction(dc, ServerActions.ACTION_FROM.RABBIT_MQ)).getAsJsonObject();
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.US_ASCII), Base64.NO_WRAP);
    }

    @Test
    public void usbDevicesAreListedAndWrittenFromThePlatform() {
        UsbStandIn.plug("/dev/bus/usb/001/003", true, false);
        JsonObject list = usb("list", "", null);
        assertTrue(list.get("data").getAsString().contains("\"path\":\"/dev/bus/usb/001/003\",\"vendorId\":1027"));

        // Raw bytes to the printer's bulk endpoint.
        JsonObject write = usb("write", b64("hello"), "{\"path\":\"/dev/bus/usb/001/003\"}");
        assertEquals(write.toString(), "OK", write.getAsJsonObject("response").get("result").getAsString());
        assertEquals("hello", new String(UsbStandIn.written.get(0), StandardCharsets.US_ASCII));
        UsbStandIn.stalled = true;
        write = usb("write", b64("hello"), "{\"path\":\"/dev/bus/usb/001/003\"}");
        assertEquals(write.toString(), "ERROR", write.getAsJsonObject("response").get("result").getAsString());

        // RS-232 over a serial adapter: the line is set from the request, and the reply comes back in it.
        UsbStandIn.plug("/dev/bus/usb/001/004", true, true);
        UsbStandIn.device = frame -> "PONG".getBytes(StandardCharsets.US_ASCII);
        JsonObject rs232 = usb("write_rs232", "{\"device\":{\"path\":\"/dev/bus/usb/001/004\"},\"params\":{\"baudRate\":19200,"
                + "\"parity\":\"odd\",\"stopBits\":\"2\"},\"message\":\"" + b64("PING") + "\"}", null);
        assertEquals("PING", new String(UsbStandIn.written.get(0), StandardCharsets.US_ASCII));
        assertTrue(rs232.get("data").getAsString().contains("\"response\":\"UE9ORw"));
        assertArrayEquals(new byte[]{0, 0x4b, 0, 0, 2, 1, 8}, UsbStandIn.lineCoding);
    }

    @Test
    public void permissionRequestHearsTheUsersAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbStandIn.plug("/dev/bus/usb/001/005", false, true);
        AtomicReference<JsonObject> grant = new AtomicReference<>();
        Thread request = new Thread(() -> grant.set(usb("grant", "{\"path\":\"/dev/bus/usb/001/005\"}", null)));
        request.start();
        PlayerHost host = new PlayerHost();
        host.runUntil(1500, () -> false);
        // The user accepts the system dialog: the system grants the device and answers the request's PendingIntent.
        String action = app.getPackageName() + ".USB_PERMISSION";
        boolean heard = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) heard |= w.intentFilter.hasAction(action);
        assertTrue(heard);
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(host.runUntil(15000, () -> grant.get() != null));
        assertTrue(grant.get().get("data").getAsString().contains("\"granted\":true"));
    }
}
