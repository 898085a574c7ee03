package es.garriren.netip.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.garriren.netip.PlayerHost;
import es.garriren.netip.activity.ActivityPermissions;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {

    @Test
    public void screenshotFallsThroughToTheViewCapture() {
        PlayerHost host = new PlayerHost();
        host.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityPermissions.class));
        host.runUntil(200, () -> false);
        try {
            // Screen capture on but no projection frame yet, then screencap (not on this machine's empty PATH),
            // then the drawing of the screen's views.
            SystemJobsTest.action("set", "", "media_projection", "true");
            assertTrue(MediaProjectionScreenCapture.getInstance().isEnabled());
            JsonObject reply = SystemJobsTest.action("screenshot", "", "send_to", "base64", "compress_format", "png", "max_width", "160");
            byte[] png = Base64.decode(reply.get("data").getAsString(), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
            View root = host.current().getWindow().getDecorView().getRootView();
            assertEquals(160, image.getWidth());
            assertEquals(Math.round(160f * root.getHeight() / root.getWidth()), image.getHeight(), 1);
        } finally {
            SystemJobsTest.action("set", "", "media_projection", "false");
        }
    }
}
