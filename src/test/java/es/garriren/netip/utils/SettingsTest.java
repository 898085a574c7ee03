package es.garriren.netip.utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Calendar;

import es.garriren.netip.PlayerHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsFileIsReadAndWrittenBackWithTheKeyMasked() throws Exception {
        File file = PlayerHost.file(".settings.json");
        file.getParentFile().mkdirs();
        String masked = new Utilities().mask("secret-key", "LIC1");
        new FileUtils().writeData(file, "{\"core\":{\"license\":\"LIC1\",\"playerId\":\"42\",\"apiKey\":\"" + masked
                + "\",\"url\":\"http://platform.test\",\"mode_debug\":true},\"queue_manager\":{\"host\":\"mq\",\"virt\":\"v\"}}");
        Settings.reload();
        assertEquals("LIC1", Constants.LICENSE);
        assertEquals("42", Constants.PLAYER_ID);
        assertEquals("secret-key", Constants.API_KEY);
        assertTrue(Settings.getInstance().isModeDebug());
        assertEquals("v", Settings.getInstance().getQueueManager().getVirtual());

        Settings.getInstance().save();
        JSONObject core = new JSONObject(new FileUtils().getFileData(file)).getJSONObject("core");
        assertEquals(masked, core.getString("apiKey"));
        assertNotEquals("secret-key", core.getString("apiKey"));

        Settings.getInstance().restore(true);
        assertEquals("", Constants.PLAYER_ID);
        assertEquals("", Constants.API_KEY);
        assertEquals("LIC1", Constants.LICENSE);
        Settings.getInstance().restore(false);
        assertEquals("", Constants.LICENSE);
    }

    @Test
    public void urlsAndDatesFollowTheSettings() {
        PlayerHost.provision("http://platform.test");
        assertEquals("http://platform.test/ws/current-sync", Constants.MAKE_URL("ws/current-sync"));
        PlayerHost.provision("http://platform.test/base/");
        assertEquals("http://platform.test/base/ws/update", Constants.MAKE_URL("ws/update"));

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(String.format("%tF", yesterday), Constants.TODAY_FORMATTED(-1));
        assertEquals(String.format("%tF", Calendar.getInstance()), Constants.TODAY_FORMATTED());
    }
}
