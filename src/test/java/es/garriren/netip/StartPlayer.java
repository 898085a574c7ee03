package es.garriren.netip;

import android.app.Activity;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The start command (see README): not a test. Starts the player under Robolectric on a landscape
 * 1920x1080 screen, keeps it running for run.seconds, prints each screen it reaches and writes a
 * PNG of it to target/run/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("core.url", "");
        long seconds = Long.parseLong(System.getProperty("run.seconds", "60"));
        PlayerHost.provision(url);
        PlayerHost host = new PlayerHost();
        host.start();
        System.out.println("[start] screen 1: " + host.current().getClass().getSimpleName());
        host.screenshot(new File("target/run/01-" + host.current().getClass().getSimpleName() + ".png"));
        // From here frames follow the clock, which runs with real time (by default each frame moves the clock on, and
        // a view animation runs to its end at once).
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + seconds * 1000;
        Activity shown = host.current();
        int count = 1;
        String lastText = "";
        long lastSecond = 0;
        while (System.currentTimeMillis() < end) {
            host.step();
            Activity now = host.current();
            if (now != shown) {
                shown = now;
                count++;
                System.out.println("[start] screen " + count + ": " + now.getClass().getSimpleName());
            }
            // A picture a second, the last one of each screen stays.
            if (System.currentTimeMillis() / 1000 != lastSecond && now.getWindow().getDecorView().isAttachedToWindow()) {
                lastSecond = System.currentTimeMillis() / 1000;
                // The frame's drawing time, which a device's frame sets, so a moving view is drawn where it is.
                ReflectionHelpers.setField(ReflectionHelpers.getField(now.getWindow().getDecorView(), "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                File png = new File("target/run/" + String.format("%02d", count) + "-" + now.getClass().getSimpleName() + ".png");
                host.screenshot(png);
                if (!png.getPath().equals(lastText)) System.out.println("[start]   picture " + png);
                lastText = png.getPath();
            }
        }
    }
}
