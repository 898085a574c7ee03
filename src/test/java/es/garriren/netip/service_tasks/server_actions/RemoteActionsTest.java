package es.garriren.netip.service_tasks.server_actions;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.activity.ActivityRestore;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.interfaces.AndroidInterface;
import es.garriren.netip.entities.SynchronizeData;
import es.garriren.netip.entities.TrustManagerAll;
import es.garriren.netip.service_tasks.InitProcessAsync;
import es.garriren.netip.service_tasks.ServerBroadcast;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.service_tasks.current_sync.UpdateCurrentSyncThread;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.Utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote actions on a running player: each action as the transports hand it to ServerActions, then each transport. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class RemoteActionsTest {

    static int free() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void write(String name, String text) throws Exception {
        PlayerHost.file(name).getParentFile().mkdirs();
        new FileUtils().writeData(PlayerHost.file(name), text);
    }

    // Chosen once: the player's servers are statics that outlive one test.
    static int http, talk, tls, udp;
    final PlayerHost host = new PlayerHost();

    /** A paired player whose config names free local ports and whose queue manager is the local broker. */
    void startPlayer() throws Exception {
        startPlayer(false, true);
    }

    /** With display, the start-up count-down is cut short so the player goes on to its display; without broadcast, the config names no broadcast port. */
    void startPlayer(boolean display, boolean broadcast) throws Exception {
        // Applications and screens of earlier tests stay registered in the application's statics: drop them.
        for (Context c; (c = AndroidController.getContext()) != RuntimeEnvironment.getApplication(); ) AndroidController.remove((AndroidInterface) c);
        if (http == 0) {
            http = free(); talk = free(); tls = free(); udp = free();
        }
        InitProcessAsync.CLEAR();
        write(".settings.json", "{\"core\":{\"license\":\"L7\",\"playerId\":\"7\",\"apiKey\":\"" + new Utilities().mask("key", "L7") + "\"},"
                + "\"queue_manager\":{\"user\":\"guest\",\"pass\":\"guest\",\"host\":\"127.0.0.1\",\"port\":5672,\"virt\":\"/\"}}");
        Settings.reload();
        Settings.getInstance().setCore(Settings.getInstance().getCore());
        write("media/config.json", "{\"core\":{\"broadcast_port\":" + (broadcast ? udp : 0) + (display ? ",\"time_initial_wait_bug_fix\":1" : "") + "},\"talk\":{\"port\":" + talk + ",\"secure_port\":" + tls
                + ",\"timeout_between_echo\":300,\"timeout_reading_echo\":250},\"serverHTTP\":{\"server_port\":" + http + "}}");
        host.start();
        assertTrue(host.runUntil(30000, () -> open(http) && open(talk) && open(tls)));
    }

    @After
    public void closePlayer() {
        if (host.current() != null) host.current().finish();
        host.step();
        // The host clears the player's loopers after each test: the talk echo check must end idle (one run
        // with no socket left), not waiting for a run that is cleared, or it never runs again.
        host.runUntil(5000, () -> !TalkService.getInstance().getJSON().contains("\"mode_server\":true"));
        long idle = SystemClock.uptimeMillis() + 400;
        host.runUntil(5000, () -> SystemClock.uptimeMillis() > idle);
        InitProcessAsync.CLEAR();
    }

    /** Waits for a job on another thread while the player runs with real time (its delayed tasks need the clock). */
    <T> T meanwhile(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        host.runUntil(15000, task::isDone);
        return task.get(1, TimeUnit.SECONDS);
    }

    /** Runs one action from player 99 as a transport does; the reply goes back to 99 with the request kept. */
    static DataConnection act(String action, String data, String... extras) {
        DataConnection dc = new DataConnection().setSource("99").setRequestId("R").setQueueResponse("Q").setTargets(new String[]{"7"})
                .setAction(action).setData(data);
        for (int i = 0; i + 1 < extras.length; i += 2) dc.setExtra(extras[i], extras[i + 1]);
        DataConnection reply = new ServerActions().executeAction(dc.initialize(), ServerActions.ACTION_FROM.TALK_SOCKET);
        assertTrue(action, reply.isReply());
        assertEquals("R", reply.getRequestId());
        assertEquals("Q", reply.getQueueResponse());
        assertArrayEquals(new String[]{"99"}, reply.getTargets());
        assertEquals("7", reply.getSource());
        return reply;
    }

    static String ok(DataConnection reply) {
        assertFalse(reply.getAction() + " " + reply, reply.isError());
        return reply.response.message;
    }

    static String error(DataConnection reply) {
        assertTrue(reply.getAction() + " " + reply, reply.isError());
        return reply.response.message;
    }

    @Test
    public void queryActionsAnswerWithTheirValues() throws Exception {
        startPlayer();
        for (String a : new String[]{"ACTION_ECHO", "echo"}) assertEquals("hi", act(a, "hi").getData());
        // Echo replies are never answered.
        for (String a : new String[]{"ACTION_ECHO_REPLY", "echo_reply"})
            assertNull(new ServerActions().executeAction(new DataConnection().setSource("99").setAction(a).initialize(), ServerActions.ACTION_FROM.UDP));
        for (String a : new String[]{"ACTION_IDENTIFY", "identify"}) ok(act(a, "500"));
        for (String a : new String[]{"ACTION_GET_INSTANCE", "getinstance", "getInstance"}) {
            DataConnection reply = act(a, "");
            assertEquals("7", ok(reply));
            assertEquals(String.valueOf(talk), reply.getExtra("port_standard", ""));
            assertEquals(String.valueOf(tls), reply.getExtra("port_secure", ""));
            assertEquals(String.valueOf(udp), reply.getExtra("port_broadcast", ""));
        }
        for (String a : new String[]{"ACTION_GET_INFO", "getinfo", "getInfo"}) assertTrue(act(a, "").getData().contains("\"7\""));
        for (String a : new String[]{"ACTION_GET_WATCHING_NOW", "getwatchingnow", "getWatchingNow"}) assertTrue(act(a, "").getData().startsWith("{"));
        String[] results = {"ACTION_GET_CURRENT_SYNG_RESULT", "getcurretsyncresult", "getcurrentsyncresult", "getCurrentSyncResult"};
        assertEquals("[FILE_NOT_FOUND]", error(act(results[0], "")));
        write("media/current-sync.result", "{\"done\":true}");
        for (String a : results) assertEquals("{\"done\":true}", act(a, "").getData());
        for (String a : new String[]{"ACTION_SETTINGS", "settings"}) {
            ok(act(a, ""));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) next = shadowOf(host.current()).getNextStartedActivity();
            assertEquals(android.provider.Settings.ACTION_SETTINGS, next.getAction());
        }
        for (String a : new String[]{"ACTION_TALK", "talk"}) {
            assertTrue(act(a, "", "method", "get_info").getData().contains("\"port\":" + talk));
            assertEquals("{\"SCK_NONE\":false}", act(a, "hi", "method", "send_message", "targets", "SCK_NONE").getData());
            assertEquals("[NOT_FOUND][SCK_NONE]", error(act(a, "SCK_NONE", "method", "close_connection")));
        }
        for (String a : new String[]{"ACTION_USB_MANAGER", "usbmanager", "usbManager"}) {
            assertEquals("[]", act(a, "", "method", "list").getData());
            assertEquals("[]", act(a, "{}", "method", "grant").getData());
            assertEquals("NOT_FOUND", error(act(a, "AAE=", "method", "write")));
            assertTrue(act(a, "{}", "method", "write_rs232").getData().contains("baudRate"));
        }
    }

    @Test
    public void playbackAndDeviceActionsReachTheirControllers() throws Exception {
        startPlayer();
        // The start-up screen has no player controller yet, and no display driver is configured.
        for (String a : new String[]{"ACTION_RUN_PLAYLIST", "runplaylist", "runPlaylist"})
            assertEquals("ERROR: no Player Controller initialized.", error(act(a, "list1")));
        for (String a : new String[]{"ACTION_RUN_CONDITION", "runcondition", "runCondition"}) assertEquals("Not found, search zones.", ok(act(a, "cond1")));
        for (String a : new String[]{"ACTION_TV_REMOTE", "display"}) assertEquals("[NO_DRIVER_LOADED]", error(act(a, "POWER_ON")));
        for (String a : new String[]{"ACTION_VOLUME", "volume"}) assertTrue(ok(act(a, "5")).contains("/5/"));
        for (String a : new String[]{"ACTION_PENDING_ACTION", "pendingaction", "pendingAction"})
            assertEquals("[ACTION_NOT_FOUND]", error(act(a, "12", "method", "launch")));
        ok(act("ACTION_DATE_TIME_ZONE", "1700000000000", "zone", "Europe/Madrid"));
    }

    @Test
    public void systemActionsAnswerWhatTheyDid() throws Exception {
        startPlayer();
        String set = act("ACTION_SET", "", "mode_debug", "true", "locale", "es_ES", "network", "{}", "rotation", "90", "ignore_ssl", "yes",
                "url_default", "http://127.0.0.1:9/", "license", "L7", "media_projection", "false", "kiosk_mode", "false").getData();
        for (String attribute : new String[]{"mode_debug", "locale", "ignore_ssl", "url_default", "license", "media_projection", "kiosk_mode"})
            assertTrue(set, set.contains("\"" + attribute + "\":\"OK\""));
        assertTrue(set, set.contains("\"network\":\"ERROR_WRONG_DATA\"") && set.contains("\"rotation\""));
        assertTrue(Settings.getInstance().isModeDebug());
        assertTrue(Settings.getInstance().getCore().connectivityIgnoreSSL());
        assertEquals("[NO_ATTRIBUTES]", error(act("set", "", "nothing", "1")));
        // Tests run with an empty PATH: the shell commands are tried and fail here.
        for (String a : new String[]{"ACTION_COMMAND_LINE", "commandline", "ACTION_INPUT", "input"}) assertTrue(error(act(a, "keyevent 3")).startsWith("Error executing"));
        // An environment the system refuses (one variable past its size limit): the retry without it runs the command.
        assertEquals("ran", new es.garriren.netip.utils.SystemCommand().execute(new String[]{"/bin/echo ran"}, java.util.Map.of("BIG", "x".repeat(200000)), null).getExitStandard().trim());
        write("media/page.txt", "served");
        for (String a : new String[]{"ACTION_DOWNLOAD_FILE", "downloadFile"})
            assertEquals("served", new FileUtils().getFileData(new java.io.File(ok(act(a, "http://127.0.0.1:" + http + "/media/page.txt")))));
        for (String a : new String[]{"ACTION_SCREENSHOT", "screenshot"}) assertTrue(act(a, "", "send_to", "base64").getData().startsWith("iVBORw0KGgo"));
        write("logs/old.log", "line");
        for (String a : new String[]{"ACTION_GET_LOGS", "getlogs", "getLogs"}) {
            assertTrue(act(a, "", "method", "list").getData().startsWith("[\"old.log\""));
            // Log files are sent gzipped.
            assertTrue(ok(act(a, "old.log", "method", "get", "send_to", "base64")).startsWith("[\"old.log.gz\""));
        }
        assertEquals("{\"old.log.gz\":true}", act("getlogs", "old.log.gz", "method", "remove").getData());
        // These start their task and answer at once.
        for (String a : new String[]{"ACTION_CURRENT_SYNC", "currentsync", "ACTION_CHECK_HASHES", "checkhashes", "checkHashes"}) ok(act(a, ""));
    }

    @Test
    public void actingActionsReplyBeforeTheyAct() throws Exception {
        startPlayer();
        for (String a : new String[]{"ACTION_REBOOT", "reboot", "ACTION_UPDATE_CORE", "updatecore", "updateCore"}) ok(act(a, ""));
        for (String a : new String[]{"ACTION_RESTART_APP", "restartApp"}) {
            ShadowProcess.clearKilledProcesses();
            ok(act(a, ""));
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));
            long end = System.currentTimeMillis() + 5000;
            while (!ShadowProcess.wasKilled(Process.myPid()) && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }
        for (String a : new String[]{"ACTION_RESTORE", "restore", "ACTION_RESET", "reset"}) {
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
            ok(act(a, "", "mode", "S"));
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
            long end = System.currentTimeMillis() + 5000;
            Intent restore = null;
            while ((restore == null || !restore.getComponent().getClassName().equals(ActivityRestore.class.getName())) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                restore = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertEquals(ActivityRestore.class.getName(), restore.getComponent().getClassName());
            assertEquals("S", restore.getStringExtra("mode"));
        }
    }

    static String httpGet(int port, String path, String... headers) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(10000);
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + String.join("", headers) + "\r\n").getBytes(StandardCharsets.UTF_8));
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void httpServerAnswersActionsMediaSdkAndApplet() throws Exception {
        startPlayer();
        String query = URLEncoder.encode("{\"action\":\"echo\",\"data\":\"hi\",\"info\":{\"source\":\"99\",\"requestId\":\"H1\"}}", "UTF-8");
        String action = httpGet(http, "/action?" + query);
        assertTrue(action, action.startsWith("HTTP/1.1 200 OK"));
        DataConnection reply = new Gson().fromJson(action.substring(action.indexOf("\n\n") + 2), DataConnection.class);
        assertEquals("hi", reply.getData());
        assertEquals("H1", reply.getRequestId());
        assertArrayEquals(new String[]{"99"}, reply.getTargets());
        write("media/page.txt", "served");
        assertTrue(httpGet(http, "/media/page.txt").endsWith("\n\nserved"));
        // a byte range gets exactly those bytes, as partial content
        String part = httpGet(http, "/media/page.txt", "Range: bytes=0-3\r\n");
        assertTrue(part, part.startsWith("HTTP/1.0 206") && part.contains("Content-Range: bytes 0-3/6") && part.endsWith("\n\nserv"));
        assertTrue(httpGet(http, "/media/../.settings.json").startsWith("HTTP/1.0 404"));
        assertTrue(httpGet(http, "/sdk/getIdentifier").contains("\n\nSERVER_HTTP-"));
        String version = httpGet(http, "/sdk/getVersion");
        assertEquals(Constants.VERSION_NAME, JsonParser.parseString(version.substring(version.indexOf("\n\n") + 2)).getAsJsonObject().get("NAME").getAsString());
        // Nothing plays on the start-up screen, so no applet answers.
        assertTrue(httpGet(http, "/applet").contains("Content-Length: 0"));
        assertTrue(httpGet(http, "/nothing").startsWith("HTTP/1.0 404"));
    }

    static void frame(Socket s, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x81);
        if (b.length < 126) out.write(b.length);
        else out.write(new byte[]{126, (byte) (b.length >> 8), (byte) b.length});
        out.write(b);
        s.getOutputStream().write(out.toByteArray());
    }

    static String frame(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        in.readUnsignedByte();
        int len = in.readUnsignedByte();
        boolean masked = len > 127;
        len &= 0x7f;
        if (len == 126) len = in.readUnsignedShort();
        else if (len == 127) len = (int) in.readLong();
        byte[] mask = new byte[4], b = new byte[len];
        if (masked) in.readFully(mask);
        in.readFully(b);
        for (int i = 0; masked && i < len; i++) b[i] ^= mask[i & 3];
        return new String(b, StandardCharsets.UTF_8).trim();
    }

    static String head(Socket s) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int c = s.getInputStream().read();
            if (c < 0) break;
            head.append((char) c);
        }
        return head.toString();
    }

    /** Opens a talk socket as player 99 to the given destination. */
    static Socket talkTo(Socket s, String destination) throws IOException {
        s.setSoTimeout(10000);
        s.getOutputStream().write(("GET /" + destination + "/99/1.0/L7 HTTP/1.1\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        return s;
    }

    /** Reads the player's talk messages up to the first that is not its echo, answering its echoes (at most 20) meanwhile. */
    static String skipEchoes(Socket s) throws IOException {
        for (int i = 0; i < 20; i++) {
            String message = frame(s);
            DataConnection dc = message.startsWith("{") ? new Gson().fromJson(message, DataConnection.class) : null;
            if (dc == null || dc.isReply() || !"ACTION_ECHO".equals(dc.getAction())) return message;
            dc.setResult();
            frame(s, new Gson().toJson(dc));
        }
        return "";
    }

    /** Reads without answering until the player closes the socket (at most 20 messages). */
    static boolean closed(Socket s) throws IOException {
        try {
            for (int i = 0; i < 20; i++) frame(s);
        } catch (EOFException e) {
            return true;
        }
        return false;
    }

    /** Sends an action over a talk socket and waits for its reply, answering the player's echoes meanwhile. */
    static DataConnection ask(Socket s, String action, String requestId) throws IOException {
        frame(s, "{\"action\":\"" + action + "\",\"info\":{\"source\":\"99\",\"target\":[\"7\"],\"requestId\":\"" + requestId + "\"}}");
        DataConnection dc = new Gson().fromJson(skipEchoes(s), DataConnection.class);
        assertEquals(requestId, dc.getRequestId());
        return dc;
    }

    @Test
    public void talkServerAnswersOnBothPortsAndConnectsOut() throws Exception {
        startPlayer();
        try (Socket plain = talkTo(new Socket("127.0.0.1", talk), "7")) {
            assertTrue(head(plain).contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
            assertEquals("7", ok(ask(plain, "getinstance", "T1")));
            assertEquals("7", ok(ask(plain, "getinstance", "T2")));
        }
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new TrustManagerAll()}, null);
        try (Socket secure = talkTo(context.getSocketFactory().createSocket("127.0.0.1", tls), "[ALL]")) {
            assertTrue(head(secure).startsWith("HTTP/1.1 101"));
            ok(ask(secure, "echo", "T3"));
        }
        // Outgoing: the connect action opens a talk socket to player 99, which then gets messages.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Socket> accepted = CompletableFuture.supplyAsync(() -> {
                try {
                    Socket s = peer.accept();
                    s.setSoTimeout(10000);
                    assertTrue(head(s).startsWith("GET /99/7/"));
                    s.getOutputStream().write("HTTP/1.1 101 OK\r\nConnection: Upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Accept: x\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    return s;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            assertEquals("STANDARD", ok(act("connect", "", "ip", "127.0.0.1", "port_standard", String.valueOf(peer.getLocalPort()))));
            try (Socket s = accepted.get(10, TimeUnit.SECONDS)) {
                String info = act("talk", "", "method", "get_info").getData();
                Matcher m = Pattern.compile("\"99\":\\{\"mode_server\":false,\"info\":\\{\"identifier\":\"(SCK_\\w+)\"").matcher(info);
                assertTrue(info, m.find());
                assertEquals("{\"" + m.group(1) + "\":true}", act("talk", "hello", "method", "send_message", "targets", m.group(1)).getData());
                assertEquals("hello", frame(s));
                ok(act("talk", m.group(1), "method", "close_connection"));
            }
        }
    }

    @Test
    public void talkSocketsCheckTheirDestinationGiveWayFollowTheLicenseAndCloseWhenEchoesAreLost() throws Exception {
        startPlayer();
        try (Socket other = talkTo(new Socket("127.0.0.1", talk), "8")) {
            assertEquals("DISCARD.WRONG_DESTINATION_ID.s7-r8", head(other));
        }
        // The player adds a socket to its map just after its handshake answer: its echo shows it is there.
        try (Socket first = talkTo(new Socket("127.0.0.1", talk), "7"); Socket peer = new Socket("127.0.0.1", talk)) {
            head(first);
            // Echoes are timed by the main looper's clock, which runs only meanwhile.
            assertTrue(meanwhile(() -> frame(first)).contains("\"ACTION_ECHO\""));
            // A new socket of the same player takes the place of the first, which the player closes.
            head(talkTo(peer, "7"));
            assertTrue(meanwhile(() -> frame(peer)).contains("\"ACTION_ECHO\""));
            assertTrue(meanwhile(() -> closed(first)));
            // The license's new path goes to each open socket; the peer answers echoes meanwhile so it stays open.
            Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
            core.setLicense("L8");
            Settings.getInstance().setCore(core);
            assertEquals("UPDATE_PATH=7/" + Constants.VERSION_NAME + "/L8", meanwhile(() -> skipEchoes(peer)));
            core.setLicense("L7");
            Settings.getInstance().setCore(core);
            assertEquals("UPDATE_PATH=7/" + Constants.VERSION_NAME + "/L7", meanwhile(() -> skipEchoes(peer)));
            // Now it answers no echo: once three are lost the player closes the socket.
            assertTrue(meanwhile(() -> closed(peer)));
            assertFalse(act("talk", "", "method", "get_info").getData().contains("\"99\""));
        }
    }

    static DataConnection udp(DatagramSocket client, String json) throws IOException {
        client.send(new DatagramPacket(json.getBytes(StandardCharsets.UTF_8), json.length(), InetAddress.getLoopbackAddress(), udp));
        DatagramPacket packet = new DatagramPacket(new byte[65000], 65000);
        try {
            client.receive(packet);
        } catch (SocketTimeoutException none) {
            return null;
        }
        return new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), DataConnection.class);
    }

    static String udpAction(String target, String requestId, int portReply) {
        return "{\"action\":\"getinstance\",\"info\":{\"source\":\"99\",\"target\":[\"" + target + "\"],\"requestId\":\"" + requestId + "\",\"portReply\":" + portReply + "}}";
    }

    @Test
    public void udpServerAnswersTheActionsForItToTheReplyPort() throws Exception {
        startPlayer();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(5000);
            DataConnection reply = udp(client, udpAction("7", "U1", client.getLocalPort()));
            assertEquals("U1", reply.getRequestId());
            assertEquals("7", ok(reply));
        }
    }

    @Test
    public void udpServerDropsOtherTargetsAndDuplicates() throws Exception {
        startPlayer();
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            client.setSoTimeout(1500);
            int port = client.getLocalPort();
            assertEquals(null, udp(client, udpAction("8", "U2", port)));
            assertEquals("U3", udp(client, udpAction("[ALL]", "U3", port)).getRequestId());
            assertEquals(null, udp(client, udpAction("[ALL]", "U3", port)));
            assertEquals("U4", udp(client, udpAction("7", "U4", port)).getRequestId());
        }
    }

    @Test
    public void rabbitQueueOfTheLicenseAnswersToTheResponseQueue() throws Exception {
        startPlayer();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            String replies = channel.queueDeclare().getQueue();
            long end = System.currentTimeMillis() + 20000;
            while (true) {
                try (Channel probe = connection.createChannel()) {
                    if (probe.consumerCount("player_L7") > 0) break;
                } catch (IOException notYet) {
                    assertTrue(System.currentTimeMillis() < end);
                    Thread.sleep(100);
                }
            }
            // Actions of our own player and replies are dropped; the others answer to queueResponse.
            String message = "[{\"action\":\"getinstance\",\"info\":{\"source\":\"99\",\"requestId\":\"M1\",\"queueResponse\":\"" + replies + "\"}},"
                    + "{\"action\":\"echo\",\"info\":{\"source\":\"7\",\"requestId\":\"M2\",\"queueResponse\":\"" + replies + "\"}},"
                    + "{\"action\":\"echo\",\"info\":{\"source\":\"99\",\"requestId\":\"M3\",\"queueResponse\":\"" + replies + "\"},\"response\":{\"result\":\"OK\"}}]";
            channel.basicPublish("", "player_L7", null, message.getBytes(StandardCharsets.UTF_8));
            channel.basicPublish("", "player_L7", null, message.getBytes(StandardCharsets.UTF_8));
            GetResponse got = null;
            while (got == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                got = channel.basicGet(replies, true);
            }
            DataConnection reply = new Gson().fromJson(new String(got.getBody(), StandardCharsets.UTF_8), DataConnection.class);
            assertEquals("M1", reply.getRequestId());
            assertEquals("7", ok(reply));
            Thread.sleep(1000);
            assertEquals(null, channel.basicGet(replies, true));
        }
    }

    @Test
    public void watchSessionSendsScreensToItsPeerUntilStopped() throws Exception {
        startPlayer();
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            assertEquals("started", ok(act("ACTION_WATCH_CONNECT", "start:127.0.0.1:" + peer.getLocalPort())));
            try (Socket s = peer.accept()) {
                s.setSoTimeout(10000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                StringBuilder line = new StringBuilder();
                for (int c; (c = in.read()) != '\n'; ) line.append((char) c);
                Map<?, ?> header = new Gson().fromJson(line.toString(), Map.class);
                assertEquals("7", header.get("playerId"));
                byte[] image = new byte[((Number) header.get("length")).intValue()];
                in.readFully(image);
                assertEquals((byte) 0xFF, image[0]);
                assertEquals((byte) 0xD8, image[1]);
                assertEquals("stopped", ok(act("watch", "stop")));
                while (in.read() >= 0) ;
            }
            assertEquals("stopped", ok(act("watch", "")));
            assertEquals("[UNKNOWN_WATCH_ACTION][later]", error(act("watch", "later")));
        }
    }

    @Test
    public void currentSyncWatchActionOpensTheSessionAndStopClosesIt() throws Exception {
        File content = PlayerHost.file("platform");
        new File(content, "media").mkdirs();
        File actions = new File(content, "actions.json");
        PlayerHost.provision(PlayerHost.platform(content));
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            new FileUtils().writeData(actions, "{\"watch\":\"start:127.0.0.1:" + peer.getLocalPort() + "\"}");
            // The platform's actions come with a current-sync answer, once each.
            new UpdateCurrentSyncThread(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC, null, null, true).run();
            try (Socket s = peer.accept()) {
                assertTrue(WatchService.isRunning());
                new FileUtils().writeData(actions, "{\"watch\":\"stop\"}");
                actions.setLastModified(actions.lastModified() + 5000);
                new UpdateCurrentSyncThread(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC, null, null, true).run();
                s.setSoTimeout(10000);
                while (s.getInputStream().read() >= 0) ;
            }
            assertFalse(WatchService.isRunning());
        }
    }

    @Test
    public void syncVideoSlavePreparesAndStartsThenMasterAsksAndSignals() throws Exception {
        write("media/events.json", "{\"playlists\":{\"slaveList\":{\"id\":5,\"name\":\"slaveList\",\"zones\":[{\"name\":\"z\",\"width\":1920,\"height\":1080,\"background\":\"#FF0000\"}]},"
                + "\"masterList\":{\"id\":6,\"name\":\"masterList\",\"sync\":[{\"id\":99,\"name\":\"slaveList\"}],\"zones\":[{\"name\":\"z\",\"width\":1920,\"height\":1080,\"background\":\"#FF0000\"}]}}}");
        // No broadcast port: the player runs no UDP server and drops its broadcast copies, so all goes by talk socket.
        startPlayer(true, false);
        assertTrue(host.runUntil(30000, () -> host.current() instanceof ActivityDisplay && PlayerController.GET_INSTANCE() != null));
        assertFalse(ServerBroadcast.isRunning());
        // The test plays the master, player 99, over a talk socket.
        try (Socket master = talkTo(new Socket("127.0.0.1", talk), "7")) {
            head(master);
            frame(master, "{\"action\":\"ACTION_SYNC_VIDEO\",\"extras\":{\"7\":\"slaveList\"},\"info\":{\"source\":\"99\",\"target\":[\"7\"],\"requestId\":\"S1\"}}");
            DataConnection prepared = new Gson().fromJson(meanwhile(() -> skipEchoes(master)), DataConnection.class);
            assertEquals("PREPARED", prepared.getData());
            assertEquals("S1", prepared.getRequestId());
            SynchronizeData sync = PlayerController.GET_INSTANCE().getSynchronizeData();
            assertEquals("S1", sync.getIdentify());
            assertFalse(sync.isRunning());
            long now = System.currentTimeMillis();
            frame(master, "{\"action\":\"ACTION_SYNC_VIDEO\",\"data\":\"START\",\"extras\":{\"RUN_AT\":\"" + (now + 300) + "\",\"NOW\":\"" + now
                    + "\"},\"info\":{\"source\":\"99\",\"target\":[\"7\"],\"requestId\":\"S1\"}}");
            assertTrue(host.runUntil(5000, sync::isRunning));
            // Now the player is the master of a synchronised playlist and 99 its slave.
            ok(act("runplaylist", "masterList"));
            DataConnection prepare = new Gson().fromJson(meanwhile(() -> skipEchoes(master)), DataConnection.class);
            assertEquals("ACTION_SYNC_VIDEO", prepare.getAction());
            assertEquals("slaveList", prepare.getExtra("99", ""));
            frame(master, "{\"action\":\"ACTION_SYNC_VIDEO\",\"data\":\"PREPARED\",\"info\":{\"source\":\"99\",\"target\":[\"7\"],\"requestId\":\"" + prepare.getRequestId() + "\"}}");
            DataConnection start = new Gson().fromJson(meanwhile(() -> skipEchoes(master)), DataConnection.class);
            assertEquals("START", start.getData());
            assertEquals(prepare.getRequestId(), start.getRequestId());
            assertTrue(Long.parseLong(start.getExtra("RUN_AT", "0")) > now);
            // Its own START went to no socket: its watchdog starts it.
            SynchronizeData own = PlayerController.GET_INSTANCE().getSynchronizeData();
            assertEquals(prepare.getRequestId(), own.getIdentify());
            assertTrue(host.runUntil(5000, own::isRunning));
        }
    }
}
