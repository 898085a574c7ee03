package es.garriren.netip.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.R;
import es.garriren.netip.utils.Settings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class StartTest {

    @Test
    public void pairedPlayerStartsOnTheInitScreenWithItsFirstStep() {
        Settings.CoreConfig core = new Settings.CoreConfig(Settings.getInstance().getCore());
        core.setPlayerId("7");
        core.setApiKey("key");
        Settings.getInstance().setCore(core);
        PlayerHost host = new PlayerHost();
        List<String> shown = new ArrayList<>();
        host.onCreated = activity -> {
            TextSwitcher switcher = activity.findViewById(R.id.themeInfo);
            for (int i = 0; switcher != null && i < switcher.getChildCount(); i++) {
                TextView text = (TextView) switcher.getChildAt(i);
                text.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable s) { shown.add(s.toString()); }
                });
            }
        };
        assertTrue(host.start() instanceof ActivityInit);
        String first = host.current().getString(R.string.init_static_info);
        assertTrue(host.runUntil(20000, () -> shown.contains(first)));
    }

    @Test
    public void unpairedPlayerLandsOnPairingWithItsErrorText() {
        PlayerHost.provision("http://127.0.0.1:9/");
        PlayerHost host = new PlayerHost();
        host.start();
        assertTrue(host.runUntil(20000, () -> host.current() instanceof ActivityActivation));
        assertTrue(host.runUntil(20000, () -> {
            TextView alert = host.current().findViewById(R.id.activationAlert);
            return alert.getText().length() > 0;
        }));
        assertFalse(host.current().isFinishing());
        assertEquals(ActivityActivation.class, host.current().getClass());
    }
}
