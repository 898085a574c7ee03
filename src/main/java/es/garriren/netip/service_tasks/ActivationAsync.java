/*
 * Runs device activation on its own thread. run calls execute, which checks connectivity and posts
 * device info to the core URL's ws/activation endpoint. From the reply it stores the license,
 * player id and API key in Settings, then sends the received SHA to current-sync. execute returns
 * null on success, or a string resource id or text on failure. run turns that result into an error
 * message and passes status, message and the parsed Data to the callback.
 */
package es.garriren.netip.service_tasks;

import android.content.Context;

import com.google.gson.Gson;

import es.garriren.netip.NsignApplication;
import es.garriren.netip.R;
import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.service_tasks.current_sync.CurrentSync;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

public class ActivationAsync extends Thread {

    /**
     * May be null; run and execute then fall back to other contexts and report nothing.
     */
    private final ActivationAsync_Interface activationAsync_interface;
    private String error = "";
    /**
     * Parsed activation reply; it is passed to the callback even when a later step fails.
     */
    private ActivationAsync.Data json;

    public ActivationAsync(ActivationAsync_Interface activationAsync_interface) {
        this.activationAsync_interface = activationAsync_interface;
    }

    public String getError() {
        return error;
    }

    /**
     * Returns null on success, an Integer string resource id for local failures, or a String error
     * from the platform.
     */
    protected Object execute() {

        Context context = activationAsync_interface != null ? activationAsync_interface.getContext() : null;
        Internet internet = new Internet();

        String urlCore = Settings.getInstance().getCore().getUrl();
        // Without the slash, a core URL ending in "core" would produce "corews/activation".
        if (!urlCore.endsWith("/")) urlCore += "/";

        // Codes 1, 2 and 4 stop with a message; 0 and any other code let activation go on.
        switch (Internet.check()) {
            case 0:
                break;
            case 1:
                return R.string.internet_ko;
            case 2:
                return R.string.internet_device_off;
            case 4:
                return R.string.internet_url_error;
        }

        String response = "";

        try {

            // Request body built by GetInfoManager with extra fields; a null license is sent as an
            // empty string.
            response = internet.getUrlData(Internet.download(urlCore + "ws/activation")
                    .setPost((new GetInfoManager("INITIAL|VARIABLE")).setContext(context)
                            .addExtra("license", Constants.LICENSE == null ? "" : Constants.LICENSE)
                            .addExtra("playerModel", "Android")
                            .addExtra("osName", "android")
                            .get()));

            // Cheap shape check: the reply must be non-empty and wrapped in braces before it is
            // handed to Gson.
            if (response == null || response.length() == 0 || !response.startsWith("{") || !response.endsWith("}")) {
                Logger.e(this, "doInBackground", "Wrong data received from ACTIVATION [" + response + "]");
                return R.string.activation_async_error_platform;
            }

            json = (new Gson()).fromJson(response, ActivationAsync.Data.class);

            if (json == null) {

                // A placeholder with an ERROR marker lets the steps below run and end in the error
                // branch.
                json = new ActivationAsync.Data();
                json.ERROR = "[ERROR_RECEIVING_DATA]";

                Logger.w(this, "doInBackground", "error parsing data received from platform: " + response);
            }

            // Changes a copy of the current core config and installs it with setCore.
            Settings.CoreConfig coreConfig = new Settings.CoreConfig(Settings.getInstance().getCore());
            String newLicense = NsignApplication.checkLicense(json.getLicense());

            if (newLicense.length() == 0 || !newLicense.equals(Constants.LICENSE)) {
                coreConfig.setLicense(newLicense);
            }

            coreConfig.setPlayerId(json.getPlayerId());
            coreConfig.setApiKey(json.getApiKey());
            // Computed before setCore so that the new license is compared with the stored one;
            // Settings is saved here only when the license changed.
            boolean change = !coreConfig.getLicense().equals(Settings.getInstance().getCore().getLicense());

            Settings.getInstance().setCore(coreConfig);

            if (change) Settings.getInstance().save();

            // Manage error in license, player-id or api-key
            if (json.has("ERROR") && (Constants.LICENSE.length() == 0 ||
                    Constants.PLAYER_ID.length() == 0 || Constants.API_KEY.length() == 0)) {

                Logger.e(this, "doInBackground", "Error in platform\n" + json.ERROR);

                return json.ERROR;
            }

            if (Constants.PLAYER_ID.length() == 0) {

                Logger.e(this, "doInBackground", "PLAYER_ID not found");

                return R.string.activation_async_error_platform;
            }

            if (Constants.API_KEY.length() == 0) {

                Logger.e(this, "doInBackground", "API_KEY not found");

                return R.string.activation_async_error_platform;
            }

            // An empty or missing SHA stops activation, because current-sync needs it as the hash.
            String sha = json.getSha();

            if (sha.length() == 0) {

                Logger.e(this, "doInBackground", "error getting SHA for check");

                return R.string.activation_async_error_platform;
            }

            Logger.d(this, "doInBackground", "Received current SHA [" + sha + "] for check.");

            // Unlike the first request, this URL comes from Constants.MAKE_URL.
            response = internet.getUrlData(Internet.download(Constants.MAKE_URL("ws/current-sync"))
                    .setPost((new GetInfoManager("INITIAL|VARIABLE|CURRENT_SYNC")).setContext(context)
                            .addExtra("hash", sha)
                            .get()));

            if (response == null || response.length() == 0 || !response.startsWith("{") || !response.endsWith("}")) {
                error = response == null ? "No read for current-sync" : response;
                return R.string.activation_async_error_request;
            }

            CurrentSync currentSync;

            try {
                currentSync = (new Gson()).fromJson(response, CurrentSync.class);
            } catch (Exception e) {
                Logger.e(this, "doInBackground", "Error parsing from current-sync [" + response + "]", e);
                return R.string.activation_async_error_request;
            }

            if (currentSync == null) {
                Logger.e(this, "doInBackground", "Error reading from current-sync [" + response + "]");
                return R.string.activation_async_error_request;
            }

            // Errors sent by current-sync are returned as text and shown as they are.
            if (currentSync.hasError()) {
                Logger.e(this, "doInBackground", "Error received from current-sync");
                return currentSync.getError();
            }

            // A list in the reply is only logged as a hash mismatch; activation still succeeds.
            if (currentSync.hasList()) {
                Logger.w(this, "doInBackground", "Wrong control hash [" + sha + "], but continue.");
            }

        } catch (Exception e) {
            Logger.e(this, "doInBackground", "Error getting data from activation [" + response + "].", e);
            return R.string.activation_async_error_platform;
        }

        Settings.getInstance().save();

        return null;
    }

    @Override
    public void run() {

        Context context = activationAsync_interface != null ? activationAsync_interface.getContext() : null;

        // Falls back to the application context, so resource ids can still be turned into text.
        if (context == null) context = AndroidController.getContext();

        Object result = execute();

        if (result != null) {
            if (result instanceof Integer) {
                // Without any context, the numeric id is shown instead, as "Error No. " followed
                // by the id.
                this.error = context != null ? context.getString((Integer) result) : "Error No. " + result;
            } else if (result instanceof String) {
                this.error = (String) result;
            }
        }

        if (activationAsync_interface != null) {
            // Success means no error text. The activation_async_error_previous result also counts
            // as success. For example, R.string.internet_ko gives false with its text.
            activationAsync_interface.getResult((this.error == null ||
                            this.error.length() == 0) ||
                            (result instanceof Integer && (int) result == R.string.activation_async_error_previous),
                    this.error, json);
        }
    }

    public interface ActivationAsync_Interface {

        void getResult(boolean status, String description, Data data);

        Context getContext();
    }

    /**
     * Gson fills these fields from JSON keys of the same names.
     */
    public static class Data {
        String API_KEY;
        String ERROR;
        String LICENSE;
        String LICENSE_PRETTY;
        String PLAYER_ID;
        String QR_CODE;
        String QR_URL;
        String SHA;

        /**
         * Returns true only for a known field name whose value is non-empty; any other name gives
         * false.
         */
        public boolean has(String title) {
            switch (title) {
                case "API_KEY":
                    return API_KEY != null && API_KEY.length() != 0;
                case "ERROR":
                    return ERROR != null && ERROR.length() != 0;
                case "LICENSE":
                    return LICENSE != null && LICENSE.length() != 0;
                case "LICENSE_PRETTY":
                    return LICENSE_PRETTY != null && LICENSE_PRETTY.length() != 0;
                case "PLAYER_ID":
                    return PLAYER_ID != null && PLAYER_ID.length() != 0;
                case "QR_CODE":
                    return QR_CODE != null && QR_CODE.length() != 0;
                case "QR_URL":
                    return QR_URL != null && QR_URL.length() != 0;
                case "SHA":
                    return SHA != null && SHA.length() != 0;
            }
            return false;
        }

        public String getPlayerId() {
            return PLAYER_ID == null ? "" : PLAYER_ID;
        }

        private String getApiKey() {
            return API_KEY == null ? "" : API_KEY;
        }

        private String getSha() {
            return SHA == null ? "" : SHA;
        }

        public String getError() {
            return ERROR == null ? "" : ERROR;
        }

        public String getLicense() {
            // A missing license falls back to Constants.LICENSE, but an empty string is returned
            // as it is.
            return LICENSE == null ? Constants.LICENSE : LICENSE;
        }

        public String getLicensePretty() {
            // Falls back to getLicense when the formatted license is missing or empty.
            return LICENSE_PRETTY == null || LICENSE_PRETTY.length() == 0 ? getLicense() : LICENSE_PRETTY;
        }

        public String getQrCode() {
            return QR_CODE == null ? "" : QR_CODE;
        }

        public String getQrUrl() {
            return QR_URL == null ? "" : QR_URL;
        }
    }
}
