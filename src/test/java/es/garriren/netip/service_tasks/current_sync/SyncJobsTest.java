package es.garriren.netip.service_tasks.current_sync;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityRestore;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The platform's sync jobs (JOBS.md C1, C6, C8, C9) run by a paired player against the stand-in (stubs/platform). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final File SAMPLE = new File("stubs/platform/sample");
    private final PlayerHost host = new PlayerHost();

    @After
    public void stopSync() {
        UpdateCurrentSync.remove(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC);
        TimerController.CLEAR();
        WatchService.force_stop();
    }

    /** A copy of the sample content, and the player paired with the stand-in serving it. */
    private static File paired() throws Exception {
        File dir = Files.createTempDirectory("platform").toFile();
        for (String name : new String[]{"media/config.json", "media/events.json", "media/image.png"}) {
            new File(dir, name).getParentFile().mkdirs();
            Files.copy(new File(SAMPLE, name).toPath(), new File(dir, name).toPath());
        }
        PlayerHost.provision(PlayerHost.platform(dir));
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setLicense("LICTEST1");
        core.setPlayerId("1000");
        core.setApiKey("key");
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
        Settings.reload();
        return dir;
    }

    /** One pass of the periodic sync, as its timer starts it; true when it ends. */
    private boolean sync() {
        AtomicReference<Boolean> done = new AtomicReference<>();
        UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).start((from, correct, all) -> done.set(correct), null);
        return host.runUntil(30000, () -> done.get() != null);
    }

    private static String read(File file) throws Exception {
        return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void c1SyncDownloadsAndUnpacksTheListUploadsTheResultReloadsConfigAndRunsTheActions() throws Exception {
        File dir = paired();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "media/pack.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.txt"));
            zip.write("inner".getBytes());
        }
        try (ServerSocket watch = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            watch.setSoTimeout(10000);
            Files.write(new File(dir, "actions.json").toPath(), ("{\"playlist\":\"P1\",\"display\":\"power_on\",\"watch\":\"start:127.0.0.1:"
                    + watch.getLocalPort() + "\"}").getBytes());
            assertTrue(sync());
            watch.accept().close();
        }
        for (String name : new String[]{"image.png", "config.json", "events.json", "inner.txt", "current-sync.hashes"})
            assertTrue(name, PlayerHost.file("media/" + name).isFile());
        assertEquals("inner", read(PlayerHost.file("media/inner.txt")));
        assertTrue(read(PlayerHost.file("media/current-sync.hashes")).contains("inner.txt"));
        assertTrue(host.runUntil(10000, () -> {
            try {
                return read(new File(dir, "uploads/current-sync.result")).contains("\"resourceName\":\"image.png\"");
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(Config.getInstance().getCore() != null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("PlaylistSmart [P1]")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("controller not associated")));

        Files.write(new File(dir, "actions.json").toPath(), "{\"reset\":\"true\"}".getBytes());
        new File(dir, "actions.json").setLastModified(System.currentTimeMillis() + 5000);
        assertTrue(sync());
        assertTrue(host.runUntil(10000, () -> host.current() instanceof ActivityRestore));
        assertEquals("S", host.current().getIntent().getStringExtra("mode"));
    }
}
