package es.garriren.netip.plugins;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import es.garriren.netip.UsbStandIn;
import es.garriren.netip.utils.WebDataScript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class PrintESCPOSTest {

    private static final byte[] RESTORE = {0x1B, 0x74, 0x0E, 0x1B, 0x35, 0x1B, 0x45, 0, 0x1B, 0x2D, 0, 0x1B, 0x61, 0,
            0x1B, 0x4D, 0, 0x1B, 0x21, 0, 0x1D, 0x42, 0, 0x1B, 0x32};

    private static byte[] bytes(PrintESCPOSAction.ACTIONS action, String value) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PrintESCPOSAction(action, value).write(out);
        return out.toByteArray();
    }

    /** A ticket as the printer gets it: reset, defaults, the actions, defaults again. */
    private static byte[] ticket(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write('@');
        out.writeBytes(RESTORE);
        out.writeBytes(body);
        out.writeBytes(RESTORE);
        return out.toByteArray();
    }

    @Test
    public void htmlPagePrintsToANetworkAndAUsbPrinter() throws Exception {
        String actions = "\"actions\":[{\"action\":\"BOLD\",\"value\":\"1\"},{\"action\":\"STRING\",\"value\":\"5€\"},{\"action\":\"CUT\",\"value\":\"\"}]";
        byte[] expected = ticket(new byte[]{0x1B, 0x45, 1, '5', (byte) 0x80, 0x1B, 0x69});
        WebDataScript page = new WebDataScript(RuntimeEnvironment.getApplication(), "page");
        try (ServerSocket printer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    return null;
                }
            });
            assertEquals("", page.print("{\"devices\":[{\"host\":\"127.0.0.1\",\"port\":" + printer.getLocalPort() + "}]," + actions + "}"));
            assertArrayEquals(expected, received.get(10, TimeUnit.SECONDS));
        }
        UsbStandIn.plug("/dev/bus/usb/001/006", true, false);
        assertEquals("", page.print("{\"vendorId\":1027," + actions + "}"));
        assertArrayEquals(expected, UsbStandIn.written.get(0));
        // A bad action is reported while the others still print.
        assertEquals("java.lang.Exception: [ERROR_SIZE_VALUE][9,9][0-7,0-7]",
                page.print("[{\"vendorId\":1027,\"actions\":[{\"action\":\"SIZE\",\"value\":\"9,9\"},{\"action\":\"FEED\",\"value\":\"1\"}]}]"));
        assertArrayEquals(ticket(new byte[]{0x0A}), UsbStandIn.written.get(1));
        assertEquals("[ERROR_PARSE]", page.print("print"));
    }

    @Test
    public void actionBytes() throws Exception {
        assertArrayEquals(new byte[]{0x1D, 0x21, 0x23}, bytes(PrintESCPOSAction.ACTIONS.SIZE, "2,3"));
        assertArrayEquals(new byte[]{0x1B, 0x21, 0x19}, bytes(PrintESCPOSAction.ACTIONS.FONT, "B,1,0,0,1"));
        assertArrayEquals(new byte[]{0x1D, 0x56, 66, 44}, bytes(PrintESCPOSAction.ACTIONS.CUT, "66,300"));
        assertArrayEquals(new byte[0], bytes(PrintESCPOSAction.ACTIONS.CUT, "7"));
        // a feeding cut always carries its feed byte, 0 when none is given
        assertArrayEquals(new byte[]{0x1D, 0x56, 65, 0}, bytes(PrintESCPOSAction.ACTIONS.CUT, "65"));
        assertArrayEquals(new byte[]{0x1B, 0x64, 3}, bytes(PrintESCPOSAction.ACTIONS.FEED, "3"));
        assertArrayEquals(new byte[]{0x1B, 0x33, 40}, bytes(PrintESCPOSAction.ACTIONS.FEED_SPACE, "40"));
        assertArrayEquals(new byte[]{0x1B, 0x34}, bytes(PrintESCPOSAction.ACTIONS.ITALIC, "1"));
        assertArrayEquals(new byte[]{1, 2}, bytes(PrintESCPOSAction.ACTIONS.RAW_DATA, "[1,2]"));
        assertArrayEquals(new byte[]{1, 2}, bytes(PrintESCPOSAction.ACTIONS.RAW_DATA, "BASE64:AQI="));
        for (String font : new String[]{"C,0,0,0,0", "A,0,0,0,"}) {
            try {
                bytes(PrintESCPOSAction.ACTIONS.FONT, font);
                throw new AssertionError(font);
            } catch (Exception e) {
                assertEquals(font.startsWith("C") ? "[ERROR_FONT_TYPE_VALUE][C][01]" : "[ERROR_FONT_VALUES][A,0,0,0,][5 fields]", e.getMessage());
            }
        }
    }
}
