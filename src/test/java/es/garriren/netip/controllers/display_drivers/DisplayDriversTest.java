package es.garriren.netip.controllers.display_drivers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.UsbStandIn;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbStandIn.class)
public class DisplayDriversTest {

    private static String display(String request, String param) {
        DataConnection dc = new DataConnection().setSource("platform").setAction("display").setData(request);
        if (param != null) dc.setExtra("param", param);
        JsonObject reply = new Gson().toJsonTree(new ServerActions().executeAction(dc, ServerActions.ACTION_FROM.RABBIT_MQ))
                .getAsJsonObject().getAsJsonObject("response");
        return (reply.get("result").getAsString().equals("OK") ? "" : "ERROR ") + reply.get("message").getAsString();
    }

    /** Loads the driver the way the player does: the display section of config.json, through the observer InitProcessAsync adds. */
    private static void load(String json) {
        DisplayController.getInstance().updateConfig(null);
        es.garriren.netip.entities.Config.addObserver(DisplayController.getInstance());
        es.garriren.netip.entities.Config.reload("{\"display_manager\":" + json + "}");
        assertTrue(new PlayerHost().runUntil(5000, DisplayController::HAS_INSTANCE));
    }

    private static byte[] frame(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] withXor(byte[] frame) {
        byte cs = frame[0];
        for (int i = 1; i < frame.length - 1; i++) cs ^= frame[i];
        frame[frame.length - 1] = cs;
        return frame;
    }

    @Test
    public void lgDisplayOverRj45IsControlledFromThePlatform() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // The display: LG's fixed control port on the loopback, answering "x 01 OKvalx" to "kx 01 val".
        try (ServerSocket server = new ServerSocket(9761, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread lg = new Thread(() -> {
                try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                    StringBuilder line = new StringBuilder();
                    for (int c; (c = in.read()) >= 0; ) {
                        if (c != '\r') { line.append((char) c); continue; }
                        String cmd = line.toString();
                        line.setLength(0);
                        received.add(cmd);
                        String value = cmd.substring(6).equals("FF") ? "01" : cmd.substring(6);
                        out.write((cmd.charAt(1) + " 01 OK" + value + "x").getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (Exception ignored) {
                }
            });
            lg.setDaemon(true);
            lg.start();
            load("{\"driver\":\"LG\",\"extras\":{\"mode\":\"RJ45\",\"host\":\"127.0.0.1\",\"tvId\":\"1\"}}");
            assertTrue(display("POWER_ON", null).contains("result:true"));
            assertEquals("on", display("GET_STATUS", null));
            assertTrue(display("VOLUME_SET", "50").contains("result:true"));
            assertTrue(display("VOLUME_MUTE", null).contains("result:true"));
            assertEquals("HDMI (PC)", display("INPUT_SOURCE_SET", "HDMI (PC)"));
            assertTrue(display("POWER_OFF", null).contains("result:true"));
            assertEquals("ERROR [UNKNOWN_REQUEST][REBOOT]", display("REBOOT", null));
            assertEquals(List.of("ka 01 01", "ka 01 FF", "kf 01 32", "ke 01 00", "kb 01 9", "ka 01 00"), received);
        } finally {
            DisplayController.getInstance().updateConfig(null);
        }
    }

    @Test
    public void iiyamaDisplayOverUsbSerialIsControlledFromThePlatform() {
        UsbStandIn.plug("/dev/bus/usb/001/002", true, true);
        // The display answers a status query with "on" (0x02 at index 7) and acknowledges the rest.
        UsbStandIn.device = f -> f[7] == 0x19 ? withXor(frame(0x21, 1, 0, 0, 4, 1, 0x19, 2, 0))
                : withXor(frame(0x21, 1, 0, 0, 0, 4, 1, 0, 0, 0));
        try {
            load("{\"driver\":\"IIYAMA\",\"extras\":{\"mode\":\"RS232\",\"vendorId\":\"1027\",\"tvId\":\"1\"}}");
            assertEquals("on", display("GET_STATUS", null));
            assertTrue(display("VOLUME_SET", "30").contains("result:true"));
            assertTrue(display("POWER_OFF", null).contains("result:true"));
            assertArrayEquals(frame(0xa6, 1, 0, 0, 0, 3, 1, 0x19, 0xbc), UsbStandIn.written.get(0));
            assertArrayEquals(withXor(frame(0xa6, 1, 0, 0, 0, 4, 1, 0x44, 30, 0)), UsbStandIn.written.get(1));
            assertArrayEquals(frame(0xa6, 1, 0, 0, 0, 4, 1, 0x18, 1, 0xbb), UsbStandIn.written.get(2));
            // A set input is acknowledged, then read back with a get input (0xad).
            assertEquals("HDMI;on", display("INPUT_SOURCE_SET", "HDMI;on"));
            assertEquals((byte) 0xac, UsbStandIn.written.get(3)[7]);
            assertEquals((byte) 0xad, UsbStandIn.written.get(4)[7]);
        } finally {
            DisplayController.getInstance().updateConfig(null);
        }
    }

    @Test
    public void framesAndChecksums() throws Exception {
        IYAMA iyama = new IIYAMA();
        // XOR checksum in the last byte, for the frames that carry one already and the ones that do not.
        assertEquals((byte) 0xbc, (byte) iyama.CHECKSUM(iyama.getMessageStatus()));
        assertEquals((byte) 0xb8, (byte) iyama.CHECKSUM(iyama.getMessagePowerOn()));
        assertArrayEquals(frame(0xa6, 1, 0, 0, 0, 7, 1, 0xac, 9, 0, 1, 0, 0), iyama.getMessageSetInputSource("HDMI;on"));
        assertArrayEquals(frame(0xa6, 1, 0, 0, 0, 7, 1, 0xac, 0xfd, 0x0a, 0, 0, 0), iyama.getMessageSetInputSource("/Qo="));
        DisplayDriverBase.Response reply = iyama.new Response().setData(withXor(frame(0x21, 1, 0, 0, 4, 1, 0xfd, 0xfd, 0x0a, 0)));
        reply.checkResult();
        assertEquals("HDMI;/Qo=", iyama.getInputSource(reply));
        reply.setData(frame(0x21, 1, 0, 0, 4, 1, 0x19, 2, 0x00)).checkResult();
        assertEquals("[UNKNOWN_STATUS]", iyama.getStatus(reply));

        IIYAMA_TF_MSC msc = new IIYAMA_TF_MSC();
        assertEquals("801s!001\r", new String(msc.getMessagePowerOn(), StandardCharsets.US_ASCII));
        assertEquals("801s5005\r", new String(msc.getMessageVolume(5), StandardCharsets.US_ASCII));
        assertEquals("801s\"002\r", new String(msc.getMessageSetInputSource("hdmi2"), StandardCharsets.US_ASCII));
        reply = msc.new Response().setData("801rl001\r".getBytes(StandardCharsets.US_ASCII));
        reply.checkResult();
        assertEquals("on", msc.getStatus(reply));
        reply.setData("801+\r".getBytes(StandardCharsets.US_ASCII)).checkResult();
        assertEquals("[UNKNOWN_STATUS]", msc.getStatus(reply));
        assertEquals("OK", reply.getMessage());

        LG lg = new LG();
        assertEquals("kf 01 05\r", new String(lg.getMessageVolume(5), StandardCharsets.UTF_8));
        reply = lg.new Response().setData("b 01 NG9x".getBytes(StandardCharsets.UTF_8));
        reply.checkResult();
        assertTrue(lg.getInputSource(reply).startsWith("[WRONG_RESULT]"));
        try {
            lg.getMessageSetInputSource("SCART");
            throw new AssertionError("unknown source sent");
        } catch (Exception e) {
            assertEquals("WRONG_SOURCE", e.getMessage());
        }

        // Samsung's reply carries its acknowledgement 'A' at index 4 and the input's code at index 6.
        SAMSUNG samsung = new SAMSUNG();
        reply = samsung.new Response().setData(frame(0xaa, 0xff, 1, 3, 'A', 0x14, 0x25, 0x7d));
        reply.checkResult();
        assertEquals("DISPLAY PORT;JQ==", samsung.getInputSource(reply));
        // Sony sums every byte before the checksum slot.
        SONY sony = new SONY();
        assertEquals((byte) 0x95, (byte) sony.CHECKSUM(sony.getMessageSetInputSource("VIDEO2")));
    }
}
