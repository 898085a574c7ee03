package es.garriren.netip.controllers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.R;
import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.service_tasks.InitProcessAsync;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;
import es.garriren.netip.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content put where the sync leaves it (media/), played by a paired player from its start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    @After
    public void leaveInitAsFound() {
        InitProcessAsync.CLEAR();
    }

    static void write(String name, byte[] data) throws Exception {
        File f = PlayerHost.file(name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    static byte[] image(Bitmap.CompressFormat format, int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 100, out);
        return out.toByteArray();
    }

    /** A local server on a free port answering each path with its text; it is also the platform URL. */
    static HttpServer serve(Map<String, String> answers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String body = answers.get(ex.getRequestURI().getPath());
            byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body == null ? 404 : 200, data.length == 0 ? -1 : data.length);
            ex.getResponseBody().write(data);
            ex.close();
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String playlist(String zones) {
        return "{\"events\":[{\"id\":1,\"playlists\":[\"content_1\"]}],\"playlists\":{\"content_1\":{\"id\":1,\"width\":960,\"height\":540,\"zones\":[" + zones + "]}}}";
    }

    static String zone(int x, int y, int w, int h, String extra, String resources) {
        return "{\"type\":" + (x + y) + ",\"x\":" + x + ",\"y\":" + y + ",\"width\":" + w + ",\"height\":" + h + extra + ",\"resources\":[" + resources + "]}";
    }

    /** Records the text of each TextView put into the tree from now on. */
    static void texts(View v, Set<String> into) {
        if (!(v instanceof ViewGroup)) return;
        ((ViewGroup) v).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof TextView) into.add(((TextView) child).getText().toString());
                texts(child, into);
            }
            public void onChildViewRemoved(View parent, View child) { }
        });
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

    /** A paired player with the given content in place, run from its start to the display screen. */
    static PlayerHost play(String events, String url, boolean debug, String config) throws Exception {
        write("media/events.json", events.getBytes(StandardCharsets.UTF_8));
        write("media/config.json", ("{\"core\":{\"time_initial_wait_bug_fix\":1" + config + "}}").getBytes(StandardCharsets.UTF_8));
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setPlayerId("7");
        core.setApiKey("key");
        core.setUrl(url);
        core.setModeDebug(debug);
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
        InitProcessAsync.CLEAR(); // statics outlive the previous test's device
        if (ActivityDisplay.getInstance() != null) es.garriren.netip.entities.Config.removeObserver(ActivityDisplay.getInstance()); // and so does its display's config observer
        PlayerHost host = new PlayerHost();
        host.start();
        assertTrue(host.runUntil(60000, () -> host.current() instanceof ActivityDisplay));
        return host;
    }

    static int pixel(PlayerHost host, String name, int x, int y) throws Exception {
        byte[] png = Files.readAllBytes(host.screenshot(new File("target/w8/" + name + ".png")).toPath());
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(x, y);
    }

    @Test
    public void noActiveEventShowsTheNoEventsText() throws Exception {
        PlayerHost host = play("{\"events\":[{\"id\":1,\"end_date\":\"2000-01-01\",\"playlists\":[\"content_1\"]}]}", "http://127.0.0.1:9/", false, "");
        assertTrue(host.runUntil(20000, () -> host.current().findViewById(R.id.textNoEvents).getVisibility() == View.VISIBLE));
    }

    @Test
    public void imagesOfEachFormatFillTheirScaledZones() throws Exception {
        write("media/red.png", image(Bitmap.CompressFormat.PNG, Color.RED));
        write("media/green.jpg", image(Bitmap.CompressFormat.JPEG, Color.GREEN));
        write("media/blue.webp", image(Bitmap.CompressFormat.WEBP, Color.BLUE));
        // the first zone's first resource is out of its time, so the zone goes on to the next one
        PlayerHost host = play(playlist(zone(0, 0, 320, 540, "", "{\"id\":4,\"type\":\"image\",\"filename\":\"blue.webp\",\"timeout\":60,\"time\":{\"end_date\":\"2000-01-01\"}},"
                + "{\"id\":1,\"type\":\"image\",\"filename\":\"red.png\",\"timeout\":60}") + ","
                + zone(320, 0, 320, 540, "", "{\"id\":2,\"type\":\"image\",\"filename\":\"green.jpg\",\"timeout\":60}") + ","
                + zone(640, 0, 320, 540, "", "{\"id\":3,\"type\":\"image\",\"filename\":\"blue.webp\",\"timeout\":60}")), "http://127.0.0.1:9/", false, "},\"video\":{\"mode\":\"1920x1080\"");
        int[] seen = new int[3];
        assertTrue(host.runUntil(20000, () -> {
            try {
                for (int i = 0; i < 3; i++) seen[i] = pixel(host, "images", 320 + 640 * i, 540);
            } catch (Exception e) { throw new IllegalStateException(e); }
            return seen[0] == Color.RED && seen[2] == Color.BLUE && Color.green(seen[1]) > 200;
        }));
    }

    @Test
    public void zonesShowTheirBackgroundsAndTheMissingFileMessage() throws Exception {
        write("media/bg.png", image(Bitmap.CompressFormat.PNG, Color.YELLOW));
        HttpServer server = serve(Map.of("/bg.png", "x"));
        server.removeContext("/");
        byte[] cyan = image(Bitmap.CompressFormat.PNG, Color.CYAN);
        server.createContext("/", ex -> { ex.sendResponseHeaders(200, cyan.length); ex.getResponseBody().write(cyan); ex.close(); });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        String missing = "{\"id\":9,\"name\":\"gone\",\"type\":\"image\",\"filename\":\"gone.png\",\"timeout\":5}";
        PlayerHost host = play(playlist(zone(0, 0, 240, 540, ",\"background\":\"00ff00\"", missing) + ","
                + zone(240, 0, 240, 540, ",\"background\":\"file:bg.png\"", missing) + ","
                + zone(480, 0, 240, 540, ",\"background\":\"data:image/png;base64," + android.util.Base64.encodeToString(image(Bitmap.CompressFormat.PNG, Color.MAGENTA), android.util.Base64.NO_WRAP) + "\"", missing) + ","
                + zone(720, 0, 240, 540, ",\"background\":\"url:" + url + "bg.png\"", missing)), url, true, "},\"video\":{\"mode\":\"1920x1080\"");
        int[] expected = {Color.GREEN, Color.YELLOW, Color.MAGENTA, Color.CYAN};
        try {
            assertTrue(host.runUntil(20000, () -> {
                try {
                    for (int i = 0; i < 4; i++) if (pixel(host, "backgrounds", 240 + 480 * i, 540) != expected[i]) return false;
                } catch (Exception e) { throw new IllegalStateException(e); }
                return true;
            }));
            String missingText = host.current().getString(R.string.player_zone_resource_not_found, "gone.png", "gone");
            assertTrue(host.runUntil(10000, () -> ShadowToast.showedToast(missingText)));
        } finally {
            server.stop(0);
        }
    }
    @Test
    public void tickerRunsItsTextRssAndUrlsetItems() throws Exception {
        HttpServer server = serve(Map.of("/rss.xml", "<rss><channel><item><title>Rss title</title><description>rss text</description></item></channel></rss>",
                "/news.xml", "<urlset><url><news:title>Urlset title</news:title></url></urlset>"));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            PlayerHost host = play(playlist(zone(0, 440, 960, 100, "", "{\"id\":1,\"type\":\"ticker\",\"timeout\":60,\"properties\":{\"velocity\":\"5\",\"step\":\"10\"},"
                    + "\"extras\":[{\"type\":\"text\",\"content\":\"Hello ticker\"},{\"type\":\"rss\",\"content\":\"" + url + "rss.xml\"},{\"type\":\"rss\",\"content\":\"" + url + "news.xml\"}]}")), url, false, "");
            Set<String> seen = new HashSet<>();
            assertTrue(host.runUntil(30000, () -> {
                texts(host.current().findViewById(R.id.principal), seen);
                if (seen.isEmpty()) texts(host.current().findViewById(R.id.principal), seen);
                return seen.containsAll(Set.of("Hello ticker", "Rss title: rss text", "Urlset title"));
            }));
        } finally {
            server.stop(0);
        }
    }

    /** Full-screen playlists content_1..3 showing red, green and blue images for the given seconds. */
    static String colours(int seconds, String more) throws Exception {
        StringBuilder pl = new StringBuilder();
        int[] colour = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 1; i <= 3; i++) {
            write("media/c" + i + ".png", image(Bitmap.CompressFormat.PNG, colour[i - 1]));
            pl.append(i > 1 ? "," : "").append("\"content_").append(i).append("\":{\"id\":").append(i).append(",\"duration\":").append(seconds).append(",\"zones\":[")
                    .append(zone(0, 0, 1920, 1080, "", "{\"id\":" + i + ",\"type\":\"image\",\"filename\":\"c" + i + ".png\",\"timeout\":" + seconds + "}")).append("]}");
        }
        return "{\"events\":[{\"id\":1,\"playlists\":[\"content_1\"]}],\"playlists\":{" + pl + "}" + more + "}";
    }

    static boolean shows(PlayerHost host, long millis, int colour) {
        return host.runUntil(millis, () -> {
            try { return pixel(host, "colours", 960, 540) == colour; } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    @Test
    public void screenSaverPlaysItsPlaylistAfterInactivity() throws Exception {
        PlayerHost host = play(colours(60, ",\"screensaver\":{\"inactivity_timeout\":3,\"playlist\":3}"), "http://127.0.0.1:9/", false, "");
        assertTrue(shows(host, 20000, Color.RED));
        assertTrue(shows(host, 15000, Color.BLUE));
        assertEquals(PlayerController.PLAY_MODE.MODE_SCREEN_SAVER, PlayerController.GET_INSTANCE().getItemActual().getMode());
    }

    @Test
    public void happyHourPlaysAtTheEndOfTheEventPlaylist() throws Exception {
        PlayerHost host = play(colours(2, ",\"advertising_events\":[{\"type\":\"happy_hour\",\"playlists\":[\"content_2\"]}]"), "http://127.0.0.1:9/", false, "");
        assertTrue(shows(host, 20000, Color.RED));
        assertTrue(shows(host, 10000, Color.GREEN));
        assertTrue(shows(host, 10000, Color.RED));
    }

    @Test
    public void advertisingTimeRepeatInterruptsTheEvent() throws Exception {
        // A 20 s repeat's slots start at midnight; starting just after one, the event plays before the next.
        while (System.currentTimeMillis() / 1000 % 20 > 1) Thread.sleep(100);
        PlayerHost host = play(colours(60, ",\"advertising_events\":[{\"type\":\"time_repeat\",\"value\":\"20\",\"playlists\":[\"content_3\"]}]"), "http://127.0.0.1:9/", false, "");
        assertTrue(shows(host, 15000, Color.RED));
        assertTrue(shows(host, 25000, Color.BLUE));
        assertEquals(PlayerController.PLAY_MODE.MODE_ADVERTISING, PlayerController.GET_INSTANCE().getItemActual().getMode());
    }

    @Test
    public void remoteConditionInterruptsWithItsMappedPlaylist() throws Exception {
        PlayerHost host = play(colours(2, ",\"conditions\":{\"go\":\"content_3\"}"), "http://127.0.0.1:9/", false, "");
        assertTrue(shows(host, 20000, Color.RED));
        new ServerActions().executeAction(new DataConnection().setSource("platform").setAction("runcondition").setData("go"), ServerActions.ACTION_FROM.UDP);
        assertTrue(shows(host, 5000, Color.BLUE));
        assertEquals(PlayerController.PLAY_MODE.MODE_SERVER_ACTION, PlayerController.GET_INSTANCE().getItemActual().getMode());
        // the interrupt plays once, then the event comes back
        assertTrue(shows(host, 10000, Color.RED));
    }

    @Test
    public void htmlPageLoadsWithItsScriptBridge() throws Exception {
        write("media/page.html", "<html><body>page</body></html>".getBytes(StandardCharsets.UTF_8));
        PlayerHost host = play(colours(60, "").replace("[\"content_1\"]", "[\"content_4\"]").replace("\"content_1\":{", "\"content_4\":{\"id\":4,\"duration\":60,\"zones\":["
                + zone(0, 0, 1920, 1080, "", "{\"id\":4,\"type\":\"html\",\"filename\":\"page.html\",\"timeout\":60}") + "]},\"content_1\":{"), "http://127.0.0.1:9/", false, "");
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        assertTrue(host.runUntil(20000, () -> (web[0] = (android.webkit.WebView) find(host.current().findViewById(R.id.principal), android.webkit.WebView.class)) != null
                && String.valueOf(shadowOf(web[0]).getLastLoadedUrl()).startsWith("file://" + PlayerHost.file("media/page.html").getAbsolutePath() + "?")));
        es.garriren.netip.utils.WebDataScript sdk = (es.garriren.netip.utils.WebDataScript) shadowOf(web[0]).getJavascriptInterface("netipSDK");
        assertEquals("7", sdk.getPlayerId());
        sdk.runPlaylist("content_3");
        assertTrue(shows(host, 5000, Color.BLUE));
        assertEquals(PlayerController.PLAY_MODE.MODE_WEB_SCRIPT, PlayerController.GET_INSTANCE().getItemActual().getMode());
    }

    @Test
    public void htmlUrlShowsItsErrorLayoutAndReloadsOnceThePlatformAnswers() throws Exception {
        java.net.ServerSocket platform = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        int port = platform.getLocalPort();
        platform.close();
        String page = "http://127.0.0.1:" + port + "/page";
        PlayerHost host = play(playlist(zone(0, 0, 960, 540, "", "{\"id\":4,\"type\":\"html\",\"filename\":\"" + page + "\",\"timeout\":60}")),
                "http://127.0.0.1:" + port + "/", false, "},\"player\":{\"player_html_check_connection\":300");
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        assertTrue(host.runUntil(20000, () -> (web[0] = (android.webkit.WebView) find(host.current().findViewById(R.id.principal), android.webkit.WebView.class)) != null
                && page.equals(shadowOf(web[0]).getLastLoadedUrl())));
        // The web engine reports a time-out, as a device's does when the page's host does not answer.
        shadowOf(web[0]).getWebViewClient().onReceivedError(web[0], -8, "net::ERR_TIMED_OUT", page);
        View error = ((View) web[0].getParent()).findViewById(R.id.urlErrorDescription);
        assertEquals("net::ERR_TIMED_OUT", ((TextView) error).getText().toString());
        host.runUntil(1000, () -> false);
        assertEquals(0, shadowOf(web[0]).getReloadInvocations());
        // The platform answers again: the page is reloaded.
        try (java.net.ServerSocket back = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
            assertTrue(host.runUntil(5000, () -> shadowOf(web[0]).getReloadInvocations() == 1));
        }
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), type);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void displayEventOffRefusesPlayback() throws Exception {
        PlayerHost host = play(colours(60, ",\"display_events\":[{\"type\":\"off\"}]"), "http://127.0.0.1:9/", false, "");
        assertTrue(host.runUntil(20000, EventsController::isDisplayEventOFF));
        assertTrue(PlayerController.RUN(new String[]{"content_1"}, PlayerController.PLAY_MODE.MODE_SERVER_ACTION, null).startsWith("ERROR"));
    }

    /** The player's MediaPlayer, once it exists, started on the file it was given. */
    static boolean started(MediaPlayer[] mp, String name) {
        return mp[0] != null && shadowOf(mp[0]).getState() == ShadowMediaPlayer.State.STARTED
                && DataSource.toDataSource(PlayerHost.file(name).getAbsolutePath()).equals(shadowOf(mp[0]).getDataSource());
    }

    @Test
    public void videoShowsItsPosterThenPlaysItsFile() throws Exception {
        write("media/clip_1.mp4", new byte[16]);
        write("media/clip_poster.png", image(Bitmap.CompressFormat.PNG, Color.BLUE));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerHost.file("media/clip_1.mp4").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] mp = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = player);
        PlayerHost host = play(playlist(zone(0, 0, 960, 540, "", "{\"id\":1,\"type\":\"video\",\"filename\":\"clip_1.mp4\",\"timeout\":60}")), "http://127.0.0.1:9/", false, "},\"video\":{\"mode\":\"1920x1080\"");
        android.widget.ImageView[] poster = new android.widget.ImageView[1];
        assertTrue(host.runUntil(20000, () -> (poster[0] = host.current().findViewById(R.id.principal).findViewWithTag("VIDEO_POSTER")) != null
                && poster[0].getDrawable() instanceof android.graphics.drawable.BitmapDrawable));
        assertEquals(Color.BLUE, ((android.graphics.drawable.BitmapDrawable) poster[0].getDrawable()).getBitmap().getPixel(4, 4));
        SurfaceView[] view = new SurfaceView[1];
        assertTrue(host.runUntil(5000, () -> (view[0] = (SurfaceView) find(host.current().findViewById(R.id.principal), SurfaceView.class)) != null
                && !shadowOf(view[0]).getFakeSurfaceHolder().getCallbacks().isEmpty()));
        // the surface comes up, as the compositor would make it
        for (SurfaceHolder.Callback c : shadowOf(view[0]).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(view[0].getHolder());
        assertTrue(host.runUntil(5000, () -> started(mp, "media/clip_1.mp4")));
    }

    @Test
    public void audioPlaysItsFileUnderItsImage() throws Exception {
        write("media/song.mp3", new byte[16]);
        write("media/cover.png", image(Bitmap.CompressFormat.PNG, Color.GREEN));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerHost.file("media/song.mp3").getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer[] mp = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = player);
        PlayerHost host = play(playlist(zone(0, 0, 960, 540, "", "{\"id\":1,\"type\":\"audio\",\"filename\":\"song.mp3\",\"timeout\":60,\"properties\":{\"poster\":\"cover.png\"}}")), "http://127.0.0.1:9/", false, "},\"video\":{\"mode\":\"1920x1080\"");
        assertTrue(shows(host, 20000, Color.GREEN));
        assertTrue(host.runUntil(5000, () -> started(mp, "media/song.mp3")));
        // Cleared, as new events are: the zone's player is released.
        PlayerController.CLEAR();
        assertTrue(host.runUntil(5000, () -> shadowOf(mp[0]).getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void webAppLaunchesAndInactivityBringsTheDisplayBack() throws Exception {
        android.content.ComponentName target = new android.content.ComponentName("com.example.kiosk", "com.example.kiosk.Main");
        android.content.IntentFilter launcher = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        launcher.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(target);
        pm.addIntentFilterForActivity(target, launcher);
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        PlayerHost host = play(colours(60, ""), "http://127.0.0.1:9/", false, "},\"webApp\":{\"targetPackage\":\"com.example.kiosk\",\"activeScreen\":3000,\"modeNsignController\":true");
        assertTrue(host.runUntil(20000, () -> host.outside() != null));
        assertEquals(target, host.outside().getComponent());
        // the inactivity service runs, its alarm goes off and the display comes back on top
        android.content.Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(3000, service.getLongExtra("inactivityTime", 0));
        org.robolectric.Robolectric.buildService(ExternalAppInactivityController.ExternalAppService.class, service).create().startCommand(0, 1);
        android.app.AlarmManager alarms = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        android.app.Activity away = host.current();
        assertTrue(host.runUntil(5000, () -> host.current() != away && host.current() instanceof ActivityDisplay));
        assertTrue((host.current().getIntent().getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void pdfLinkOfAPageOpensThePdfViewer() throws Exception {
        write("media/page.html", "<html><body><a href='doc.pdf'>doc</a></body></html>".getBytes(StandardCharsets.UTF_8));
        write("media/doc.pdf", ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj "
                + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 60 80]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF").getBytes(StandardCharsets.US_ASCII));
        PlayerHost host = play(playlist(zone(0, 0, 960, 540, "", "{\"id\":4,\"type\":\"html\",\"filename\":\"page.html\",\"timeout\":60}")), "http://127.0.0.1:9/", false, "");
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        assertTrue(host.runUntil(20000, () -> (web[0] = (android.webkit.WebView) find(host.current().findViewById(R.id.principal), android.webkit.WebView.class)) != null));
        String pdf = "file://" + PlayerHost.file("media/doc.pdf").getAbsolutePath();
        shadowOf(web[0]).getWebViewClient().shouldOverrideUrlLoading(web[0], pdf);
        View[] viewer = new View[1];
        assertTrue(host.runUntil(5000, () -> (viewer[0] = find(host.current().findViewById(R.id.principal), es.garriren.netip.components.widget.MyPdfViewer.class)) != null));
        assertEquals(pdf, viewer[0].getTag());
    }

    @Test
    public void shuffledZonePlaysEachResourceInAnotherOrder() throws Exception {
        java.util.List<Integer> listed = java.util.List.of(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE, Color.GRAY);
        StringBuilder resources = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            write("media/s" + i + ".png", image(Bitmap.CompressFormat.PNG, listed.get(i)));
            resources.append(i > 0 ? "," : "").append("{\"id\":").append(i + 1).append(",\"type\":\"image\",\"filename\":\"s").append(i).append(".png\",\"timeout\":2}");
        }
        PlayerHost host = play(playlist(zone(0, 0, 960, 540, ",\"shuffle\":true", resources.toString())), "http://127.0.0.1:9/", false, "},\"video\":{\"mode\":\"1920x1080\"");
        java.util.List<Integer> seen = new java.util.ArrayList<>();
        assertTrue(host.runUntil(60000, () -> {
            try {
                int p = pixel(host, "shuffle", 960, 540);
                if (listed.contains(p) && !seen.contains(p)) seen.add(p);
            } catch (Exception e) { throw new IllegalStateException(e); }
            return seen.size() == 8;
        }));
        // one in 8! runs would see the listed order by chance
        assertTrue(!seen.equals(listed));
    }

    @Test
    public void usbAttachRunsItsConditionPlaylist() throws Exception {
        PlayerHost host = play(colours(60, ",\"conditions\":{\"nsign.usb_attached./dev/bus/usb/001/002\":\"content_3\"}"), "http://127.0.0.1:9/", false, "");
        assertTrue(shows(host, 20000, Color.RED));
        android.hardware.usb.UsbDevice device = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "reader", "1.0", new android.hardware.usb.UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() { public String getSerial(String p) { return "1"; } });
        host.current().sendBroadcast(new android.content.Intent(android.hardware.usb.UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(android.hardware.usb.UsbManager.EXTRA_DEVICE, device));
        assertTrue(shows(host, 5000, Color.BLUE));
        assertEquals(PlayerController.PLAY_MODE.MODE_SERIAL_PORT, PlayerController.GET_INSTANCE().getItemActual().getMode());
    }
}
