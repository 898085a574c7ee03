package es.garriren.netip;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;

/**
 * The host's part before the player's own application starts: a fresh device whose storage,
 * where the player keeps its files, is mounted.
 */
public class DeviceApplication extends NsignApplication {

    @Override
    public void onCreate() {
        File base = new FileUtils().getFile(".", true).getParentFile();
        new FileUtils().removeRecursive(base);
        base.mkdirs();
        ShadowEnvironment.setExternalStorageState(base, Environment.MEDIA_MOUNTED);
        // A fresh process has nothing registered with AndroidController and no log writer yet (Robolectric
        // keeps statics between tests, and ends the threads a test started).
        try {
            for (String name : new String[]{"list", "listDisplay", "listDownload"}) {
                Field field = AndroidController.class.getDeclaredField(name);
                field.setAccessible(true);
                ((List<?>) field.get(null)).clear();
            }
            Field logs = Logger.class.getDeclaredField("loggerManager");
            logs.setAccessible(true);
            logs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
