package es.garriren.netip;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import es.garriren.netip.utils.FileUtils;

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
        super.onCreate();
    }
}
