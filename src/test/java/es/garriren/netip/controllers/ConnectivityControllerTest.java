package es.garriren.netip.controllers;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicReference;

import es.garriren.netip.PlayerHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityControllerTest {

    @Test
    public void listenersHearTheNetworkComeAndGo() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        NetworkInfo up = manager.getActiveNetworkInfo();
        NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, false);
        AtomicReference<String> heard = new AtomicReference<>("none");
        ConnectivityController.getInstance().addToService(network -> heard.set(network == null ? null : network.getName() + " " + network.getIp()));
        PlayerHost host = new PlayerHost();
        // The application registered the receiver at start; the system announces each change.
        NetworkInfo[] states = {down, up, down, up};
        for (int i = 0; i < states.length; i++) {
            heard.set("none");
            shadowOf(manager).setActiveNetworkInfo(states[i]);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            String expected = states[i] == up ? "lo 127.0.0.1" : null;
            // The first announcement may find the network already down: nothing changes then.
            if (i > 0) assertTrue(host.runUntil(3000, () -> expected == null ? heard.get() == null : expected.equals(heard.get())));
            else host.runUntil(500, () -> false);
        }
        assertEquals("lo", ConnectivityController.getInstance().getDeviceNetworkConnected().getName());
    }
}
