package es.garriren.netip.service_tasks.server_actions;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.google.gson.Gson;

import es.garriren.netip.activity.ActivityDisplay;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.DisplayController;
import es.garriren.netip.controllers.PendingController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.controllers.VolumeController;
import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.entities.RS232Object;
import es.garriren.netip.entities.SynchronizeData;
import es.garriren.netip.entities.USBDeviceFilter;
import es.garriren.netip.entities.WatchingNow;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.managers.NetworkManager;
import es.garriren.netip.managers.UploadFileManager;
import es.garriren.netip.plugins.MediaProjectionScreenCapture;
import es.garriren.netip.service_tasks.ServerBroadcast;
import es.garriren.netip.service_tasks.UpdateCore;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.WatchService;
import es.garriren.netip.service_tasks.current_sync.CurrentSyncChecker;
import es.garriren.netip.service_tasks.receivers.CheckRunningReceiver;
import es.garriren.netip.service_tasks.server_tcp.TalkService;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.LogFilesUtils;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.SystemCommand;
import es.garriren.netip.utils.SystemCommandActions;
import es.garriren.netip.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs an incoming DataConnection action and turns the same object into its reply (source and
 * target swapped, requestId and queueResponse kept). Sub-actions come in the "method" extra, the
 * way of screenshot and log files in the "send_to" extra; the payload of a reply goes in data.
 */
public class ServerActions {

    public enum ACTION_FROM {TALK_SOCKET, UDP, RABBIT_MQ, CURRENT_SYNC, SERVER_HTTP}

    /** Time given to the reply before reboot, restore, update or restart act. */
    private static final long DELAY_BEFORE_ACTING = 1500L;

    public DataConnection executeAction(DataConnection dc, ACTION_FROM from) {
        if (dc == null) return null;
        // Replies (an echo answered over UDP, for instance) are never answered again.
        if (dc.isReply()) {
            Logger.i(this, "executeAction", "[" + from + "] reply received: " + dc);
            return null;
        }
        Logger.i(this, "executeAction", "[" + from + "] " + dc);
        try {
            if (!execute(dc)) return null;
        } catch (Throwable e) {
            Logger.e(this, "executeAction", "Executing " + dc.getAction(), e);
            dc.setError("Error executing action " + dc.getAction(), e);
        }
        if (!dc.isReply()) dc.setResult();
        String source = dc.getSource();
        return dc.setSource(Constants.PLAYER_ID).setTargets(new String[]{source});
    }

    /**
     * @return false when the action has no reply.
     */
    private boolean execute(DataConnection dc) throws Exception {
        Context context = AndroidController.getContext();
        String data = dc.getData() == null ? "" : dc.getData();
        switch (dc.getActionAsACTIONS()) {
            case ACTION_ECHO:
            case echo:
                break;
            case ACTION_ECHO_REPLY:
            case echo_reply:
                return false;
            case ACTION_IDENTIFY:
            case identify: {
                DisplayInterface display = AndroidController.getDisplayInterface();
                if (display == null) dc.setError("[NO_DISPLAY]");
                else display.showIdentify(data.matches("^\\d+$") ? Long.parseLong(data) : 10000L);
                break;
            }
            case ACTION_GET_INSTANCE:
            case getinstance:
            case getInstance: {
                // Same extras as ACTION_CONNECT, so the answer is enough to open a talk socket.
                Integer[] ports = TalkService.getInstance().getPorts();
                if (ports[0] != null) dc.setExtra("port_standard", String.valueOf(ports[0]));
                if (ports[1] != null) dc.setExtra("port_secure", String.valueOf(ports[1]));
                ConnectivityController.DeviceNetwork network = ConnectivityController.getInstance().getDeviceNetworkConnected(false);
                if (network != null) dc.setExtra("ip", network.getIp());
                dc.setExtra("port_broadcast", String.valueOf(ServerBroadcast.getPort()))
                        .setExtra("version", Constants.VERSION_NAME)
                        .setResult(Constants.PLAYER_ID);
                break;
            }
            case ACTION_GET_INFO:
            case getinfo:
            case getInfo:
                dc.setData(new Gson().toJson(new GetInfoManager(data.isEmpty() ? GetInfoManager.MODE_DEFAULT : data).setContext(context).get()));
                break;
            case ACTION_GET_WATCHING_NOW:
            case getwatchingnow:
            case getWatchingNow: {
                PlayerController player = PlayerController.GET_INSTANCE();
                WatchingNow watchingNow = player == null ? null : player.getWatchingNow();
                dc.setData(watchingNow == null ? "{}" : new Gson().toJson(watchingNow));
                break;
            }
            case ACTION_CONNECT:
            case connect:
                TalkService.getInstance().addConnect(dc);
                break;
            case ACTION_SYNC_VIDEO:
                syncVideo(dc, data);
                return false;
            case ACTION_RUN_PLAYLIST:
            case runplaylist:
            case runPlaylist:
                PlayerController.RUN(dc);
                break;
            case ACTION_RUN_CONDITION:
            case runcondition:
            case runCondition:
                PlayerController.RUN_CONDITION(dc);
                break;
            case ACTION_TV_REMOTE:
            case display: {
                String result = DisplayController.EXECUTE(data, dc.getExtras());
                if (result.startsWith("[UNKNOWN_REQUEST]") || result.startsWith("[NO_DRIVER_LOADED]")) dc.setError(result);
                else dc.setResult(result);
                break;
            }
            case ACTION_DATE_TIME_ZONE:
                if (context == null) dc.setError("[NO_CONTEXT]");
                else new SystemCommandActions().setDateTimeZone(context, data.matches("^\\d+$") ? Long.parseLong(data) : 0L,
                        Long.parseLong(dc.getExtra("margin", "0")), dc.getExtra("zone", null));
                break;
            case ACTION_RESTORE:
            case restore:
            case ACTION_RESET:
            case reset: {
                final Map<String, String> params = dc.getExtras();
                later("RESTORE", () -> new SystemCommandActions().playerRESTORE(params));
                break;
            }
            case ACTION_REBOOT:
            case reboot:
                later("REBOOT", () -> new SystemCommandActions().playerREBOOT(AndroidController.getContext()));
                break;
            case ACTION_UPDATE_CORE:
            case updatecore:
            case updateCore:
                later("UPDATE_CORE", () -> UpdateCore.execute(AndroidController.getDisplayInterface(), true));
                break;
            case ACTION_WATCH_CONNECT:
            case watch:
                watch(dc, data);
                break;
            case ACTION_SCREENSHOT:
            case screenshot: {
                FileMemory capture = new Utilities().makeScreenShot(dc.getExtras());
                sendFiles(dc, Arrays.asList(capture));
                break;
            }
            case ACTION_CURRENT_SYNC:
            case currentsync:
                UpdateCurrentSync.getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC).start(null, AndroidController.getDownloadInterface());
                break;
            case ACTION_VOLUME:
            case volume: {
                VolumeController volume = VolumeController.init(context);
                if (volume == null) dc.setError("[NO_VOLUME_CONTROLLER]");
                else {
                    if (data.matches("^\\d+$")) volume.set(Integer.parseInt(data), Boolean.parseBoolean(dc.getExtra("show_ui", "false")));
                    dc.setResult(volume.getInfo());
                }
                break;
            }
            case ACTION_PENDING_ACTION:
            case pendingaction:
            case pendingAction: {
                PendingController.getInstance().execute(dc);
                String message = dc.getExtra("message", "");
                if (message.endsWith(".OK]")) dc.setResult(message);
                else dc.setError(message);
                break;
            }
            case ACTION_CHECK_HASHES:
            case checkhashes:
            case checkHashes:
                new CurrentSyncChecker(null, AndroidController.getDownloadInterface(), false, true).start();
                break;
            case ACTION_GET_LOGS:
            case getlogs:
            case getLogs:
                logs(dc, data);
                break;
            case ACTION_GET_CURRENT_SYNG_RESULT:
            case getcurretsyncresult:
            case getcurrentsyncresult:
            case getCurrentSyncResult: {
                FileUtils fileUtils = new FileUtils();
                File file = fileUtils.getFile("media" + File.separator + "current-sync.result");
                if (file == null) dc.setError("[FILE_NOT_FOUND]");
                else dc.setData(fileUtils.getFileData(file));
                break;
            }
            case ACTION_SET:
            case set:
                set(dc, context);
                break;
            case ACTION_COMMAND_LINE:
            case commandline:
                command(dc, data.split("\n"));
                break;
            case ACTION_TALK:
            case talk:
                talk(dc, data);
                break;
            case ACTION_INPUT:
            case input:
                command(dc, new String[]{"input " + data});
                break;
            case ACTION_DOWNLOAD_FILE:
            case downloadFile:
                download(dc, data);
                break;
            case ACTION_SETTINGS:
            case settings: {
                DisplayInterface display = AndroidController.getDisplayInterface();
                Context settingsContext = display != null && display.getContext() != null ? display.getContext() : context;
                if (settingsContext == null) dc.setError("[NO_CONTEXT]");
                else AndroidController.openSettings(settingsContext);
                break;
            }
            case ACTION_RESTART_APP:
            case restartApp:
                if (context == null) dc.setError("[NO_CONTEXT]");
                else later("RESTART_APP", () -> {
                    // The watchdog alarm launches the player again once this process is gone.
                    new CheckRunningReceiver().launchPreventAlarm(context, 3000L);
                    if (ActivityDisplay.getInstance() != null) ActivityDisplay.getInstance().finish();
                    Process.killProcess(Process.myPid());
                });
                break;
            case ACTION_USB_MANAGER:
            case usbmanager:
            case usbManager:
                usb(dc, data, context);
                break;
            default:
                dc.setError("[UNKNOWN_ACTION][" + dc.getAction() + "]");
                break;
        }
        return true;
    }

    private void later(String name, final Runnable runnable) {
        new Thread(name + "_LATER") {
            @Override
            public void run() {
                try {
                    Thread.sleep(DELAY_BEFORE_ACTING);
                    runnable.run();
                } catch (Throwable e) {
                    Logger.e(ServerActions.class, "later", "Running " + getName(), e);
                }
            }
        }.start();
    }

    /**
     * Slave side of a synchronized playlist (PlayerPlaylist is the master side): no data plays our
     * playlist of the set, PREPARED counts a slave on the master, START and STOP act on the round.
     */
    private void syncVideo(DataConnection dc, String data) {
        PlayerController player = PlayerController.GET_INSTANCE();
        if (player == null) {
            Logger.w(this, "syncVideo", "No player controller.");
            return;
        }
        final String idSync = dc.getRequestId();
        final SynchronizeData sync = player.getSynchronizeData();
        switch (data) {
            case "": {
                String playlistName = dc.getExtra(Constants.PLAYER_ID, null);
                if (playlistName == null) {
                    Logger.w(this, "syncVideo", "No playlist for this player in " + dc);
                    return;
                }
                Map<PlayerController.ITEM_EXTRA_KEYS, Object> extras = new HashMap<>();
                extras.put(PlayerController.ITEM_EXTRA_KEYS.SYNC_DATA, player.makeSynchronizeData(dc.getSource(), idSync));
                Logger.i(this, "syncVideo", PlayerController.RUN(new String[]{playlistName}, PlayerController.PLAY_MODE.MODE_SYNC, extras));
                break;
            }
            case "PREPARED":
                if (sync != null) sync.addPrepared(dc.getSource(), idSync);
                break;
            case "START": {
                if (sync == null) return;
                // RUN_AT and NOW are both master clock, so their gap is the wait here.
                long runAt = Long.parseLong(dc.getExtra("RUN_AT", "0"));
                long now = Long.parseLong(dc.getExtra("NOW", String.valueOf(System.currentTimeMillis())));
                final long wait = Math.max(0L, Math.min(runAt - now, 1000L));
                new Thread("SYNC_START") {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(wait);
                        } catch (Exception e) {
                            Logger.w(this, "run", "Waiting start.", e);
                        }
                        sync.start(idSync);
                    }
                }.start();
                break;
            }
            case "STOP":
                if (sync != null) sync.stop(idSync);
                break;
            default:
                Logger.w(this, "syncVideo", "Unknown sync data " + data);
        }
    }

    /** Data "stop", or "start[:host[:port]]" as the current-sync watch action; empty only asks the state. */
    private void watch(DataConnection dc, String data) {
        String[] parts = data.split(":");
        if (parts[0].equalsIgnoreCase("stop")) WatchService.force_stop();
        else if (parts[0].equalsIgnoreCase("start"))
            WatchService.execute(parts.length > 1 && !parts[1].isEmpty() ? parts[1] : null,
                    parts.length > 2 && parts[2].matches("^\\d+$") ? Integer.valueOf(parts[2]) : null);
        else if (!data.isEmpty()) {
            dc.setError("[UNKNOWN_WATCH_ACTION][" + data + "]");
            return;
        }
        dc.setResult(WatchService.isRunning() ? "started" : "stopped");
    }

    private void logs(DataConnection dc, String data) throws Exception {
        DataConnection.LOGS_ACTIONS method = DataConnection.LOGS_ACTIONS.valueOf(dc.getExtra("method", "get"));
        List<String> names = data.isEmpty() ? new ArrayList<>() : Arrays.asList(data.split(","));
        switch (method) {
            case list:
                dc.setData(new Gson().toJson(LogFilesUtils.getAllLogFileNames()));
                break;
            case remove: {
                Map<String, Boolean> removed = new HashMap<>();
                if (names.isEmpty()) removed = LogFilesUtils.removeAllLogFiles();
                else for (String name : names) removed.putAll(LogFilesUtils.removeLogFile(name));
                dc.setData(new Gson().toJson(removed));
                break;
            }
            case get: {
                List<File> files = new ArrayList<>();
                if (names.isEmpty()) {
                    File today = LogFilesUtils.getFileOfToday();
                    if (today != null && today.exists()) files.add(today);
                } else files = LogFilesUtils.getLogFiles(names, true);
                if (files.isEmpty()) {
                    dc.setError("[FILE_NOT_FOUND]");
                    return;
                }
                List<FileMemory> memories = new ArrayList<>();
                FileUtils fileUtils = new FileUtils();
                for (File file : files) {
                    FileMemory memory = new FileMemory(file.getName());
                    memory.write(fileUtils.getFileDataByte(file));
                    memories.add(memory);
                }
                sendFiles(dc, memories);
                break;
            }
        }
    }

    /**
     * Delivers files as the "send_to" extra says: platform (uploaded, the default), base64 (in the
     * reply data: the text for one file, a JSON map name to text for more) or local (images shown
     * on the display, time in the "time" extra).
     */
    private void sendFiles(DataConnection dc, List<FileMemory> files) {
        List<String> names = new ArrayList<>();
        for (FileMemory file : files) names.add(file.getName());
        switch (DataConnection.FILE_DATA_SEND_TO.valueOf(dc.getExtra("send_to", DataConnection.FILE_DATA_SEND_TO.platform.toString()))) {
            case platform: {
                UploadFileManager upload = new UploadFileManager();
                for (FileMemory file : files) upload.addFileMemory(file.getName(), file);
                upload.uploadAsync(null);
                break;
            }
            case base64:
                if (files.size() == 1) dc.setData(files.get(0).toBase64(Base64.NO_WRAP));
                else {
                    Map<String, String> map = new LinkedHashMap<>();
                    for (FileMemory file : files) map.put(file.getName(), file.toBase64(Base64.NO_WRAP));
                    dc.setData(new Gson().toJson(map));
                }
                break;
            case local: {
                DisplayInterface display = AndroidController.getDisplayInterface();
                if (display == null) {
                    dc.setError("[NO_DISPLAY]");
                    return;
                }
                long time = Long.parseLong(dc.getExtra("time", "5000"));
                for (FileMemory file : files) {
                    byte[] bytes = file.getOutputStream().toByteArray();
                    display.showImageCaptured(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), time);
                }
                break;
            }
        }
        dc.setResult(new Gson().toJson(names));
    }

    /** Every attribute of SET_ATTRIBUTES found in the extras is applied; the reply maps each to its result. */
    private void set(DataConnection dc, Context context) {
        Map<String, String> extras = dc.getExtras();
        Map<String, String> results = new LinkedHashMap<>();
        if (extras == null) extras = new HashMap<>();
        Settings settings = Settings.getInstance();
        for (Map.Entry<String, String> entry : extras.entrySet()) {
            DataConnection.SET_ATTRIBUTES attribute;
            try {
                attribute = DataConnection.SET_ATTRIBUTES.valueOf(entry.getKey());
            } catch (Exception e) {
                continue;
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            boolean flag = value.matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$");
            String result = "OK";
            Settings.CoreConfig core = new Settings.CoreConfig(settings.getCore());
            switch (attribute) {
                case mode_debug:
                    settings.getCore().setModeDebug(flag);
                    core = null;
                    break;
                case locale:
                    new SystemCommandActions().setLocale(value);
                    core = null;
                    break;
                case network:
                    result = context == null ? "ERROR_NO_CONTEXT" : NetworkManager.set(context, value);
                    core = null;
                    break;
                case rotation:
                    result = new SystemCommandActions().setRotation(value);
                    core = null;
                    break;
                case ignore_ssl:
                    core.setIgnoreSSL(flag);
                    break;
                case url_default:
                    core.setUrl(value);
                    break;
                case license:
                    core.setLicense(value);
                    break;
                case media_projection:
                    core.setMediaProjection(flag);
                    MediaProjectionScreenCapture.getInstance().setEnabled(flag);
                    break;
                case kiosk_mode: {
                    core.setKioskMode(flag);
                    final DisplayInterface display = AndroidController.getDisplayInterface();
                    if (display != null) new Handler(Looper.getMainLooper()).post(() -> {
                        if (flag) display.startKioskMode();
                        else display.stopKioskMode();
                    });
                    break;
                }
            }
            if (core != null) {
                settings.setCore(core);
                settings.save();
            }
            results.put(attribute.toString(), result);
        }
        if (results.isEmpty()) dc.setError("[NO_ATTRIBUTES]");
        else dc.setData(new Gson().toJson(results));
    }

    private void command(DataConnection dc, String[] commands) throws Exception {
        SystemCommand command = new SystemCommand().execute(commands, Long.parseLong(dc.getExtra("timeout", "60000")));
        dc.setExtra("exit_value", String.valueOf(command.getExitValue()));
        if (command.getExitValue() != null && command.getExitValue() == 0) dc.setResult(command.getExitMessage());
        else dc.setError(command.getExitMessage());
    }

    /** Method get_info, send_message (data to the "targets" extra, comma separated) or close_connection (data the id). */
    private void talk(DataConnection dc, String data) {
        TalkService talkService = TalkService.getInstance();
        switch (DataConnection.TALK_ACTIONS.valueOf(dc.getExtra("method", DataConnection.TALK_ACTIONS.get_info.toString()))) {
            case get_info:
                dc.setData(talkService.getJSON());
                break;
            case send_message:
                dc.setData(new Gson().toJson(talkService.sendMessage(dc.getExtra("targets", "").split(","), data)));
                break;
            case close_connection:
                if (!talkService.remove(data)) dc.setError("[NOT_FOUND][" + data + "]");
                break;
        }
    }

    /** Data the URL; the file, named by the "name" extra or the URL, goes to the html temporary folder. */
    private void download(DataConnection dc, String url) throws Exception {
        String name = dc.getExtra("name", url.replaceAll("(.*/)", "").replaceAll("[?#].*", ""));
        if (name.isEmpty()) name = "download-" + Long.toString(System.currentTimeMillis(), 28);
        File directory = new FileUtils().getFile(Constants.DIRECTORY_HTML_TEMP, true);
        File file = new File(directory, name);
        if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
            dc.setError("[INVALID_FILE_NAME]");
            return;
        }
        if (!directory.exists() && !directory.mkdirs()) {
            dc.setError("[CANNOT_CREATE_DIRECTORY]");
            return;
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            new Internet().getDataToStream(Internet.download(url), outputStream);
        }
        dc.setResult(file.getAbsolutePath());
    }

    /** Method list, grant (data a USBDeviceFilter JSON), write (data base64, "device" extra the filter) or write_rs232 (data an RS232Object JSON). */
    private void usb(DataConnection dc, String data, Context context) {
        USBController usb = USBController.getInstance();
        Gson gson = new Gson();
        String error = null;
        switch (DataConnection.USB_MANAGER_ACTIONS.valueOf(dc.getExtra("method", DataConnection.USB_MANAGER_ACTIONS.list.toString()))) {
            case list:
                dc.setData(gson.toJson(usb.getList(context)));
                break;
            case grant:
                dc.setData(gson.toJson(usb.getDeviceWithPermission(context, gson.fromJson(data, USBDeviceFilter.class))));
                break;
            case write:
                error = USBController.WRITE(context, gson.fromJson(dc.getExtra("device", "{}"), USBDeviceFilter.class), Base64.decode(data, Base64.NO_WRAP));
                break;
            case write_rs232: {
                RS232Object request = gson.fromJson(data, RS232Object.class);
                error = USBController.WRITE(context, request);
                dc.setData(gson.toJson(request));
                break;
            }
        }
        if (error != null) dc.setError(error);
    }
}
