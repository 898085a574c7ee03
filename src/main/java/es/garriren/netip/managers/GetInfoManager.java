/*
 * Collects device, app and player state into one key-value map and posts it to the "ws/uploadInfo"
 * endpoint. The constructor seeds identity fields and stores a mode string. get() splits that
 * string on "|" and, for each token, reflectively calls the public no-argument method named "mode"
 * plus the token; each such method adds its own keys to the shared map. send() runs get() if it
 * has not run yet, posts the map and records in a static flag whether the upload failed, so a
 * later instance built with the current-sync mode also gathers INITIAL data.
 */
package es.garriren.netip.managers;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;

import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.controllers.HDMIController;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.VolumeController;
import es.garriren.netip.controllers.display_drivers.DisplayDriverBase;
import es.garriren.netip.entities.ConnectionParams;
import es.garriren.netip.entities.WatchingNow;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.Utilities;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class GetInfoManager {
    // mode list
    public static final String MODE_DEFAULT = "INITIAL|VARIABLE";
    /**
     * The constructor tests whether the mode contains this whole string, so a mode only counts as
     * current-sync when these three tokens appear adjacent and in this order.
     */
    public static final String MODE_CURRENT = "INITIAL|VARIABLE|CURRENT_SYNC";
    public static final String MODE_PENDING = "PENDING_ACTIONS";
    public static final String MODE_CONFIG = "CONFIG";
    public static final String MODE_EVENTS = "EVENTS";
    // extras
    public static final String MODE_VARIABLE = "VARIABLE";
    public static final String MODE_INITIAL = "INITIAL";

    /**
     * Static, so it is shared by every instance. send() sets it to true when the reply is not "OK"
     * or the request throws, and to false on an "OK" reply.
     */
    private static boolean SEND_IN_NEXT_CURRENT = false;

    public static boolean isSendInNextCurrent() {
        return SEND_IN_NEXT_CURRENT;
    }

    /**
     * Despite the setter name, this only clears the flag to false.
     */
    public static void setSendInNextCurrent() {
        SEND_IN_NEXT_CURRENT = false;
    }

    /**
     * Makes get() fill the map once per instance. After that, get() returns the same map object,
     * so addExtra calls made later still change what send() posts.
     */
    private boolean initialized;
    private final String mode;
    private final Map<String, Object> map = new HashMap<>();
    private Context context;

    public GetInfoManager() {
        this(null);
    }

    public GetInfoManager(String mode) {
        initialized = false;
        if (mode == null)
            mode = "";
        // Example: with the flag set and mode "INITIAL|VARIABLE|CURRENT_SYNC", the stored mode
        // becomes "INITIAL|VARIABLE|CURRENT_SYNC|INITIAL", and get() calls the mode methods in
        // that token order.
        if (SEND_IN_NEXT_CURRENT && mode.contains(MODE_CURRENT))
            mode += "|" + MODE_INITIAL;
        this.mode = mode;
        // The stored mode, including any appended token, is sent with the data so the receiver can
        // tell which sections were gathered.
        map.put("getInfoManagerMode", mode);
        map.put("license", Constants.LICENSE);
        map.put("apiKey", Constants.API_KEY);
        map.put("playerId", Constants.PLAYER_ID);
        map.put("codename", Constants.VERSION_NAME);
        // Taken when the object is built, not when send() runs.
        map.put("timestamp", System.currentTimeMillis());
        if (Settings.getInstance().getCore().isCloneWars()) map.put("clone_wars", "1");
        Logger.i(this, "CONSTRUCTOR", "Prepare initial info and load for mode " + mode);
    }

    public GetInfoManager setContext(Context context) {
        this.context = context;
        return this;
    }

    public GetInfoManager addExtra(final String key, final Object value) {
        map.put(key, value);
        return this;
    }


    /** GET DATA CALLBACK */
    public Map<String, Object> get() {
        if (initialized) return map;
        initialized = true;
        // The length check keeps an empty mode from being split and looked up as a method named
        // just "mode".
        if (mode.length() > 0)
            for (String m : mode.split("\\|"))
                try {
                    // getMethod only finds public methods, so every mode method must be public and
                    // take no arguments. An unknown token such as "FOO" throws
                    // NoSuchMethodException, and failures inside a mode method arrive wrapped in
                    // InvocationTargetException. Both are logged, and the remaining tokens still
                    // run. When two modes put the same key (INITIAL and VARIABLE both set
                    // "timezone" and "hasTV"), the later token's value wins.
                    getClass().getMethod("mode" + m).invoke(this);
                } catch (Exception e) {
                    Logger.w(this, "get", "Mode " + m + " for upload info invalid.", e);
                }
        return map;
    }


    /**
     * SEND DATA REST CALL
     */
    public String send() {
        /* launch all modes */
        if (! initialized) get();
        String result = "";
        try {
            // The whole map is sent as POST parameters, and the response body is returned to the
            // caller as a string.
            result = new Internet().getUrlData(Internet.download(Constants.MAKE_URL("ws/uploadInfo"), new ConnectionParams().setPost(map)));
            Logger.i(this, "send","Upload info finish with result " + result);
            // A null reply or any text other than "OK" (compared ignoring case) counts as failure.
            SEND_IN_NEXT_CURRENT = result == null || ! result.equalsIgnoreCase("OK");
        } catch (Exception e) {
            SEND_IN_NEXT_CURRENT = true;
            // The caller receives this prefixed text instead of a server reply, which lets it tell
            // a transport error apart from a server answer.
            result = "ERROR_SENDING." + e;
        }
        return result;
    }

    /** FILL INFORMATION */
    public void modeINITIAL() {
        Locale currentLocale = Locale.getDefault();
        map.put("firmware", Constants.VERSION_CODE);
        map.put("codename", Constants.VERSION_NAME);
        map.put("model", Build.MODEL);
        map.put("sdk", Build.VERSION.RELEASE);
        map.put("isRooted", Settings.getInstance().getCore().isRooted() ? 1 : 0);
        map.put("isSystemApp", Constants.IS_SYSTEM_APP ? 1 : 0);
        map.put("isSystemSigned", Constants.IS_SYSTEM_SIGNED ? 1 : 0);
        map.put("isTv", Constants.IS_TV ? 1 : 0);
        map.put("serial", (new Utilities()).getSerial());
        map.put("timezone", TimeZone.getDefault().getID());
        map.put("hasTV", String.valueOf(DisplayController.HAS_INSTANCE()));
        map.put("deviceOwnerApp", MyDevicePolicyManager.getInstance().isDeviceOwnerApp());
        if (Settings.getInstance().getCore().connectivityIgnoreSSL()) map.put("ignoreSSL", "1");

        try {
            StringBuilder nts = new StringBuilder();
            // Builds a JSON-like object text of interface name to MAC without colons. Example:
            // eth0 with "AA:BB:CC:DD:EE:FF" gives {"eth0":"AABBCCDDEEFF"}. Interfaces with a null
            // or empty MAC are skipped.
            for (ConnectivityController.DeviceNetwork dn : ConnectivityController.getInstance().getDevicesNetwork(null, null))
                if (dn.getMac() != null && dn.getMac().length() > 0) {
                    if (nts.length() > 0) nts.append(",");
                    nts.append(String.format("\"%s\":\"%s\"", dn.getName(), dn.getMac().replaceAll(":", "")));
                }
            // The key is only added when at least one interface had a MAC.
            if (nts.length() > 0)
                map.put("networkInterfaces", "{" + nts + "}");
        } catch (Exception e) {
            Logger.w(this, "modeINITIAL", "Can not get network devices info.", e);
        }

        FileUtils fu = new FileUtils();
        try {
            File folder = fu.getFile("nsign", true);
            if (folder.exists()) {
                StatFs stat = new StatFs(folder.getAbsolutePath());
                // StatFs reports the size of the whole filesystem holding the folder. modeVARIABLE
                // reports the free bytes of the same folder.
                map.put("spaceTotalBytes", stat.getTotalBytes());
            }
        } catch (Exception e) {
            Logger.e(this, "modeINITIAL", "Error getting free space left on device.", e);
        }
    }

    /** FILL INFORMATION */
    public void modeVARIABLE() {

        Locale currentLocale = Locale.getDefault();
        map.put("kioskMode", Settings.getInstance().getCore().isKioskModeEnabled());
        map.put("isDebug", String.valueOf(Settings.getInstance().isModeDebug()));
        map.put("locale", currentLocale.getLanguage() + "_" + currentLocale.getCountry());
        map.put("timezone", TimeZone.getDefault().getID());
        map.put("hasTV", String.valueOf(DisplayController.HAS_INSTANCE()));
        map.put("watch", WatchService.isRunning() ? "started" : "stopped");
        if (ActivityDisplay.getInstance() != null) {
            map.put("setWebApp", ActivityDisplay.getInstance().isActiveWebApp() ? 1 : 0);
            map.put("setScanner", ActivityDisplay.getInstance().isActiveScanner() ? 1 : 0);
        }

        final Utilities u = new Utilities();
        map.put("orientation", String.valueOf(u.getOrientationDisplay()));
        map.put("auto_rotation", u.getAutoOrientationDisplay());
        map.put("pending", PendingController.getInstance().getNum());

        HDMIController h = new HDMIController();
        try {
            // Monitor status and video mode are joined with no separator.
            map.put("hdmiStatus", h.getMonitorStatus() + h.getVideoMode());
        } catch (Exception e) {
            Logger.w(this, "modeVARIABLE", "Error getting HDMI status", e);
        }
        try {
            map.put("displayStatus", DisplayController.EXECUTE(DisplayDriverBase.REQUEST.GET_STATUS, null));
        } catch (Exception e) {
            Logger.w(this, "modeVARIABLE", "Error getting Display Controller status", e);
        }

        // The fallback context is stored in the field, so later mode calls on this instance reuse
        // it.
        if (context == null)
            context = AndroidController.getContext();

        if (context != null) {
            try {
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (windowManager != null && windowManager.getDefaultDisplay() != null) {
                    // getRealMetrics gives the full panel size, including system bars. For
                    // example, a 1920 by 1080 panel is sent as "1920x1080", and the whole
                    // DisplayMetrics object is also sent as Gson JSON.
                    windowManager.getDefaultDisplay().getRealMetrics(metrics);
                    map.put("metrics", new Gson().toJson(metrics));
                    map.put("resolution", metrics.widthPixels + "x" + metrics.heightPixels);
                } else {
                    Logger.w(this, "modeVARIABLE", "Can't obtain metrics.");
                }
            } catch (Exception e) {
                Logger.w(this, "modeVARIABLE", "Error getting metrics.", e);
            }
        }

        FileUtils fu = new FileUtils();
        try {
            File file = fu.getFile("nsign", true);
            if (file.exists()) {
                StatFs stat = new StatFs(file.getAbsolutePath());
                map.put("spaceAvailableBytes", stat.getAvailableBytes());
            }
        } catch (Exception e) {
            Logger.e(this, "modeVARIABLE", "Error getting free space left on device.", e);
        }

        try {
            // If no connected network is returned, the resulting exception is caught and logged,
            // and the "ip" and "network_iface" keys are left out.
            ConnectivityController.DeviceNetwork dn = ConnectivityController.getInstance().getDeviceNetworkConnected(true);
            String networkInterface = dn.getName();
            String ip = dn.getIp();
            map.put("ip", ip);
            map.put("network_iface", networkInterface);
        } catch (Exception e) {
            Logger.e(this, "modeVARIABLE", "Getting network info.", e);
        }

        VolumeController vc = VolumeController.getInstance();
        // Creates the volume controller lazily when none exists yet and a context is available.
        // Otherwise a placeholder text is sent.
        if (vc == null && context != null)
            vc = VolumeController.init(context);
        map.put("volume",  vc == null ? "[VOLUME_UNKNOWN]" : vc.getInfo());
    }

    /** FILL INFORMATION */
    public void modeCURRENT_SYNC() {
        String csResultHash = "[UNKNOWN]";
        FileUtils fu = new FileUtils();
        try {
            // The TEMPORAL copy is preferred, with the file in the media root as the fallback. The
            // value stays "[UNKNOWN]" when neither file exists or hashing fails.
            File file = fu.getFile("media"+File.separator+"TEMPORAL"+File.separator+"current-sync.result");
            if (file == null || ! file.exists())
                file = fu.getFile("media"+File.separator+"current-sync.result");
            if (file != null && file.exists())
                csResultHash = fu.getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, file);
        } catch (Exception e) {
            Logger.w(this, "modeCURRENT_SYNC", "Error getting hash for current sync result.", e);
        }
        map.put("csResultHash", csResultHash);

        // Without a player instance, no "watchingNow" key is sent at all. A null watching-now
        // object is sent as "{}".
        if (PlayerController.GET_INSTANCE() != null) {
            WatchingNow watchingNow = PlayerController.GET_INSTANCE().getWatchingNow();
            try {
                // clearForCurrentSync is called on the object the player returns, before it is
                // serialized.
                if (watchingNow != null) watchingNow.clearForCurrentSync();
                map.put("watchingNow", watchingNow != null ? new Gson().toJson(watchingNow) : "{}");
            } catch (Exception e) {
                Logger.w(this, "modeCURRENT_SYNC", "Error parsing watching now object.", e);
            }
        }
    }

    /** FILL INFORMATION */
    public void modePENDING_ACTIONS() {
        map.put("pendingList", PendingController.getInstance().getListAsJSON());
    }

    /** FILL INFORMATION */
    public void modeCONFIG() {
        map.put("config", getFileData(Constants.FILE_CONFIG));
    }

    /** FILL INFORMATION */
    public void modeEVENTS() {
        map.put("events", getFileData(Constants.FILE_SCHEDULE));
    }

    /**
     * No predefined mode constant contains this token, so it only runs when a caller includes
     * "SETTINGS" in the mode string.
     */
    public void modeSETTINGS() {
        map.put("settings", Settings.getInstance().toString());
    }

    /**
     * On a missing file or a read error, a bracketed marker text is returned in place of the
     * content, so the key always gets a string from this branch. The same warning text is logged
     * for both the config file and the schedule file.
     */
    private String getFileData(String filename) {
        String callName = "getFileData("+filename+")";
        String result;
        FileUtils fu = new FileUtils();
        File file = fu.getFile(filename);
        if (file != null && file.exists()) {
            try {
                result = fu.getFileData(file);
            } catch (Exception e) {
                Logger.e(this, callName, "Error reading file.", e);
                result = "[EXCEPTION:"+e+"]";
            }
        } else {
            Logger.w(this, callName, "No file Config has been found.");
            result = "[FILE_NOT_FOUND]";
        }
        return result;
    }
}
