/*
 * Collects diagnostic rows about the player and hands them to an InfoUtilitiesInterface callback,
 * which receives a section title and then one Info row at a time. loadInfo gathers identity,
 * configuration, clock, network and platform checks. loadFiles reads the current-sync status files
 * from the media or theme directory. loadCameras and loadUSBs list hardware. Each load method
 * calls setTitle first, then adds rows in a fixed order, so the callback can start a new section
 * on each title. Only loadUSBs rows can carry a button, whose listener asks for USB permission.
 */
package es.garriren.netip.utils;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;

import es.garriren.netip.R;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.CameraController;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.RS232Object;
import es.garriren.netip.entities.config.ConfigCustomer;
import es.garriren.netip.plugins.MyDevicePolicyManager;
import es.garriren.netip.plugins.serial_port.SerialPortService;
import es.garriren.netip.service_tasks.current_sync.CurrentDownloadInterface;
import es.garriren.netip.service_tasks.current_sync.CurrentSync;
import es.garriren.netip.service_tasks.current_sync.current_download.CurrentDownloadPlayer;
import es.garriren.netip.utils.download.DownloadItem;

import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The wrapper may be built with a null callback: setTitle and addInfo then do nothing, while
 * getString and the camera listing still call into it.
 */
public class InfoUtilities {
    /**
     * Receives every title and row and supplies the Context used to resolve string resources; for
     * Wi-Fi interfaces it is also asked to add its own Wi-Fi details.
     */
    private final InfoUtilitiesInterface infoUtilities;

    public InfoUtilities(InfoUtilitiesInterface infoUtilities) {
        this.infoUtilities = infoUtilities;
    }

    public interface InfoUtilitiesInterface {
        void setTitle(int id);

        void addInfo(Info info);

        void checkWifiInfo();

        Context getContext();
    }

    /**
     * literal is either a string resource id (Integer) or plain text such as a file name or device
     * id, which is why it is typed Object; isOk marks the row as passing or failing.
     */
    public static class Info {
        public final Object literal;
        public final String value;
        public final boolean isOk;
        public final Object buttonLiteral;
        public final View.OnClickListener buttonListener;

        public Info(Object literal, String value, boolean isOk) {
            this.literal = literal;
            this.value = value;
            this.isOk = isOk;

            this.buttonLiteral = null;
            this.buttonListener = null;
        }

        /**
         * The button is kept only when both its label and listener are non-null; for example, a
         * label with a null listener gives a row with neither, so a half-configured button is
         * never stored.
         */
        public Info(Object literal, String value, boolean isOk, Object buttonLiteral, View.OnClickListener buttonListener) {
            this.literal = literal;
            this.value = value;
            this.isOk = isOk;
            if (buttonLiteral != null && buttonListener != null) {
                this.buttonLiteral = buttonLiteral;
                this.buttonListener = buttonListener;
            } else {
                this.buttonLiteral = null;
                this.buttonListener = null;
            }
        }

        @Override
        public String toString() {
            return "{" + this.getClass().getSimpleName() + ".[literal:" + literal + "][value:" + value + "][isOk:" + isOk + "][button:" + buttonLiteral + "]}";
        }
    }

    private void setTitle(int id) {
        if (infoUtilities != null) infoUtilities.setTitle(id);
    }

    private void addInfo(Info info) {
        if (infoUtilities != null) infoUtilities.addInfo(info);
    }

    /**
     * Resolves text through the callback's Context, so it needs a non-null callback even though
     * setTitle and addInfo tolerate null.
     */
    private String getString(int id) {
        return infoUtilities.getContext().getString(id);
    }

    public void loadInfo() {
        setTitle(R.string.info_title_data);
        if (Constants.LICENSE.length() > 0)
            addInfo(new InfoUtilities.Info(R.string.info_player_license, Constants.LICENSE, true));
        if (Constants.PLAYER_ID.length() > 0)
            addInfo(new InfoUtilities.Info(R.string.info_player_id, Constants.PLAYER_ID, true));
        // The config rows are skipped entirely when no Config instance exists; later checks still
        // test config for null before using it.
        Config config = Config.getInstance();
        if (config != null) {
            if (config.getCore().getPlayer_name() != null)
                addInfo(new InfoUtilities.Info(R.string.info_player_name, config.getCore().getPlayer_name(), true));
            ConfigCustomer customer = config.getCustomer();
            // A customer id of 0 means no customer on the top-level config, so the core config's
            // customer is tried; the row appears only if one of the two has a non-zero id.
            if (customer.getId() == 0)
                customer = config.getCore().getCustomer();
            if (customer.getId() != 0)
                addInfo(new InfoUtilities.Info(R.string.info_customer, customer.getName(), true));
        }
        if (MyDevicePolicyManager.isInitialized() && MyDevicePolicyManager.getInstance().isDeviceOwnerApp())
            addInfo(new InfoUtilities.Info(R.string.info_dpm, getString(R.string.info_active), true));
        addInfo(new InfoUtilities.Info(R.string.info_date_zone, TimeZone.getDefault().getID(), true));
        addInfo(new InfoUtilities.Info(R.string.info_date_time, new SimpleDateFormat("dd/MM/yyy HH:mm:ss", Locale.getDefault()).format(new Date()), true));
        ConnectivityController connectivityController = ConnectivityController.getInstance();
        // A missing controller is treated the same as having no connected interface, which
        // produces a single failed connection row and skips the reachability test.
        ConnectivityController.DeviceNetwork deviceNetworkUse = connectivityController == null ? null : connectivityController.getDeviceNetworkConnected();
        if (deviceNetworkUse == null) {
            addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.internet_device_off), false));
        } else {
            addInfo(new InfoUtilities.Info(R.string.info_interface_active, deviceNetworkUse.getDisplayName(), true));
            String ip, mask;
            // Interfaces whose lowercased name contains "wlan" or "wlp" are handed to the callback
            // for Wi-Fi details instead of getting an address row; with no callback they fall
            // through to the plain address row.
            if ((deviceNetworkUse.getName().toLowerCase(Locale.getDefault()).contains("wlan") || deviceNetworkUse.getName().toLowerCase(Locale.getDefault()).contains("wlp")) && infoUtilities != null) {
                infoUtilities.checkWifiInfo();
            } else {
                ip = deviceNetworkUse.getIp();
                mask = deviceNetworkUse.getMask();
                if (mask != null && mask.length() > 0) ip += "/" + mask;
                addInfo(new InfoUtilities.Info(R.string.info_net_address, ip, true));
            }
            Internet internet = new Internet();
            // The check's result code selects the connection row: 0 goes on to a real request to
            // the platform, and each of 1 to 4 adds a failed row with its own message; any other
            // code adds no connection row.
            switch (Internet.check()) {
                case 0:
                    String serviceName = "ws/current-sync";
                    // POST parameters for the current-sync service, identifying this player by
                    // license, player id and API key, with the current time in milliseconds.
                    HashMap<String, Object> list = new HashMap<>();
                    list.put("timestamp", System.currentTimeMillis());
                    list.put("licencia", Constants.LICENSE);
                    list.put("playerId", Constants.PLAYER_ID);
                    list.put("apiKey", Constants.API_KEY);

                    //HASH
                    try {
                        FileUtils fileUtils = new FileUtils();
                        File file = fileUtils.getFile("media");
                        // When media/current-sync.json exists, its SHA-1 checksum is sent as
                        // "hash"; any failure while hashing is logged and the request still goes
                        // out without it.
                        if (file != null && file.exists()) {
                            file = new File(file, "current-sync.json");
                            if (file.exists())
                                list.put("hash", fileUtils.getCheckSum(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, file));
                        }
                    } catch (Exception e) {
                        Logger.e(this, "loadInfo", "Getting hash from current-sync.", e);
                    }
                    String url = Constants.MAKE_URL(serviceName), content = internet.getUrlData(Internet.download(url).setPost(list));
                    // Any non-empty response counts as success; null or empty content is reported
                    // as a current-sync failure.
                    if (content != null && content.length() > 0)
                        addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.info_result_ok), true));
                    else
                        addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.info_result_current_sync_ko), false));
                    break;
                case 1:
                    addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.internet_ko), false));
                    break;
                case 2:
                    addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.internet_device_off), false));
                    break;
                case 3:
                    addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.internet_url_malformed), false));
                    break;
                case 4:
                    addInfo(new InfoUtilities.Info(R.string.info_connect, getString(R.string.internet_url_error), false));
                    break;
            }
        }
        ConnectivityController.DeviceNetwork[] deviceNetworkAll = null;
        if (connectivityController != null)
            deviceNetworkAll = connectivityController.getDevicesNetwork(null, null);
        if (deviceNetworkAll == null || deviceNetworkAll.length == 0)
            addInfo(new InfoUtilities.Info(R.string.info_interface, getString(R.string.info_interface_empty), false));
        else {
            for (ConnectivityController.DeviceNetwork deviceNetwork : deviceNetworkAll)
                if (deviceNetwork != null) {
                    String title = deviceNetwork.getDisplayName();
                    String ip = deviceNetwork.getIp();
                    String mask = deviceNetwork.getMask();
                    // Same address/mask formatting as for the active interface above.
                    if (mask != null && mask.length() > 0) ip += "/" + mask;
                    addInfo(new InfoUtilities.Info(R.string.info_interface, title + " [" + ip + "]", deviceNetwork.isActive() && deviceNetwork.isConnected()));
                }
        }
        addInfo(new InfoUtilities.Info(R.string.info_url_platform, Settings.getInstance().getCore().getUrl(), true));
        // The API key row is shown only in debug mode.
        if (Settings.getInstance().isModeDebug())
            addInfo(new InfoUtilities.Info(R.string.info_player_key, Constants.API_KEY, true));
        if (config != null && config.getCore() != null && config.getCore().getBroadcastPort() > 0)
            addInfo(new InfoUtilities.Info(R.string.info_broadcast_port, String.valueOf(config.getCore().getBroadcastPort()), true));
        if (Settings.getInstance().getCore().isCloneWars())
            addInfo(new InfoUtilities.Info(R.string.info_clone_wars, getString(R.string.info_active), true));
        if (Settings.getInstance().isModeDebug())
            addInfo(new InfoUtilities.Info(R.string.info_mode_debug, getString(R.string.info_active), true));
        if (Settings.getInstance().getCore().isSystemApp())
            addInfo(new InfoUtilities.Info(R.string.info_system_app, getString(R.string.info_active), true));
        if (Constants.IS_SYSTEM_SIGNED)
            addInfo(new InfoUtilities.Info(R.string.info_system_signed, getString(R.string.info_active), true));
        if (Settings.getInstance().getCore().isRooted())
            addInfo(new InfoUtilities.Info(R.string.info_rooted, getString(R.string.info_active), true));

        Logger.m(this, "loadInfo", "finish");
    }

    /**
     * Mode and source share one char space, so LOAD_FILES_MODE_TEMPORAL and LOAD_FILES_FROM_THEME
     * are both 'T'; each is only compared against the parameter it belongs to.
     */
    public static final char LOAD_FILES_MODE_TEMPORAL = 'T';
    public static final char LOAD_FILES_FROM_CURRENT = 'C';
    public static final char LOAD_FILES_MODE_PLAYER = 'P';
    public static final char LOAD_FILES_FROM_THEME = 'T';

    @SuppressWarnings("unchecked")
    public void loadFiles(char mode, char from) {
        // Tag used in log messages, e.g. "loadFilesAsync(P,C)" for player mode reading from the
        // current directory.
        final String METHOD_NAME = "loadFilesAsync(" + mode + "," + from + ")";
        ArrayList<InfoUtilities.Info> list = new ArrayList<>();
        // Picks the title from both flags: mode 'P' with from 'C' gives info_title_file, mode 'P'
        // with any other source gives info_title_file_theme, and any other mode gives
        // info_title_temp or info_title_temp_theme by the same source test.
        int title = mode == LOAD_FILES_MODE_PLAYER ? from == LOAD_FILES_FROM_CURRENT ? R.string.info_title_file : R.string.info_title_file_theme : from == LOAD_FILES_FROM_CURRENT ? R.string.info_title_temp : R.string.info_title_temp_theme;
        try {
            setTitle(title);
        } catch (Exception e) {
            Logger.e(this, METHOD_NAME, "Error loading title.", e);
        }

        //CURRENT-SYNC DOWNLOAD
        try {
            FileUtils fileUtils = new FileUtils();
            // Source 'C' reads the "media" directory and any other value reads "theme".
            File index = fileUtils.getFile(from == LOAD_FILES_FROM_CURRENT ? "media" : "theme", true);
            // Player mode reads the status files directly from that directory, other modes read
            // them from the temporary download directory derived from it; any failure here is
            // caught by the outer handler, leaving the list empty.
            String statusPath = mode == LOAD_FILES_MODE_PLAYER ? index.getAbsolutePath() : new CurrentDownloadPlayer(index.getAbsolutePath()).getTemporal();
            File listHashesFile = new File(statusPath + File.separator + "current-sync.hashes");
            // A missing or zero-length hashes file simply adds no rows.
            if (listHashesFile.exists() && listHashesFile.length() > 0) {
                try {
                    Gson gson = new Gson();
                    HashMap<String, String> listHashes;
                    try (FileReader fileReader = new FileReader(listHashesFile)) {
                        // The hashes file is a JSON map whose keys become row labels, each marked
                        // as a successful file.
                        listHashes = gson.fromJson(fileReader, CurrentDownloadInterface.TYPE_MAP_RESULT);
                    }
                    // Each key becomes a passing row whose value is the OK text.
                    for (Map.Entry<String, String> entry : listHashes.entrySet())
                        list.add(new InfoUtilities.Info(entry.getKey(), getString(R.string.info_result_ok), true));
                } catch (Exception e) {
                    Logger.e(this, METHOD_NAME, "Error reading hashes");
                }
            }
            File listErrorFile = new File(statusPath + File.separator + "current-sync.errors");
            if (listErrorFile.exists() && listErrorFile.length() > 0) {
                // The errors file and the hashes file have separate handlers, so a parse failure
                // in one still lets the other's rows appear.
                try {
                    Gson gson = new Gson();
                    CurrentSync listErrors;
                    try (FileReader fileReader = new FileReader(listErrorFile)) {
                        listErrors = gson.fromJson(fileReader, CurrentSync.class);
                    }
                    // Each failed download item becomes a failing row showing its name and error
                    // text.
                    for (DownloadItem item : listErrors.getList())
                        list.add(new InfoUtilities.Info(item.getName(), item.getError(), false));
                } catch (Exception e) {
                    Logger.e(this, METHOD_NAME, "Error reading errors");
                }
            }
        } catch (Exception e) {
            Logger.e(this, METHOD_NAME, "Error loading file status", e);
        }

        //LISTA DE FICHEROS
        if (list.size() == 0) {
            if (mode == LOAD_FILES_MODE_TEMPORAL)
                addInfo(new InfoUtilities.Info(R.string.info_temp_list_empty_title, getString(R.string.info_temp_list_empty_value), true));
            else
                addInfo(new InfoUtilities.Info(R.string.info_file_list_empty_title, getString(R.string.info_file_list_empty_value), false));
            return;
        }

        // Rows are sorted case-insensitively by the text of their label: Integer labels are
        // resolved as string resources, other non-String labels use toString(); null entries
        // compare as equal.
        Collections.sort(list, (o1, o2) -> {
            if (o1 == null || o2 == null) {
                return 0;
            }
            String string0 = o1.literal instanceof String ? (String) o1.literal : o1.literal instanceof Integer ? getString((int) o1.literal) : o1.literal.toString(), string1 = o2.literal instanceof String ? (String) o2.literal : o2.literal instanceof Integer ? getString((int) o2.literal) : o2.literal.toString();
            return string0.compareToIgnoreCase(string1);
        });

        // Rows are added only after sorting, so the callback receives them in alphabetical order.
        for (Info info : list)
            addInfo(info);
    }

    public void loadCameras() {
        setTitle(R.string.info_title_camera);
        CameraController.CameraInfo[] cameras = CameraController.getInstance().getListInfo(infoUtilities.getContext(), null, null);
        // The count row passes only when at least one camera is found.
        addInfo(new InfoUtilities.Info(R.string.info_camera_found, "" + cameras.length, cameras.length > 0));
        if (cameras.length > 0) for (CameraController.CameraInfo cameraInfo : cameras)
            addInfo(new InfoUtilities.Info(cameraInfo.getCameraId(), cameraInfo.toString(), true));
    }

    public void loadUSBs(Context context) {
        setTitle(R.string.info_title_usb);
        USBController.UsbDeviceData[] devices = USBController.getInstance().getList(context);
        addInfo(new InfoUtilities.Info(R.string.info_usb_found, "" + devices.length, devices.length > 0));
        // Each USB row lists the device summary followed by every serial driver matched to it,
        // with its device and parameters serialized as JSON.
        if (devices.length > 0) for (USBController.UsbDeviceData device : devices) {
            StringBuilder strBuff = new StringBuilder(device.toStringInfo());
            for (RS232Object rs232Object : SerialPortService.getInstance().getFilterFromUsbDevice(device.getDevice())) {
                if (rs232Object == null)
                    continue;
                strBuff.append("\n-- ").append(rs232Object.getDriver());
                strBuff.append("\n--[DEVICE] ").append(new Gson().toJson(rs232Object.getDevice()));
                strBuff.append("\n--[PARAMS] ").append(new Gson().toJson(rs232Object.getParams()));
            }
            // Granted devices get a plain row; others also get a button that requests permission.
            if (device.isGranted())
                addInfo(new InfoUtilities.Info("ID[" + device.getDevice().getDeviceId() + "]", strBuff.toString(), device.isGranted()));
            else {
                // Prefers the passed Context and falls back to the application's; with neither,
                // the button label is built from a fixed English text.
                Context activityContext = context != null ? context : AndroidController.getContext();
                String buttonString = activityContext != null ?
                    activityContext.getString(R.string.info_usb_button_request, device.getPath()) :
                    "Request Permissions for " + device.getPath();
                addInfo(new InfoUtilities.Info("ID[" + device.getDevice().getDeviceId() + "]", strBuff.toString(), device.isGranted(), buttonString, new RequestPermissionUSBListener(device)));
            }
        }
    }

    /**
     * Holds the device so the click can request permission for that specific USB device.
     */
    private static class RequestPermissionUSBListener implements View.OnClickListener {
        private final USBController.UsbDeviceData device;

        private RequestPermissionUSBListener(USBController.UsbDeviceData device) {
            this.device = device;
        }

        @Override
        public void onClick(View view) {
            Logger.d(this, "onClick", "Request permissions for " + device);
            // Uses the clicked view's Context, so the request is made from the screen that shows
            // the row.
            device.check(view.getContext());
        }
    }
}
