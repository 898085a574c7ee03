package es.garriren.netip.plugins;

import android.content.Context;

import java.io.File;

import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

/**
 * Starts eGTouchD, the eGalax touch-controller daemon, on devices whose system image ships it.
 */
public class EGTouchDRun {

    private static final String[] PATHS = {"/system/bin/eGTouchD", "/system/xbin/eGTouchD", "/vendor/bin/eGTouchD"};

    /**
     * Never throws. The daemon is started in the background through a shell, as root on rooted
     * devices, so this returns at once.
     */
    public static void GO(Context context) {
        try {
            File binary = null;
            for (String path : PATHS) {
                File file = new File(path);
                if (file.exists()) {
                    binary = file;
                    break;
                }
            }
            if (binary == null) {
                Logger.d(EGTouchDRun.class, "GO", "No eGTouchD on this device.");
                return;
            }
            String command = binary.getAbsolutePath() + " >/dev/null 2>&1 &";
            String[] commands = Settings.getInstance().getCore().isRooted() && Constants.SU_PATH != null
                    ? new String[]{Constants.SU_PATH, "-c", command}
                    : new String[]{"sh", "-c", command};
            int exit = Runtime.getRuntime().exec(commands).waitFor();
            Logger.i(EGTouchDRun.class, "GO", "eGTouchD launched from " + binary.getAbsolutePath() + " [exit:" + exit + "]");
        } catch (Throwable t) {
            Logger.e(EGTouchDRun.class, "GO", "Error launching eGTouchD.", t);
        }
    }
}
