package es.garriren.netip.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import es.garriren.netip.entities.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In a sandbox of its own (legacy graphics): reports of the players other tests left running don't reach its batches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReportsTest {

    private static void url(String url) {
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setUrl(url);
        Settings.getInstance().setCore(core);
    }

    /** Each report goes out on its own thread; a short gap keeps their order. */
    private static void send(int from, int to) throws Exception {
        for (int i = from; i <= to; i++) {
            Reports.getInstance().makeReport().setEventCategory("C").setEventAction("A").setEventValue("v" + i).send();
            Thread.sleep(100);
        }
    }

    private static boolean waitFor(List<?> posts, int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (posts.size() < n && System.currentTimeMillis() < end) Thread.sleep(50);
        return posts.size() == n;
    }

    @Test
    public void reportsGoInBatchesAndAFailedBatchIsKeptToItsSizeAndRetried() throws Exception {
        List<JsonArray> posts = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ws/reportAnalytics", ex -> {
            String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posts.add(JsonParser.parseString(b).getAsJsonArray());
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        server.start();
        try {
            url("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            Config.reload("{\"reports\":{\"trigger_num\":3,\"size_list\":4,\"trigger_time\":500}}");
            Reports.getInstance().updateConfig(Config.getInstance());
            send(1, 2);
            Thread.sleep(500);
            assertEquals(0, posts.size());
            send(3, 3);
            assertTrue(waitFor(posts, 1));
            assertEquals(3, posts.get(0).size());
            // platform unreachable: the batch stays, cut to the newest size_list reports, and is retried
            url("http://127.0.0.1:9/");
            send(4, 9);
            Thread.sleep(1000);
            assertEquals(1, posts.size());
            url("http://127.0.0.1:" + server.getAddress().getPort() + "/");
            assertTrue(waitFor(posts, 2));
            assertEquals(4, posts.get(1).size());
            assertEquals("v6", posts.get(1).get(0).getAsJsonObject().get("eventValue").getAsString());
        } finally {
            server.stop(0);
        }
    }
}
