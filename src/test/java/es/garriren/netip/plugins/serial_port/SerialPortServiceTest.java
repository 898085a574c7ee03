package es.garriren.netip.plugins.serial_port;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.UsbStandIn;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.RS232Object;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class SerialPortServiceTest {

    @Test
    public void serialDeviceInputBecomesAConditionAndFollowsAttachAndDetach() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice device = UsbStandIn.plug("/dev/bus/usb/001/007", true, true);
        SerialPortService service = SerialPortService.getInstance();
        RS232Object filter = new Gson().fromJson("{\"device\":{\"vendorId\":\"0403\"},\"message\":\"TEVEMQ==\"}", RS232Object.class);
        filter.checkParams();
        PlayerHost host = new PlayerHost();
        try {
            // What the display screen does with config.json's serial section.
            es.garriren.netip.entities.Config.reload("{\"serialPortService\":{\"enabled\":true,\"devices\":[{\"device\":{\"vendorId\":\"0403\"}}]}}");
            service.updateConfig(es.garriren.netip.entities.Config.getInstance());
            assertTrue(host.runUntil(5000, () -> service.getSerialPortDevice(filter) != null));
            // A write for that device goes through the open port.
            assertNull(USBController.WRITE(app, filter));
            assertEquals("[RESPONSE_VIA_SERVICE]", filter.getResponse());
            assertTrue(host.runUntil(2000, () -> !UsbStandIn.written.isEmpty()));
            assertEquals("LED1", new String(UsbStandIn.written.get(0), StandardCharsets.US_ASCII));
            // The device's input is the condition handed to the player (binary, so in Base64).
            UsbStandIn.send("BTN1".getBytes(StandardCharsets.US_ASCII));
            assertTrue(host.runUntil(3000, () -> "QlROMQ==".equals(service.getSerialPortDevice(filter)[0].eventInfo.getDataString())));
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            assertTrue(host.runUntil(3000, () -> service.getSerialPortDevice(filter) == null));
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
            assertTrue(host.runUntil(5000, () -> service.getSerialPortDevice(filter) != null));
        } finally {
            es.garriren.netip.entities.Config.reload("{\"serialPortService\":{\"enabled\":false}}");
            service.updateConfig(es.garriren.netip.entities.Config.getInstance());
        }
    }

    @Test
    public void nexmosphereFramesAndLineParameters() {
        UsbStandIn.plug("/dev/bus/usb/001/008", true, true);
        SerialPortService service = SerialPortService.getInstance();
        RS232Object filter = new Gson().fromJson("{\"driver\":\"nexmosphere\",\"device\":{\"path\":\"/dev/bus/usb/001/008\"}}", RS232Object.class);
        filter.checkParams();
        try {
            es.garriren.netip.entities.Config.reload("{\"serialPortService\":{\"enabled\":true,\"devices\":[" + new Gson().toJson(filter) + "]}}");
            service.updateConfig(es.garriren.netip.entities.Config.getInstance());
            assertTrue(new PlayerHost().runUntil(5000, () -> service.getSerialPortDevice(filter) != null));
            SerialPortDevice nexmosphere = service.getSerialPortDevice(filter)[0];
            assertEquals("SerialPortDevice_NEXMOSPHERE", nexmosphere.getClass().getSimpleName());
            // 115200 baud, 1 stop bit, no parity, 8 bits.
            assertArrayEquals(new byte[]{0, (byte) 0xc2, 1, 0, 0, 0, 8}, UsbStandIn.lineCoding);
            // It asks module 000 for its type first.
            assertTrue(new PlayerHost().runUntil(3000, () -> !UsbStandIn.written.isEmpty()));
            assertEquals("D000B[TYPE]", new String(UsbStandIn.written.get(0), StandardCharsets.US_ASCII).trim());
            // Frames end in CRLF and may come split; an XR line joins the module line after it; others are dropped.
            assertFalse(nexmosphere.filterRead("X002".getBytes(StandardCharsets.US_ASCII)));
            assertTrue(nexmosphere.filterRead("A[1]\r\n".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("X002A[1]", nexmosphere.eventInfo.getDataString());
            assertFalse(nexmosphere.filterRead("XR[PB012]\r\nnoise\r\n".getBytes(StandardCharsets.US_ASCII)));
            assertTrue(nexmosphere.filterRead("X001A[1]\r\nX003A[0]\r\n".getBytes(StandardCharsets.US_ASCII)));
            assertEquals("X001A[1]XR[PB012]\nX003A[0]", nexmosphere.eventInfo.getDataString());
        } finally {
            es.garriren.netip.entities.Config.reload("{\"serialPortService\":{\"enabled\":false}}");
            service.updateConfig(es.garriren.netip.entities.Config.getInstance());
        }
        // Line parameters: generic defaults, then the names each field takes.
        RS232Object generic = new Gson().fromJson("{\"params\":{\"stopBits\":\"1.5\",\"parity\":\"Mark\"}}", RS232Object.class);
        generic.checkParams();
        assertEquals(9600, generic.getParams().getBaudRate());
        assertEquals(3, (int) generic.getParams().getStopBits());
        assertEquals(0, (int) generic.getParams().getParity());
        RS232Object even = new Gson().fromJson("{}", RS232Object.class);
        even.checkParams();
        assertEquals(2, (int) even.getParams().getParity());
        assertFalse(even.equals(generic));
    }
}
