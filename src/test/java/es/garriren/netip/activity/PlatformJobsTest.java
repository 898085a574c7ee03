package es.garriren.netip.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import es.garriren.netip.BuildConfig;
import es.garriren.netip.PlayerHost;
import es.garriren.netip.R;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.service_tasks.ActivationAsync;
import es.garriren.netip.service_tasks.InitProcessAsync;
import es.garriren.netip.service_tasks.UpdateCore;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs of the start, the screens and the platform, run against the platform stand-in (stubs/platform). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlatformJobsTest {

    private static final File SAMPLE = new File("stubs/platform/sample");
    private final PlayerHost host = new PlayerHost();

    /** Statics outlive a test here, not a process: the start-up routine and its timers begin anew, as at a restore's end, and no platform is left set. */
    @Before
    @After
    public void freshProcess() {
        if (host.current() != null) host.current().finish(); // a pairing screen's retries end with it
        host.step();
        TimerController.CLEAR();
        InitProcessAsync.CLEAR();
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setUrl("");
        core.setMediaProjection(false);
        Settings.getInstance().setCore(core);
        Settings.getInstance().restore(false);
    }

    /** A provisioned, paired player started against the stand-in serving the given content. */
    private void startPaired(File content, boolean capture) throws Exception {
        PlayerHost.provision(PlayerHost.platform(content));
        PlayerHost.pair();
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setMediaProjection(capture);
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
        host.start();
    }

    /** Waits for the start-up's count-down and presses Skip. */
    private void skipToDisplay() {
        assertTrue(host.runUntil(60000, () -> host.current() instanceof ActivityInit
                && host.current().findViewById(R.id.initSkip).getVisibility() == View.VISIBLE));
        host.current().findViewById(R.id.initSkip).performClick();
        assertTrue(host.runUntil(20000, () -> host.current() instanceof ActivityDisplay));
    }

    private View click(int id) {
        View view = host.current().findViewById(id);
        view.performClick();
        host.step();
        return view;
    }

    private static File copyOfSample(boolean withTheme) throws Exception {
        File dir = Files.createTempDirectory("platform").toFile();
        for (String name : new String[]{"media/config.json", "media/events.json", "media/image.png", "theme/theme.zip"}) {
            if (!withTheme && name.startsWith("theme")) continue;
            new File(dir, name).getParentFile().mkdirs();
            Files.copy(new File(SAMPLE, name).toPath(), new File(dir, name).toPath());
        }
        return dir;
    }

    @Test
    public void startCreatesTheApplicationAndLaunchesInit() throws Exception {
        startPaired(SAMPLE, false);
        assertTrue(host.current() instanceof ActivityInit);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), Constants.PACKAGE_NAME);
        assertEquals(BuildConfig.VERSION_NAME, Constants.VERSION_NAME);
        assertEquals(Constants.VERSION_NAME.contains("-IIYAMA"), Constants.IS_IIYAMA_DEVICE);
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void initRunsItsStepsFetchesThemeAndContentThenSkipsToDisplay() throws Exception {
        startPaired(SAMPLE, false);
        assertTrue(host.runUntil(10000, () -> ((TextView) ((TextSwitcher) host.current().findViewById(R.id.themeInfo)).getCurrentView()).length() > 0));
        skipToDisplay();
        assertTrue(PlayerHost.file("theme/theme.zip").isFile());
        assertTrue(host.runUntil(20000, () -> PlayerHost.file("media/events.json").isFile() && PlayerHost.file("media/image.png").isFile()));
    }

    @Test
    public void unpairedPlayerIsRefusedWithACodeThenPairsAndSavesItsIdAndKey() throws Exception {
        Settings.getInstance().restore(false);
        // A pairing screen of an earlier test may still end its theme step and try to pair: with no platform set, it only shows an error.
        host.runUntil(1500, () -> false);
        PlayerHost.provision(PlayerHost.platform(SAMPLE));
        host.start();
        AtomicReference<Activity> pairing = new AtomicReference<>();
        assertTrue(host.runUntil(40000, () -> {
            if (host.current() instanceof ActivityActivation && Constants.PLAYER_ID.isEmpty()) pairing.set(host.current());
            return host.current() instanceof ActivityInit && Constants.PLAYER_ID.length() > 0;
        }));
        // Refused first (no license posted: the stand-in answers ERROR with a license of its own, and its QR image), paired on the retry.
        assertTrue(pairing.get() != null);
        ImageView qr = pairing.get().findViewById(R.id.activationQR);
        assertTrue(host.runUntil(5000, () -> qr.getVisibility() == View.VISIBLE && qr.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0));
        assertTrue(Constants.LICENSE.matches("[0-9A-F]{12}"));
        Settings.reload();
        assertTrue(Constants.PLAYER_ID.matches("\\d+"));
        assertEquals(36, Constants.API_KEY.length());
        assertTrue(new FileUtils().getFileData(PlayerHost.file(".settings.json")).contains(Constants.PLAYER_ID));
    }

    @Test
    public void unpairedPlayerRetriesAnUnreachablePlatformUntilItAnswers() throws Exception {
        Settings.getInstance().restore(false);
        host.runUntil(1500, () -> false);
        PlayerHost.provision("http://127.0.0.1:9/");
        host.start();
        assertTrue(host.runUntil(40000, () -> host.current() instanceof ActivityActivation));
        host.runUntil(2000, () -> false);
        PlayerHost.provision(PlayerHost.platform(SAMPLE));
        assertTrue(host.runUntil(60000, () -> Constants.PLAYER_ID.length() > 0));
    }

    @Test
    public void displayPlaysTheEventsImageAndKeysToggleDebugAndOpenTheMenu() throws Exception {
        startPaired(SAMPLE, false);
        skipToDisplay();
        Activity display = host.current();
        assertTrue(host.runUntil(20000, () -> {
            View image = display.findViewById(R.id.principal);
            return findImage(image) != null;
        }));
        assertEquals(View.GONE, display.findViewById(R.id.textNoEvents).getVisibility());
        boolean debug = Settings.getInstance().isModeDebug();
        display.onKeyDown(KeyEvent.KEYCODE_INFO, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertNotEquals(debug, Settings.getInstance().isModeDebug());
        display.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(display.findViewById(R.id.menuInfo) != null);
        display.onBackPressed();
        assertTrue(display.findViewById(R.id.themeMain) == null);
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageView found = findImage(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void menuEntriesToggleDebugUpdateCheckRebootCancelInfoAndRestore() throws Exception {
        startPaired(SAMPLE, false);
        skipToDisplay();
        ActivityDisplay display = (ActivityDisplay) host.current();
        boolean debug = Settings.getInstance().isModeDebug();
        display.onBackPressed();
        click(R.id.menuToggleModeDebug);
        assertNotEquals(debug, Settings.getInstance().isModeDebug());
        display.onBackPressed();
        click(R.id.menuUpdateAPK);
        assertTrue(host.runUntil(10000, () -> ShadowToast.showedToast("No update[OK]")));
        display.onBackPressed();
        click(R.id.menuCheckHashes);
        display.onBackPressed();
        click(R.id.menuReboot);
        assertTrue(display.findViewById(R.id.dialogConfirm) != null);
        click(R.id.dialogCancel);
        assertTrue(display.findViewById(R.id.themeMain) == null);
        display.onBackPressed();
        click(R.id.menuInfo);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof ActivityInfo));
        click(R.id.infoBack);
        assertTrue(host.runUntil(5000, () -> host.current() == display));
        display.onBackPressed();
        click(R.id.menuRestore);
        click(R.id.dialogConfirm);
        assertTrue(host.runUntil(30000, () -> host.current() instanceof ActivityActivation));
    }

    @Test
    public void menuModulesLaunchesTheModulePendingListsItsActionsAndSystemOpensTheSettingsApp() throws Exception {
        File content = copyOfSample(true);
        Files.write(new File(content, "media/config.json").toPath(), "{\"core\":{\"modules_extra\":[\"com.example.module\"]}}".getBytes());
        for (String app : new String[]{"com.example.module", "com.android.settings"}) {
            ComponentName main = new ComponentName(app, app + ".Main");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        startPaired(content, false);
        skipToDisplay();
        ActivityDisplay display = (ActivityDisplay) host.current();
        assertTrue(host.runUntil(20000, () -> es.garriren.netip.entities.Config.getInstance().getCore() != null && es.garriren.netip.entities.Config.getInstance().getCore().getModulesExtra().length == 1));
        display.onBackPressed();
        click(R.id.menuModules);
        ViewGroup modules = display.findViewById(R.id.themeButtons);
        View module = modules.findViewWithTag("com.example.module");
        module.performClick();
        host.step();
        assertEquals("com.example.module", host.outside().getComponent().getPackageName());

        PendingController.getInstance().reboot();
        display.onBackPressed();
        assertEquals(View.VISIBLE, display.findViewById(R.id.menuPending).getVisibility());
        click(R.id.menuPending);
        assertEquals(display.getString(R.string.pending_actions_literal_reboot), ((TextView) display.findViewById(R.id.dialogPendingText)).getText().toString());
        click(R.id.dialogCancel);
        assertTrue(host.runUntil(5000, () -> PendingController.getInstance().getNum() == 0));

        display.onBackPressed();
        click(R.id.menuSystem);
        assertEquals("com.android.settings", host.outside().getComponent().getPackageName());
    }

    @Test
    public void infoShowsPlayerDataAndEachListThenBrowserAndSettings() throws Exception {
        startPaired(SAMPLE, false);
        skipToDisplay();
        host.current().onBackPressed();
        click(R.id.menuInfo);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof ActivityInfo));
        LinearLayout list = host.current().findViewById(R.id.infoList);
        String ok = host.current().getString(R.string.info_result_ok);
        assertTrue(host.runUntil(15000, () -> rows(list).contains(ok)));
        for (int id : new int[]{R.id.infoBtnFile, R.id.infoBtnFileTheme, R.id.infoBtnTemp, R.id.infoBtnTempTheme, R.id.infoBtnCameras, R.id.infoBtnUSBs}) {
            click(id);
            assertTrue(host.runUntil(5000, () -> list.getChildCount() > 0));
        }
        click(R.id.infoBtnFile);
        assertTrue(host.runUntil(40000, () -> rows(list).contains("image.png=")));

        Activity info = host.current();
        String url = Settings.getInstance().getCore().getUrl();
        click(R.id.infoBrowser);
        assertTrue(host.runUntil(5000, () -> host.outside() != null && Intent.ACTION_VIEW.equals(host.outside().getAction())));
        assertEquals(url, host.outside().getDataString());
        host.launch(new Intent(info, ActivityBrowserTest.class)); // no screen of the player opens it; it is started by intent
        assertEquals(url, shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl());
        ((EditText) host.current().findViewById(R.id.textUri)).setText(url + "files/media/config.json");
        click(R.id.buttonGo);
        assertEquals(url + "files/media/config.json", shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadedUrl());
        click(R.id.buttonBack);
        assertTrue(host.runUntil(5000, () -> host.current() == info));

        click(R.id.infoBtnSettings);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof ActivitySettings));
        ((EditText) host.current().findViewById(R.id.settingsUrl)).setText(url + "x/");
        click(R.id.settingsSave);
        assertTrue(host.runUntil(5000, () -> host.current() == info));
        assertEquals(url + "x/", Settings.getInstance().getCore().getUrl());
        click(R.id.infoBtnSettings);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof ActivitySettings));
        click(R.id.settingsClear);
        assertTrue(host.runUntil(10000, () -> host.current() instanceof ActivityRestore));
        assertTrue(host.runUntil(30000, () -> host.current() instanceof ActivityActivation));
        assertEquals("", Constants.PLAYER_ID);
    }

    private static String rows(LinearLayout list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView value = list.getChildAt(i).findViewById(R.id.infoItemValue);
            TextView title = list.getChildAt(i).findViewById(R.id.infoItemTitle);
            sb.append(title == null ? "" : title.getText()).append('=').append(value == null ? "" : value.getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void restoreInEachModeClearsThePlayerAndReturnsToPairing() throws Exception {
        PlayerHost.provision(PlayerHost.platform(SAMPLE));
        for (String mode : new String[]{"S", "R", "P"}) {
            PlayerHost.pair();
            PlayerHost.file("media").mkdirs();
            new FileUtils().writeData(PlayerHost.file("media/events.json"), "{}");
            host.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityRestore.class).putExtra("mode", mode));
            assertTrue(mode, host.runUntil(30000, () -> host.current() instanceof ActivityActivation));
            assertEquals("", Constants.PLAYER_ID);
            assertEquals(mode.equals("S") ? "LICTEST1" : "", Settings.getInstance().getCore().getLicense());
            assertFalse(PlayerHost.file("media/events.json").exists());
        }
    }

    @Test
    public void captureOnAsksForTheTokenAndARefusalTurnsCaptureOffThenDisplay() throws Exception {
        startPaired(SAMPLE, true);
        assertTrue(host.runUntil(60000, () -> host.current() instanceof ActivityInit
                && host.current().findViewById(R.id.initSkip).getVisibility() == View.VISIBLE));
        host.current().findViewById(R.id.initSkip).performClick();
        assertTrue(host.runUntil(20000, () -> host.current() instanceof ActivityMediaProjectionToken));
        Activity token = host.current();
        assertTrue(host.runUntil(5000, () -> host.request() != null && host.request().requestCode == 5001));
        shadowOf(token).callOnActivityResult(5001, Activity.RESULT_CANCELED, null);
        assertFalse(MediaProjectionScreenCapture.getInstance().isEnabled());
        assertTrue(host.runUntil(10000, () -> host.current() instanceof ActivityDisplay));
    }

    @Test
    public void overlayRefusedOpensThePermissionsHelpAndBackReturns() throws Exception {
        startPaired(SAMPLE, false);
        skipToDisplay();
        Activity display = host.current();
        display.onRequestPermissionsResult(202, new String[0], new int[0]);
        assertTrue(host.runUntil(5000, () -> host.current() instanceof ActivityPermissions));
        click(R.id.buttonBack);
        assertTrue(host.runUntil(5000, () -> host.current() == display));
    }

    @Test
    public void themeFromTheZipShowsItsBackgroundLogoAndColours() throws Exception {
        startPaired(SAMPLE, false);
        assertTrue(host.runUntil(30000, () -> PlayerHost.file("theme/theme.zip").isFile()
                && ((ImageView) host.current().findViewById(R.id.themeLogo)).getDrawable() instanceof BitmapDrawable
                && host.current().findViewById(R.id.themeBackground).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) host.current().findViewById(R.id.themeBackground).getBackground()).getColor() == 0xFF1E3A5F));
    }

    @Test
    public void themeMissingKeepsTheDefaultLogo() throws Exception {
        startPaired(copyOfSample(false), false);
        assertTrue(host.runUntil(60000, () -> host.current().findViewById(R.id.initSkip).getVisibility() == View.VISIBLE));
        assertFalse(PlayerHost.file("theme/theme.zip").exists());
        ImageView logo = host.current().findViewById(R.id.themeLogo);
        assertFalse(logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 48);
    }

    @Test
    public void infoUploadAnswersOkAndAnUnreachablePlatformMarksItForTheNextSync() throws Exception {
        PlayerHost.provision(PlayerHost.platform(SAMPLE));
        assertEquals("OK", new GetInfoManager().setContext(RuntimeEnvironment.getApplication()).send());
        assertFalse(GetInfoManager.isSendInNextCurrent());
        PlayerHost.provision("http://127.0.0.1:9/");
        assertNotEquals("OK", new GetInfoManager().setContext(RuntimeEnvironment.getApplication()).send());
        assertTrue(GetInfoManager.isSendInNextCurrent());
    }

    @Test
    public void updateCheckAgainstThePlatformFindsNoUpdate() throws Exception {
        PlayerHost.provision(PlayerHost.platform(SAMPLE));
        AtomicReference<Boolean> done = new AtomicReference<>();
        UpdateCore.execute(null, false, (correct, message) -> done.set(correct));
        assertTrue(host.runUntil(10000, () -> done.get() != null));
        assertTrue(done.get());
    }

    @Test
    public void platformUnreachableStillRunsTheStartUpToAnEmptyDisplay() throws Exception {
        PlayerHost.provision("http://127.0.0.1:9/");
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setPlayerId("1000");
        core.setApiKey("key");
        Settings.getInstance().setCore(core);
        Settings.getInstance().save();
        host.start();
        skipToDisplay();
        Activity display = host.current();
        host.runUntil(5000, () -> false);
        assertEquals(display, host.current());
        assertEquals(0, ((android.view.ViewGroup) display.findViewById(R.id.principal)).getChildCount());
    }

    @Test
    public void wrongControlHashAfterActivationStillPairs() throws Exception {
        File content = copyOfSample(true);
        PlayerHost.provision(PlayerHost.platform(content));
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setLicense("LICHASH1");
        Settings.getInstance().setCore(core);
        new ActivationAsync(null).run();
        assertEquals("1000", Constants.PLAYER_ID);
        Files.write(new File(content, "media/extra.txt").toPath(), "new".getBytes());
        Settings.getInstance().restore(true);
        ActivationAsync again = new ActivationAsync(null);
        again.run();
        assertEquals("", again.getError());
        assertEquals("1000", Constants.PLAYER_ID);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Wrong control hash")));
    }
}
