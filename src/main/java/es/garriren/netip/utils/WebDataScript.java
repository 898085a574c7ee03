/*
 * Exposes a JavaScript bridge that lets page scripts in a WebView call native player features:
 * printing, RS232 output, downloads, HTTP fetches, audio playback, reports, configuration and
 * playlist control. Scripts either call a method directly or pass an event name and a string of
 * parameters to sendEvent or sendEventAsync. In that case callEvent runs on an AsyncTask
 * background thread, and the result is handed back by evaluating a JavaScript callback on the view
 * with the task id. Instances built from a PlayerHtml poll every 100 ms until the WebView exists,
 * and only then set view and context. Instances built from a Context never get a view, so their
 * event path returns an empty id and runs nothing. Many operations take either a JSON object or a
 * plain URL, parsed into a DataUrl by parseUrl.
 */
package es.garriren.netip.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import es.garriren.netip.components.player.PlayerHtml;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.controllers.USBController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.entities.RS232Object;
import es.garriren.netip.managers.PrintManager;
import es.garriren.netip.plugins.PrintESCPOS;
import es.garriren.netip.plugins.PrintESCPOSAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each instance holds the view, context and parsed identifier of one script host, plus at most one
 * audio playback session.
 */
public class WebDataScript {

    /**
     * Only the PlayerHtml constructor sets this. notifyEndResource and the LoadAfter retry depend
     * on it.
     */
    private PlayerHtml playerHtml = null;
    /**
     * Stays null until the player's view exists. While it is null, sendEventAsync schedules
     * nothing and the background setters do nothing.
     */
    private WebView view = null;
    private Context context = null;
    private final Identifier identifier;

    /**
     * Tracks the current audio session so that playAudio refuses a second one while the first is
     * alive.
     */
    private PlayAudioManager playAudioManager = null;


    /**
     * The current thread must have a Looper when the view is not ready yet; otherwise
     * Objects.requireNonNull throws.
     */
    public WebDataScript(PlayerHtml playerHtml) {
        this.playerHtml = playerHtml;
        this.view = (WebView) playerHtml.getView(null);
        if (this.view == null) {
            // The view is not ready yet: retry until it is available
            Looper looper = Objects.requireNonNull(Looper.myLooper());
            // The LoadAfter task re-posts itself every 100 ms until getView returns a non-null
            // view.
            new Handler(looper).postDelayed(new LoadAfter(this), 100);
        } else {
            this.context = this.view.getContext();
        }

        String identifier = playerHtml.getIdentifier();
        this.identifier = new Identifier(identifier);
    }

    /**
     * With this constructor view stays null, so only direct method calls work. Event dispatch
     * returns an empty id, and the background setters have no effect.
     */
    public WebDataScript(Context context, String identifier) {
        this.context = context;
        if (this.context == null) {
            this.context = AndroidController.getContext();
        }
        this.identifier = new Identifier(identifier);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String sendEvent(String event, String params) {
        // Uses the default callback, so the result arrives as receiveEvent(id, result).
        return sendEventAsync(event, params, null);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String sendEventAsync(String event, String params, String callback) {
        if (event == null || event.length() == 0) {
            Logger.w(this, "sendEventAsync", "No event received.");
            return "[ERROR_NO_EVENT]";
        }
        Logger.i(this, "sendEventAsync", "[event:" + event + "][" + params + "]");
        String id = "";
        if (this.view != null) {
            DataScriptTask dataScriptTask = new DataScriptTask(this);
            id = dataScriptTask.getId();
            dataScriptTask.execute(event, params, callback);
        }
        return id;
    }

    /**
     * Every event is accepted in camelCase and in UPPER_SNAKE_CASE. Actions with no result fall
     * through to return null, which onPostExecute passes on as an empty string. A null event must
     * never reach here, because a switch on a null String throws; sendEventAsync rejects it first.
     */
    public String callEvent(String event, String params) {
        switch (event) {
            case "sendRS232":
            case "SEND_RS232":
                return sendRS232(params);
            case "setBackgroundTransparent":
            case "SET_BACKGROUND_TRANSPARENT":
                setBackgroundTransparent();
                break;
            case "setBackgroundOpaque":
            case "SET_BACKGROUND_OPAQUE":
                setBackgroundOpaque();
                break;
            case "getIdentifier":
            case "GET_IDENTIFIER":
                return getIdentifier();
            case "getIdentifierParsed":
            case "GET_IDENTIFIER_PARSED":
                return getIdentifierParsed();
            case "getOS":
            case "GET_OS":
                return getOS();
            case "print":
            case "PRINT":
                return print(params);
            case "getLocalFile":
            case "GET_LOCAL_FILE":
                return getLocalFile(params);
            case "getVersion":
            case "GET_VERSION":
                return getVersion();
            case "getConfig":
            case "GET_CONFIG":
                return getConfig(params);
            case "getPlayerId":
            case "GET_PLAYER_ID":
                return getPlayerId();
            case "getApiKey":
            case "GET_API_KEY":
                return getApiKey();
            case "getSystemMode":
            case "GET_SYSTEM_MODE":
                return getSystemMode();
            case "runPlaylist":
            case "RUN_PLAYLIST":
                runPlaylist(params);
                break;
            case "runCondition":
            case "RUN_CONDITION":
                runCondition(params);
                break;
            case "getDataFromUrl":
            case "GET_DATA_FROM_URL":
                return getDataFromUrl(params);
            case "downloadFile":
            case "DOWNLOAD_FILE":
                return downloadFile(params);
            case "playAudio":
            case "PLAY_AUDIO":
                return playAudio(params);
            case "stopAudio":
            case "STOP_AUDIO":
                stopAudio();
                break;
            case "sendReport":
            case "SEND_REPORT":
                return sendReport(params);
            case "notifyEndResource":
            case "NOTIFY_END_RESOURCE":
                return notifyEndResource();
            default:
                return "[ERROR_UNKNOWN_EVENT]";
        }
        // Reached only by the void actions, which have no result to return.
        return null;
    }

    /**
     * Each task runs one event: callEvent runs in doInBackground off the main thread, and the
     * callback is evaluated in onPostExecute on the main thread.
     */
    private static class DataScriptTask extends AsyncTask<String, Void, String> {

        /**
         * Shared by every task, so ids stay distinct even when two tasks are created within the
         * same millisecond.
         */
        private static final AtomicLong SEQUENCE = new AtomicLong();
        private final String id;
        private String callback;
        private final WebDataScript dataScript;

        DataScriptTask(WebDataScript dataScript) {
            // Both numbers are written in base 28. For example, sequence value 28 becomes "10",
            // and value 29 becomes "11".
            this.id = "ID." + Long.toString(System.currentTimeMillis(), 28) + "." + Long.toString(SEQUENCE.incrementAndGet(), 28);
            this.dataScript = dataScript;
        }

        String getId() {
            return this.id;
        }

        @Override
        protected String doInBackground(String... params) {
            String event = params[0];
            String strParams = params[1];
            // A missing, null or empty callback name falls back to receiveEvent.
            this.callback = (params.length > 2) ? params[2] : "";
            if (this.callback == null || this.callback.length() == 0)
                this.callback = "receiveEvent";
            return this.dataScript.callEvent(event, strParams);
        }

        @Override
        protected void onPostExecute(String result) {
            // Escape the result so it is a valid single-quoted JavaScript string
            String escaped = (result == null) ? "" : result
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r");
            // Builds a call such as receiveEvent('ID.x.1', 'it\'s'), with the id and the escaped
            // result as two string arguments. A null result is sent as an empty string.
            this.callback = this.callback + "('" + this.id + "', '" + escaped + "')";
            // Uses the shared view, which must be non-null here; sendEventAsync only creates tasks
            // after it is set.
            this.dataScript.view.evaluateJavascript(this.callback, null);
        }

    }

    /**
     * Returns null for null or blank input, for JSON that Gson cannot parse, and for text that
     * java.net.URL rejects.
     */
    private DataUrl parseUrl(String data) {
        if (data == null || data.trim().length() == 0)
            return null;
        data = data.trim();
        DataUrl dataUrl = null;
        // Input beginning with "{" is treated as JSON holding the url, get, post, headers and name
        // fields of DataUrl.
        if (data.startsWith("{")) {
            try {
                dataUrl = new Gson().fromJson(data, DataUrl.class);
            } catch (Exception ignored) {
                Logger.d(this, "parseUrl", "Error parsing DataUrl from Json: " + data);
            }
        } else {
            try {
                // Acts only as a check: a malformed URL throws before dataUrl is created, so the
                // method returns null.
                new URL(data);
                dataUrl = new DataUrl();
                if (data.contains("?")) {
                    dataUrl.url = data.substring(0, data.indexOf("?"));
                    // A URL ending in a bare "?" keeps get null.
                    if (!data.endsWith("?")) {
                        data = data.substring(data.indexOf("?") + 1);
                        String[] parts = data.split("&");
                        for (String part : parts) {
                            String key = part;
                            String value = "";
                            if (part.contains("=")) {
                                key = part.substring(0, part.indexOf("="));
                                if (!part.endsWith("=")) {
                                    value = part.substring(part.indexOf("=") + 1);
                                }
                            }
                            if (dataUrl.get == null)
                                dataUrl.get = new HashMap<>();
                            dataUrl.get.put(key, value);
                        }
                    }
                } else {
                    dataUrl.url = data;
                }
            } catch (Exception ignored) {
                Logger.d(this, "parseUrl", "Error parsing DataUrl from URL: " + data);
            }
        }
        return dataUrl;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String downloadFile(String params) {
        // The file name is chosen in this order: DataUrl.name, then the text after the last ";",
        // then the last path segment of the URL, then "temp-" followed by the current time in base
        // 28.
        String fileName = null;
        //Comprobar si el nombre me lo pasan por ';'
        if (params.contains(";")) {
            int position = params.lastIndexOf(";");
            String url = params.substring(0, position);
            fileName = (position + 1 == params.length()) ? "" : params.substring(position + 1);
            // The split is undone when the part before ";" starts with "{" but does not end with
            // "}", so a semicolon inside a JSON value is not taken as a delimiter.
            if (!url.startsWith("{") || url.endsWith("}")) {
                //Guardo el nombre de fichero en el nombre y recorto la url
                Logger.i(this, "downloadFile", "Get name from dataUrl param with ';' delimiter: " + fileName);
                params = url;
            } else
                fileName = null;
        }
        //Parsear el nombre pasado
        DataUrl dataUrl = parseUrl(params);
        // parseUrl returned null, either because the input was not JSON or a URL, or because it
        // failed to parse.
        if (dataUrl == null)
            return "ERROR_PARSING_DATA";
        // Si he obtenido dataUrl y tiene nombre, tiene prioridad sobre los anteriores
        if (dataUrl.name != null && dataUrl.name.length() > 0)
            fileName = dataUrl.name;
        // Si me habían pasado el nombre separado por ';' y aun no he asignado un nombre lo hago
        if (fileName == null || fileName.length() == 0) {
            //Nombre a partir de la url (si existe)
            fileName = (dataUrl.url == null) ? "" : dataUrl.url.replaceAll("(.*/)", "");
            //Nombre aleatorio
            if (fileName.length() == 0)
                fileName = "temp-" + Long.toString(System.currentTimeMillis(), 28);
        }

        FileUtils fileUtils = new FileUtils();
        // Files go into a per-identifier temporary directory. Creating the two File objects
        // separately lets the containment check compare the resolved name against its base.
        File dataFile = fileUtils.getFile(Constants.DIRECTORY_HTML_TEMP + File.separator + this.identifier.full + File.separator + fileName, true);
        File tempDirectory = fileUtils.getFile(Constants.DIRECTORY_HTML_TEMP + File.separator + this.identifier.full, true);
        // Rejects names that resolve outside the temporary directory, such as ones containing
        // "../". The comparison uses canonical paths.
        if (!isInsideDirectory(tempDirectory, dataFile)) {
            Logger.e(this, "downloadFile", "file name outside temporal directory [" + fileName + "]");
            return "ERROR_INVALID_FILE_NAME";
        }
        try {
            // Fails when the parent is missing and cannot be created. Existing parents are reused.
            if (dataFile.getParentFile() == null || (!dataFile.getParentFile().exists() && !dataFile.getParentFile().mkdirs())) {
                Logger.e(this, "downloadFile", "can not create temporal directory [" + (dataFile.getParentFile() == null ? "ERROR_GETTING_PARENT_FILE" : dataFile.getParentFile().getAbsolutePath()) + "]");
                return "ERROR_CREATE_TEMPORAL_DIRECTORY";
            }
            // Opening the stream creates or truncates the target before the download. A failed
            // download then deletes it in the catch block.
            FileOutputStream fileOutputStream = new FileOutputStream(dataFile);
            try {
                new Internet()
                        .getDataToStream(
                                Internet.download(dataUrl.url)
                                        .setGet(dataUrl.get)
                                        .setPost(dataUrl.post)
                                        .setHeaders(dataUrl.headers),
                                fileOutputStream);
                // The finally block closes the stream even when the download throws, so the catch
                // can delete the partial file.
                fileOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (Exception e) {
            Logger.e(this, "downloadFile", "error downloading file [" + fileName + "]", e);
            if (dataFile.exists() && !dataFile.delete())
                Logger.w(this, "downloadFile", "Can't delete temporary download file " + fileName);
            return "ERROR_DOWNLOADING_FILE";
        }
        // A download that produced no bytes is removed and reported as an error, not returned as a
        // path.
        if (dataFile.length() == 0L) {
            if (dataFile.exists() && !dataFile.delete())
                Logger.d(this, "downloadFile", "Wrong download and can not be deleted: " + dataFile.getAbsolutePath());
            return "ERROR_FILE_ZERO_SIZE";
        }
        String mediaDirectory = fileUtils.getFile("media").getAbsolutePath() + File.separator;
        // Strips as many leading characters as the media path plus a separator, giving a path
        // relative to media when the file lies under it.
        return dataFile.getAbsolutePath().substring(mediaDirectory.length());
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getDataFromUrl(String params) {
        String url;
        Internet internet = new Internet();
        DataUrl dataUrl = parseUrl(params);
        if (dataUrl == null)
            return "[ERROR][ERROR_PARSING_DATA]";
        // A failed fetch is reported as "ERROR>>" plus the error, a newline, "RESULT>>" and
        // whatever body was obtained, instead of the body alone.
        url = internet.getUrlData(
                Internet.download(dataUrl.url)
                        .setGet(dataUrl.get)
                        .setPost(dataUrl.post)
                        .setHeaders(dataUrl.headers));
        if (internet.getError() != null && internet.getError().length() > 0)
            url = "ERROR>>" + internet.getError() + "\nRESULT>>" + url;
        return url;
    }


    /**
     * Gson serialises all four fields, so getIdentifierParsed returns full together with the three
     * numeric ids.
     */
    private static class Identifier {

        private String full;
        private long playlistId = 0;
        private long zoneId = 0;
        private long resourceId = 0;

        Identifier(String identifier) {
            this.full = identifier;
            if (identifier == null) {
                this.full = "NULL";
                return;
            }
            // For example, "PL12Z3R45" gives playlistId 12, zoneId 3 and resourceId 45. An
            // identifier that does not match leaves all three at 0, while full keeps the raw text.
            Matcher matcher = Pattern.compile("^PL(\\d+)Z(\\d+)R(\\d+)$").matcher(identifier);
            if (matcher.find()) {
                this.playlistId = Long.parseLong(Objects.requireNonNull(matcher.group(1)));
                this.zoneId = Long.parseLong(Objects.requireNonNull(matcher.group(2)));
                this.resourceId = Long.parseLong(Objects.requireNonNull(matcher.group(3)));
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void runCondition(String params) {
        //Avisamos al controller para ejecute la condición
        if (params != null && params.length() != 0)
            PlayerController.RUN_CONDITION(params, PlayerController.PLAY_MODE.MODE_WEB_SCRIPT);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void runPlaylist(String params) {
        //Avisamos al controller para ejecute la playlist
        // TODO: Que la lista de reproducción se ejecute en la misma zona en la que está corriendo.
        if (params != null && params.length() != 0)
            PlayerController.RUN(params, PlayerController.PLAY_MODE.MODE_WEB_SCRIPT);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getPlayerId() {
        return Constants.PLAYER_ID;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getApiKey() {
        return Constants.API_KEY;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getConfig() {
        return getConfig("file");
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getConfig(String params) {
        // Returned unchanged when the config is unavailable or the file is missing or unreadable.
        String dataToJson = "{}";
        // Only "memory", in any case, serialises the in-memory Config singleton. Null and every
        // other value read the configuration file instead.
        if (params != null && params.equalsIgnoreCase("memory")) {
            Config config = Config.getInstance();
            if (config != null)
                dataToJson = new Gson().toJson(Config.getInstance());
        } else {
            FileUtils fileUtils = new FileUtils();
            File file = fileUtils.getFile(Constants.FILE_CONFIG);
            if (file != null)
                try {
                    if (file.exists())
                        dataToJson = fileUtils.getFileData(file);
                } catch (Exception e) {
                    Logger.e(this, "getConfig", "Error reading from file.", e);
                }

        }
        return dataToJson;
    }

    /**
     * Gson turns these field names directly into JSON keys, so renaming a field changes the
     * getVersion output seen by scripts.
     */
    private static class Version {
        final String NAME = Constants.VERSION_NAME;
        final long CODE = Constants.VERSION_CODE;
        final String SYSTEM_OS = System.getProperty("os.name") + "-" + System.getProperty("os.version");
        final String ARCH = System.getProperty("os.arch");
        final String JAVA_VERSION = System.getProperty("java.version");
        final AndroidVersion ANDROID_VERSION = new AndroidVersion();
        /**
         * Stays 0 when the property is not a plain integer, for example "1.8". A missing property
         * becomes -1.
         */
        int JAVA_SPECIFICATION_VERSION;

        Version() {

            String javaSpecificationVersion = System.getProperty("java.specification.version");
            if (javaSpecificationVersion == null)
                javaSpecificationVersion = "-1";
            try {
                this.JAVA_SPECIFICATION_VERSION = Integer.parseInt(javaSpecificationVersion);
            } catch (Exception e) {
                Logger.w(this, "Version", "Can't convert to integer java specification version: " + javaSpecificationVersion, e);
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getVersion() {
        return new Gson().toJson(new Version());
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getLocalFile(String params) {
        FileUtils fileUtils = new FileUtils();
        File file = fileUtils.getFile("media" + File.separator + params);
        if (file == null || !isInsideDirectory(fileUtils.getFile("media"), file))
            return "[ERROR_FILE_NOT_FOUND]";
        String data = null;
        try {
            data = fileUtils.getFileData(file);
        } catch (Exception ignored) {
        }
        return (data == null) ? "[ERROR_FILE_READING]" : data;
    }

    /**
     * The trailing separator stops a sibling with a longer name from passing; for example,
     * "/data/media2/x" does not match the base "/data/media". Canonical paths resolve ".." and
     * symbolic links, and the base directory itself counts as outside.
     */
    private static boolean isInsideDirectory(File base, File file) {
        if (base == null || file == null)
            return false;
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One print target. A non-empty host means a TCP socket; path, vendorId, productId and
     * deviceName are USB filters.
     */
    private static class PrintObjectDevice {
        String host;
        Integer port;
        String path;
        Integer vendorId;
        Integer productId;
        String deviceName;

        /**
         * Each field matches when both sides are null or both are equal.
         */
        boolean equalsUSB(String path, Integer vendorId, Integer productId, String deviceName) {
            return !((this.path == null && path != null) || (this.path != null && !this.path.equals(path)))
                    && !((this.vendorId == null && vendorId != null) || (this.vendorId != null && !this.vendorId.equals(vendorId)))
                    && !((this.productId == null && productId != null) || (this.productId != null && !this.productId.equals(productId)))
                    && !((this.deviceName == null && deviceName != null) || (this.deviceName != null && !this.deviceName.equals(deviceName)));
        }

        /**
         * Also true when there is no network host, so a device with no fields at all is still
         * tried over USB with null filters. A device with only a host is tried over the network
         * only.
         */
        boolean hasUsbDevice() {
            return this.path != null || this.vendorId != null || this.productId != null || this.deviceName != null || !this.hasNetDevice();
        }

        boolean hasNetDevice() {
            return this.host != null && this.host.length() > 0;
        }
    }

    /**
     * One print job. The top-level path, vendorId, productId and deviceName are folded into
     * devices by print before any output.
     */
    private static class PrintObject {
        PrintObjectDevice[] devices;
        String filename;
        String rawData;
        PrintESCPOSAction[] actions;

        String path;
        Integer vendorId;
        Integer productId;
        String deviceName;

        @Override
        public String toString() {
            StringBuilder deviceList = new StringBuilder();
            if (this.devices != null && this.devices.length > 0)
                for (PrintObjectDevice device : this.devices)
                    deviceList.append("\n")
                            .append("[")
                            .append("device")
                            .append(":")
                            .append("ph").append(device.path).append(",")
                            .append("pr").append(device.productId).append(",")
                            .append("v").append(device.vendorId).append(",")
                            .append("n").append(device.deviceName).append(",")
                            .append("h").append(device.host).append(",")
                            .append("pt").append(device.port)
                            .append("]");
            else
                deviceList.append("\nNo devices list.");
            return "[filename:" + this.filename + "]"
                    + "[raw_data:" + this.rawData + "]"
                    + "[actions:" + ((this.actions == null) ? "none" : this.actions.length) + "]"
                    + "[path:" + this.path + "]"
                    + "[vendorId:" + this.vendorId + "]"
                    + "[productId:" + this.productId + "]"
                    + "[deviceName: " + this.deviceName + "]"
                    + deviceList.toString();
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String print(String params) {
        es.garriren.netip.utils.WebDataScript.PrintObject[] data;
        // Any other shape, such as plain text, is rejected with [ERROR_PARSE] before anything is
        // printed.
        if (params.startsWith("{") && params.endsWith("}")) {
            try {
                data = new es.garriren.netip.utils.WebDataScript.PrintObject[]{new Gson().fromJson(params, es.garriren.netip.utils.WebDataScript.PrintObject.class)};
            } catch (Exception e) {
                Logger.e(this, "print", "Error parsing object >> " + params, e);
                return "[ERROR_PARSE]";
            }
        } else if (params.startsWith("[") && params.endsWith("]")) {
            try {
                data = new Gson().fromJson(params, es.garriren.netip.utils.WebDataScript.PrintObject[].class);
            } catch (Exception e) {
                Logger.e(this, "print", "Error parsing object >> " + params, e);
                return "[ERROR_PARSE]";
            }
        } else {
            Logger.e(this, "print", "Error parsing data >> " + params);
            return "[ERROR_PARSE]";
        }

        // A null parse result returns an empty string, reporting success with nothing printed.
        Logger.i(this, "print", "Received " + (data == null ? "0" : data.length + "") + " actions.");
        if (data == null)
            return "";
        StringBuilder errors = new StringBuilder();
        for (es.garriren.netip.utils.WebDataScript.PrintObject dat : data) {

            //Devices
            if (dat.devices == null || dat.devices.length == 0) {
                // With no device list, the top-level USB fields become the only device, even when
                // they are all null.
                dat.devices = new PrintObjectDevice[]{new PrintObjectDevice()};
                dat.devices[0].path = dat.path;
                dat.devices[0].vendorId = dat.vendorId;
                dat.devices[0].productId = dat.productId;
                dat.devices[0].deviceName = dat.deviceName;
            } else if (dat.path != null || dat.vendorId != null || dat.productId != null) {

                // When a list exists and a top-level path, vendorId or productId is set, that USB
                // target is appended unless an equal entry is already present. A deviceName on its
                // own does not trigger this.
                boolean exists = false;
                for (PrintObjectDevice device : dat.devices)
                    if (device != null && device.equalsUSB(dat.path, dat.vendorId, dat.productId, dat.deviceName)) {
                        exists = true;
                    }
                if (!exists) {
                    PrintObjectDevice device = new PrintObjectDevice();
                    device.path = dat.path;
                    device.vendorId = dat.vendorId;
                    device.productId = dat.productId;
                    device.deviceName = dat.deviceName;
                    PrintObjectDevice[] newDevices = new PrintObjectDevice[dat.devices.length + 1];
                    System.arraycopy(dat.devices, 0, newDevices, 0, dat.devices.length);
                    newDevices[newDevices.length - 1] = device;
                    dat.devices = newDevices;
                }
            }
            // Collects the job's bytes in a fixed order: file content first, then raw data, then
            // the encoded actions.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            //Get filename
            if (dat.filename != null && dat.filename.length() > 0) {
                // The file is resolved under media and must stay inside it. Otherwise the error is
                // recorded and the job goes on with the other sources.
                FileUtils fileUtils = new FileUtils();
                File filename = fileUtils.getFile("media" + File.separator + dat.filename);
                if (filename == null || !isInsideDirectory(fileUtils.getFile("media"), filename)) {
                    String error = "[ERROR_FILE_NOT_FOUND][" + dat.filename + "]";
                    Logger.e(this, "print", "File not found [" + dat.filename + "]");
                    if (errors.length() > 0)
                        errors.append("\n");
                    errors.append(error);
                } else
                    try {
                        out.write(fileUtils.getFileDataByte(filename));
                    } catch (Exception e) {
                        String error = "[WARNING_FILE][" + dat.filename + "]";
                        Logger.e(this, "print", "Error writing file [" + dat.filename + "]");
                        if (errors.length() > 0)
                            errors.append("\n");
                        errors.append(error);
                    }
            }

            //Get rawData
            if (dat.rawData != null && dat.rawData.length() > 0) {
                // Raw data is wrapped as a single RAW_DATA action so it is encoded by the same
                // printer writer as the actions.
                try {
                    PrintESCPOS esc = new PrintESCPOS();
                    esc.add(new PrintESCPOSAction(PrintESCPOSAction.ACTIONS.RAW_DATA, dat.rawData));
                    String writeError = esc.print(out);
                    if (writeError != null && writeError.length() > 0) {
                        Logger.e(this, "print", "Error writing actions\n" + writeError);
                        if (errors.length() > 0)
                            errors.append("\n");
                        errors.append(writeError);
                    }
                } catch (Exception e) {
                    Logger.e(this, "print", "Error writing raw data.");
                    if (errors.length() > 0)
                        errors.append("\n");
                    errors.append("[WARNING_RAW_DATA]");
                }
            }

            //Get actions
            if (dat.actions != null && dat.actions.length > 0) {
                // Problems reported by the writer as text are added to the errors but do not stop
                // printing.
                PrintESCPOS esc = new PrintESCPOS();
                esc.add(dat.actions);
                String writeError = esc.print(out);
                if (writeError != null && writeError.length() > 0) {
                    Logger.e(this, "print", "Error writing actions\n" + writeError);
                    if (errors.length() > 0)
                        errors.append("\n");
                    errors.append(writeError);
                }
            }

            //If have data print, else doNothing
            if (out.size() > 0)
                for (PrintObjectDevice device : dat.devices) {
                    //NET & USB TCP/IP & ESCPOS

                    //1º Try network socket
                    if (device.hasNetDevice())
                        try {
                            // Each device is tried over the network and then over USB. A failure
                            // on one device is recorded and does not stop the next.
                            String host = device.host;
                            // Without a port, 80 is used.
                            int port = (device.port == null) ? 80 : device.port;
                            Socket socket = new Socket(host, port);
                            try {
                                // The 5 second timeout applies to reads only; the write and
                                // connect are not bounded by it.
                                socket.setSoTimeout(5000);
                                socket.getOutputStream().write(out.toByteArray());
                            } finally {
                                socket.close();
                            }
                        } catch (Exception e) {
                            String error = "[ERROR_SOCKET]"
                                    + "[" + device.host + ":" + ((device.port == null) ? "(80)" : device.port) + "]";
                            Logger.e(this, "print", "Error connection/writing on socket with [" + device.host + ":" + ((device.port == null) ? "(80)" : device.port) + "].", e);
                            if (errors.length() > 0)
                                errors.append("\n");
                            errors.append(error);
                        }
                    //2º Try Get USB
                    if (device.hasUsbDevice()) {
                        // Sends the same bytes through the print manager, using the device's
                        // fields as USB filters. Any error text it returns is appended.
                        String error = PrintManager.getInstance().WRITE(context, new PrintManager.PrintData()
                                .addPath(device.path)
                                .addVendorId(device.vendorId)
                                .addProductId(device.productId)
                                .addFilterName(device.deviceName)
                                .addData(out.toByteArray())
                        );
                        // Add USB errors
                        if (error != null && error.length() > 0) {
                            if (errors.length() > 0)
                                errors.append("\n");
                            errors.append(error);
                        }
                    }
                }
        }
        // An empty string means no error was recorded for any job or device.
        return errors.toString();
    }

    /**
     * Plays one audio URL per session. start sets isRunning, and stop, a completion, an error or a
     * failed start inside onPrepared clears it.
     */
    private static class PlayAudioManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

        private MediaPlayer mp;
        private boolean isRunning = false;
        private final DataUrl data;
        private Context context = null;

        PlayAudioManager(Context context, DataUrl data) {
            this.data = data;
            this.context = context;
            if (this.context == null) {
                this.context = AndroidController.getContext();
            }
        }

        /**
         * Returns an empty string once asynchronous preparation has begun, or
         * PLAY_AUDIO_ERROR_SOURCE after releasing the player if setup throws. Playback begins
         * later, in onPrepared.
         */
        String start() {
            this.mp = new MediaPlayer();
            try {
                // Any headers from the DataUrl are sent with the media request.
                this.mp.setDataSource(this.context, Uri.parse(this.data.url), this.data.headers);
                this.mp.setOnCompletionListener(this);
                this.mp.setOnPreparedListener(this);
                this.mp.setOnErrorListener(this);
                this.mp.prepareAsync();
                Logger.i(this, "start", "ready for sound.");
            } catch (Exception e) {
                Logger.e(this, "playAudio", "error getting source", e);
                this.mp.release();
                this.mp = null;
                return "PLAY_AUDIO_ERROR_SOURCE";
            }
            // Set only after prepareAsync succeeds, so isAlive is true while the audio is
            // preparing as well as while it plays.
            this.isRunning = true;
            return "";
        }

        /**
         * Does nothing unless a session is marked running. This also avoids touching mp after
         * onCompletion has released it and set it to null.
         */
        void stop() {
            if (this.isRunning) {
                this.isRunning = false;
                try {
                    if (this.mp.isPlaying())
                        this.mp.stop();
                    this.mp.release();
                    mp = null;
                } catch (Exception e) {
                    Logger.e(this, "stop", "error stopping audio.", e);
                }
            }
        }

        boolean isAlive() {
            return this.isRunning;
        }

        /**
         * Called by MediaPlayer when preparation finishes. A failure to start clears isRunning so
         * a new playAudio is allowed.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            try {
                mediaPlayer.start();
                Logger.i(this, "onPrepared", "launching sound.");
            } catch (Exception e) {
                Logger.e(this, "onPrepared", "error start", e);
                this.isRunning = false;
            }
        }

        /**
         * Releases the player and frees the session for another playAudio.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Logger.i(this, "onCompletion", "audio finished");
            try {
                mediaPlayer.release();
                this.mp = null;
            } catch (Exception e) {
                Logger.e(this, "onCompletion", "error free audio.");
            }
            this.isRunning = false;
        }

        /**
         * Returning false makes MediaPlayer call onCompletion next, and onCompletion releases the
         * player passed to it.
         */
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.e(this, "onError", "[what:" + what + "][extra:" + extra + "]");
            this.mp = null;
            this.isRunning = false;
            return false;
        }
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String playAudio(String params) {
        //InnerPlayer
        if (this.playAudioManager != null && this.playAudioManager.isAlive()) {
            Logger.w(this, "playAudio", "Instance created previously.");
            return "PLAY_AUDIO_IN_USE";
        }
        DataUrl data = parseUrl(params);
        if (data == null) {
            Logger.e(this, "playAudio", "Error parameter");
            return "PLAY_AUDIO_ERROR_PARAMETER";
        }
        if (data.url == null || data.url.length() == 0) {
            Logger.e(this, "playAudio", "Error url parameter");
            return "PLAY_AUDIO_ERROR_PARAMETER";
        }
        // Replaces any finished session; the old manager is no longer alive at this point.
        this.playAudioManager = new PlayAudioManager(this.context, data);
        return this.playAudioManager.start();
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void stopAudio() {
        // Clears the reference even when the session has already ended, so the next playAudio
        // starts fresh.
        if (this.playAudioManager != null) {
            if (this.playAudioManager.isAlive()) {
                this.playAudioManager.stop();
            }
            this.playAudioManager = null;
        }
        Logger.d(this, "stopAudio", "stopped");
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String sendReport(String params) {
        Logger.i(this, "sendReport", "Call " + params);
        JSONObject jsonReport;
        try {
            jsonReport = new JSONObject(params);
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error making report", e);
            return "SEND_REPORT_ERR_CONVERT\n" + e;
        }
        // Defaults the category to WEBVIEW and the action to INTERFACE before the JSON overrides
        // them.
        Reports.Report report = Reports.getInstance()
                .makeReport()
                .setEventCategory(Reports.REPORT_CATEGORIES.WEBVIEW)
                .setEventAction(Reports.REPORT_ACTIONS.INTERFACE);
        try {
            if (jsonReport.has("category"))
                report.setEventCategory(jsonReport.getString("category"));
            if (jsonReport.has("eventCategory"))
                report.setEventCategory(jsonReport.getString("eventCategory"));
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error reading category / eventCategory", e);
            return "SEND_REPORT_ERR_READING_CATEGORY\n" + e;
        }
        try {
            if (jsonReport.has("action"))
                report.setEventAction(jsonReport.getString("action"));
            if (jsonReport.has("eventAction"))
                report.setEventAction(jsonReport.getString("eventAction"));
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error reading action / eventAction", e);
            return "SEND_REPORT_ERR_READING_ACTION\n" + e;
        }
        try {
            if (jsonReport.has("label"))
                report.setEventLabel(jsonReport.getString("label"));
            if (jsonReport.has("eventLabel"))
                report.setEventLabel(jsonReport.getString("eventLabel"));
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error reading label / eventLabel", e);
            return "SEND_REPORT_ERR_READING_LABEL\n" + e;
        }
        try {
            if (jsonReport.has("value"))
                report.setEventValue(jsonReport.getString("value"));
            if (jsonReport.has("eventValue"))
                report.setEventValue(jsonReport.getString("eventValue"));
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error reading value / eventValue", e);
            return "SEND_REPORT_ERR_READING_VALUE\n" + e;
        }
        try {
            // Both extras and extraInfo are read when present, and a key found in both is added
            // twice, once from each. A tag whose value is not a JSON object is skipped with a
            // warning.
            String[] tags = new String[]{"extras", "extraInfo"};
            for (String tag : tags) {
                if (!jsonReport.has(tag))
                    continue;
                if (!(jsonReport.get(tag) instanceof JSONObject)) {
                    Logger.w(this, "sendReport", "Tag '" + tag + "' is not Map");
                    continue;
                }
                JSONObject jsonObject = jsonReport.getJSONObject(tag);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    report.addExtra(key, jsonObject.getString(key));
                }
            }
        } catch (Exception e) {
            Logger.e(this, "sendReport", "Error reading extras / extraInfo", e);
            return "SEND_REPORT_ERR_READING_EXTRAS\n" + e;
        }
        //Check label / value
        if (report.getEventLabel().length() == 0 && report.getEventValue().length() > 0) {
            Logger.w(this, "sendReport", "No specs for Label but yes for Value");
            return "SEND_REPORT_ERR_NO_LABEL_WITH_VALUE";
        } else if (report.getEventAction().equals(Reports.REPORT_ACTIONS.INTERFACE.toString()) && report.getEventLabel().length() == 0 && report.getEventValue().length() == 0) {
            Logger.w(this, "sendReport", "No specs Action / Label / Value");
            return "SEND_REPORT_ERR_NO_ACTION_LABEL_VALUE";
        }
        // Reached only after two checks pass: a value needs a label, and with the default
        // INTERFACE action at least a label or a value is required.
        report.send();
        return "";
    }

    /**
     * Holds the parsed form of a URL request. From plain URL text only url and get are filled;
     * JSON can set all five fields.
     */
    private static class DataUrl {
        String url;
        Map<String, String> get;
        Map<String, Object> post;
        Map<String, String> headers;
        String name;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void setBackgroundTransparent() {
        if (this.view != null)
            this.view.setBackgroundColor(Color.TRANSPARENT);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public void setBackgroundOpaque() {
        if (this.view != null)
            this.view.setBackgroundColor(Color.WHITE);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String sendRS232(String params) {
        RS232Object rs232Object;
        try {
            rs232Object = new Gson().fromJson(params, RS232Object.class);
        } catch (Exception e) {
            Logger.e(this, "sendRS232", "Error while parsing data received.", e);
            return "SEND_RS232_ERROR_PARSING\n" + e;
        }
        // Gson can return null instead of throwing, for example on empty input, so this is checked
        // separately.
        if (rs232Object == null) {
            Logger.e(this, "sendRS232", "Wrong data received parsed.");
            return "SEND_RS232_ERROR_PARSING_WRONG_DATA";
        }
        // Called before the write, so the object that is written, and the JSON echoed on success,
        // reflect whatever checkParams changed.
        rs232Object.checkParams();
        String result = USBController.WRITE(this.context, rs232Object);
        if (result != null && result.length() > 0)
            return "SEND_RS232_ERROR_" + result;
        else
            return new Gson().toJson(rs232Object);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getIdentifier() {
        return this.identifier.full;
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getIdentifierParsed() {
        return new Gson().toJson(this.identifier);
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String notifyEndResource() {
        // Only the PlayerHtml constructor sets playerHtml; instances built from a Context always
        // get [NO_ZONE_AVAILABLE].
        if (this.playerHtml != null) {
            //Avisar al player de la zona que hemos terminado.
            this.playerHtml.getPlayerZone().notifyEndResource();
            return "";
        } else
            return "[NO_ZONE_AVAILABLE]";
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getOS() {
        return "A";
    }

    @SuppressLint("JavascriptInterface")
    @JavascriptInterface
    public String getSystemMode() {
        return "A";
    }

    /**
     * Polls the PlayerHtml for its WebView on the current Looper. It posts a fresh instance of
     * itself every 100 ms until the view exists, then stores the view and its context.
     */
    private static class LoadAfter implements Runnable {

        private final WebDataScript webDataScript;

        private LoadAfter(WebDataScript webDataScript) {
            this.webDataScript = webDataScript;
        }

        @Override
        public void run() {
            this.webDataScript.view = (WebView) this.webDataScript.playerHtml.getView(null);
            if (this.webDataScript.view == null) {
                Looper looper = Objects.requireNonNull(Looper.myLooper());
                new Handler(looper).postDelayed(new LoadAfter(this.webDataScript), 100);
            } else {
                this.webDataScript.context = this.webDataScript.view.getContext();
            }
        }
    }

}
