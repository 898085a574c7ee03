package es.garriren.netip.utils;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.PlayerHost;
import es.garriren.netip.managers.PermissionsManager;
import es.garriren.netip.service_tasks.server_actions.DataConnection;
import es.garriren.netip.service_tasks.server_actions.ServerActions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    static JsonObject action(String action, String data, String... extras) {
        DataConnection dc = new DataConnection().setSource("platform").setAction(action).setData(data);
        for (int i = 0; i < extras.length; i += 2) dc.setExtra(extras[i], extras[i + 1]);
        return new Gson().toJsonTree(new ServerActions().executeAction(dc, ServerActions.ACTION_FROM.RABBIT_MQ)).getAsJsonObject();
    }

    @Test
    public void oldPreferencesMigrateIntoTheSettingsFile() {
        // A player paired by an older version kept its keys in the shared preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("license", "lic=L-123").putString("playerId", "P9").putString("apiKey", "K-secret").commit();
        // What the display screen does first.
        new Migrations().migrate(preferences, NsignApplication.checkLicense(preferences.getString("license", "")));
        Settings.reload();
        assertEquals("L-123", Constants.LICENSE);
        assertEquals("P9", Constants.PLAYER_ID);
        assertEquals("K-secret", Constants.API_KEY);
        assertFalse(preferences.contains("playerId") || preferences.contains("apiKey"));
    }

    @Test
    public void startAsksForThePermissionsAndLogFilesAreWrittenListedSentAndRemoved() throws Exception {
        // Started as Android does: the player asks for its permissions, and the host allows them as a user would.
        PlayerHost host = new PlayerHost();
        host.start();
        assertArrayEquals(PermissionsManager.getInstance().getPermissions(), shadowOf(host.current()).getLastRequestedPermission().requestedPermissions);
        assertTrue(host.runUntil(5000, () -> PermissionsManager.getInstance().hasWritePermission()));
        // The shutdown broadcast closes the day's file; the next entry opens it again.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        host.runUntil(200, () -> false);
        Logger.i(this, "logs", "marker-logs");
        String today = Constants.PACKAGE_NAME + "." + Constants.TODAY_FORMATTED();
        File file = PlayerHost.file(Constants.DIRECTORY_LOGS + "/" + today);
        assertTrue(host.runUntil(5000, () -> {
            try {
                return file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("marker-logs");
            } catch (Exception e) {
                return false;
            }
        }));
        assertTrue(action("getlogs", "", "method", "list").get("data").getAsString().contains(today));
        JsonObject get = action("getlogs", today, "method", "get", "send_to", "base64");
        assertTrue(get.get("data").getAsString().startsWith("H4sI"));
        assertEquals("{\"" + today + ".gz\":true}", action("getlogs", today + ".gz", "method", "remove").get("data").getAsString());
        assertEquals("ERROR", action("getlogs", "nothing", "method", "get").getAsJsonObject("response").get("result").getAsString());
    }

    @Test
    public void platformSetsNetworkRotationAndTimeZone() {
        TimeZone zone = TimeZone.getDefault();
        try {
            JsonObject set = action("set", "", "network", "WIFI:S:home;P:secret;T:wpa", "rotation", "auto:1;angle:0");
            JsonObject results = new Gson().fromJson(set.get("data").getAsString(), JsonObject.class);
            assertEquals("OK", results.get("network").getAsString());
            assertEquals("OK_ROTATION_AUTO,OK_ROTATION_ANGLE_PREVIOUS", results.get("rotation").getAsString());
            WifiConfiguration home = app.getSystemService(WifiManager.class).getConfiguredNetworks().get(0);
            assertEquals("\"home\"", home.SSID);
            assertEquals("\"secret\"", home.preSharedKey);
            assertEquals(1, android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0));
            action("ACTION_DATE_TIME_ZONE", "", "zone", "Pacific/Auckland");
            assertEquals("Pacific/Auckland", TimeZone.getDefault().getID());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void platformLocaleReachesTheLocaleCode() {
        // This host has no ActivityManagerNative configuration to edit and is not rooted: the locale stays, the reason is logged.
        String[][] cases = {{"fr_FR", "Can not update locale to fr_FR, not a Rooted device"}, {"fr-FR", "has wrong format"}, {"en_US", "just updated."}};
        for (String[] c : cases) {
            assertEquals("{\"locale\":\"OK\"}", action("set", "", "locale", c[0]).get("data").getAsString());
            assertTrue(c[0], new PlayerHost().runUntil(2000, () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("setLocale[" + c[0] + "]] " ) && l.msg.contains(c[1]))));
        }
        assertEquals(Locale.US, Locale.getDefault());
        assertEquals(Locale.US, app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void networkAndRotationStrings() {
        String[][] cases = {
                {"WIFI:S:home;;T:WPA", "ERROR_PARAM>"},
                {"WIFI:S:home;T:WPA2", "ERROR_TYPE_UNKNOWN>T:WPA2"},
                {"WIFI:S:home;M:static;I:10.0.0.9", "ERROR_STATIC_EMPTY_PARAMS>I:10.0.0.9;G:"},
                {"WIFI:S:home;I:10.0.0.300", "ERROR_IP_FORMAT>I:10.0.0.300"},
                {"WIFI:S:home;N:99999999999", "ERROR_MASK>N:99999999999"},
                {"WIFI:REMOVE:", "ERROR_REMOVE_NETWORK_NO_NAME"},
                {"BLUETOOTH:on", "ERROR_WRONG_DATA"}};
        for (String[] c : cases) assertEquals(c[0], c[1], es.garriren.netip.managers.NetworkManager.set(app, c[0]));
        assertEquals("ERROR_ROTATION_ANGLE", new SystemCommandActions().setRotation("angle:45"));
        assertEquals("", new SystemCommandActions().setRotation("auto"));
        assertEquals("ERROR_EMPTY_VALUE", new SystemCommandActions().setRotation(""));
    }
}
