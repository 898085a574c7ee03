package es.garriren.netip.service_tasks.current_sync;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityActivation;
import es.garriren.netip.activity.ActivityRestore;
import es.garriren.netip.controllers.LogsController;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.service_tasks.current_sync.current_download.CurrentDownloadPlayer;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.download.DownloadItem;
import es.garriren.netip.utils.download.DownloadManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The platform's sync jobs run by a paired player against the stand-in (stubs/platform). */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final File SAMPLE = new File("stubs/platform/sample");
    private final PlayerHost host = new PlayerHost();

    @After
    public void stopSync() {
        if (host.current() != null) host.current().finish(); // a pairing screen's retries end with it
        host.step();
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
        PlayerHost.pair();
        Settings.reload();
        return dir;
    }

    /** One pass of the periodic sync (its timer left out, so passes do not overlap); true when it ends. */
    private boolean sync() {
        AtomicReference<Boolean> done = new AtomicReference<>();
        TimerController.REMOVE(UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC));
        UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).start((from, correct, all) -> done.set(correct), null);
        return host.runUntil(30000, () -> done.get() != null);
    }

    private static String read(File file) {
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void syncDownloadsAndUnpacksTheListUploadsTheResultReloadsConfigAndRunsTheActions() throws Exception {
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
        assertTrue(host.runUntil(10000, () -> read(new File(dir, "uploads/current-sync.result")).contains("\"resourceName\":\"image.png\"")));
        assertTrue(Config.getInstance().getCore() != null);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("PlaylistSmart [P1]")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("controller not associated")));

        Files.write(new File(dir, "actions.json").toPath(), "{\"reset\":\"true\"}".getBytes());
        new File(dir, "actions.json").setLastModified(System.currentTimeMillis() + 5000);
        assertTrue(sync());
        assertTrue(host.runUntil(10000, () -> host.current() instanceof ActivityRestore));
        assertEquals("S", host.current().getIntent().getStringExtra("mode"));
    }

    @Test
    public void uninstallExtraRebootAndUpdateActionsRunAndAnApkOfTheListIsInstalled() throws Exception {
        File dir = paired();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        // The display the sync runs for, as ActivityDisplay is: its screen gives the context.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayInterface display = (DisplayInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DisplayInterface.class},
                (proxy, method, args) -> method.getName().equals("getContext") ? screen : method.getReturnType() == boolean.class ? false : null);
        // The first sync runs with no display attached to it.
        UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).setDisplayInterface(null);
        PendingController.getInstance().setDisplayInterface(display);
        Files.write(new File(dir, "media/other.apk").toPath(), "APK".getBytes());
        Files.write(new File(dir, "actions.json").toPath(), "{\"uninstall\":\"com.other.app,com.none\",\"actions_extra\":\"com.other.app/data/x\"}".getBytes());
        assertTrue(sync());
        // An installed app is uninstalled through pm (not on this PATH: reported as an error), a missing one reported as such.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("First Command : pm uninstall com.other.app")));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Package not found [com.none]")));
        assertTrue(host.runUntil(5000, () -> host.outside() != null));
        assertEquals("com.other.app", host.outside().getPackage());
        assertEquals("data/x", host.outside().getStringExtra("ACTION_EXTRA"));
        // The APK goes to the system installer; its package unread, it is taken as installed.
        assertTrue(host.runUntil(20000, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Assumed it has been installed"))));
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());

        UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).setDisplayInterface(display);
        Files.write(new File(dir, "actions.json").toPath(), "{\"reboot\":\"true\",\"update_core\":\"true\"}".getBytes());
        new File(dir, "actions.json").setLastModified(System.currentTimeMillis() + 5000);
        assertTrue(sync());
        // The reboot falls through the device policy and the shell (refused, stubs/device/reboot) to PowerManager, then stays pending.
        assertEquals(1, shadowOf(screen.getSystemService(PowerManager.class)).getRebootReasons().size());
        PendingController.PendingAction reboot = PendingController.getInstance().get(PendingController.TYPE_ACTIONS.REBOOT);
        assertTrue(reboot != null);
        assertTrue(host.runUntil(10000, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("No need update [message:No update]"))));
        reboot.remove();
        PendingController.getInstance().setDisplayInterface(null);
    }

    @Test
    public void eachDownloadedFileReportsItsStatus() throws Exception {
        File dir = paired();
        assertTrue(sync());
        String status = read(new File(dir, "uploads/resourcestatus"));
        for (String name : new String[]{"config.json", "events.json", "image.png"}) assertTrue(status, status.contains(name + " OK\n"));
    }

    @Test
    public void logsOfPastDaysAreGzippedAndUploadedAndOnesPastRetentionRemoved() throws Exception {
        File dir = paired();
        Files.write(new File(dir, "media/config.json").toPath(), "{\"logs\":{\"upload_range\":\"\",\"time_between_uploads\":0}}".getBytes());
        String yesterday = Constants.TODAY_FORMATTED(-1), old = Constants.TODAY_FORMATTED(-10);
        PlayerHost.file(Constants.DIRECTORY_LOGS).mkdirs();
        Files.write(PlayerHost.file(Constants.DIRECTORY_LOGS + "/player." + yesterday).toPath(), "a log line".getBytes());
        Files.write(PlayerHost.file(Constants.DIRECTORY_LOGS + "/player." + old + ".gz").toPath(), "old".getBytes());
        java.lang.reflect.Field made = LogsController.class.getDeclaredField("instance");
        made.setAccessible(true);
        made.set(null, null); // a fresh process: the start-up makes the controller anew and has it follow the config
        Config.addObserver(LogsController.getInstance());
        assertTrue(sync());
        File uploaded = new File(dir, "uploads/player." + yesterday + ".gz");
        assertTrue(host.runUntil(15000, () -> uploaded.isFile() && !PlayerHost.file(Constants.DIRECTORY_LOGS + "/player." + yesterday + ".gz").exists()));
        try (InputStream in = new GZIPInputStream(new FileInputStream(uploaded))) {
            assertEquals("a log line", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertFalse(PlayerHost.file(Constants.DIRECTORY_LOGS + "/player." + old + ".gz").exists());
    }

    @Test
    public void aPlatformAnswering499RestoresThePlayer() throws Exception {
        File dir = paired();
        assertTrue(new File(dir, "restore").createNewFile());
        new UpdateCurrentSyncThread(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC, null, null).start();
        assertTrue(host.runUntil(10000, () -> host.current() instanceof ActivityRestore));
        assertTrue(host.runUntil(30000, () -> host.current() instanceof ActivityActivation));
        assertEquals("", Constants.PLAYER_ID);
    }

    @Test
    public void aFileFailingItsHashGoesToErrorsAndTheNextSyncResumesFromThem() throws Exception {
        File dir = paired();
        assertTrue(sync());
        Files.write(new File(dir, "extra.txt").toPath(), "damaged".getBytes());
        String media = PlayerHost.file("media").getAbsolutePath();
        CurrentDownloadPlayer player = new CurrentDownloadPlayer(media);
        DownloadManager manager = new DownloadManager(new File(player.getTemporal())).setFileUtils(new FileUtils()).addInterface(player)
                .add(Arrays.asList(new Gson().fromJson("[{\"url\":\"" + Settings.getInstance().getCore().getUrl() + "files/extra.txt\",\"name\":\"extra.txt\","
                        + "\"hash\":\"" + new FileUtils().getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_MD5, "good") + "\"}]", DownloadItem[].class)));
        manager.start();
        manager.join(20000);
        File errors = new File(player.getTemporal(), "current-sync.errors");
        assertTrue(read(errors).contains("INCONSISTENT_HASH"));
        assertFalse(PlayerHost.file("media/extra.txt").exists());
        assertTrue(read(new File(dir, "uploads/resourcestatus")).contains("extra.txt ERROR\n"));

        Files.write(new File(dir, "extra.txt").toPath(), "good".getBytes());
        assertTrue(sync()); // the platform has nothing new ({}): the errors are fetched again
        assertEquals("good", read(PlayerHost.file("media/extra.txt")));
        assertFalse(errors.exists());
        assertTrue(read(PlayerHost.file("media/current-sync.hashes")).contains("extra.txt"));
    }
}
