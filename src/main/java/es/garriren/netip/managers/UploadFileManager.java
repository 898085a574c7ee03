package es.garriren.netip.managers;

import es.garriren.netip.entities.FileMemory;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Settings;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads in-memory files to ws/uploadfile, with the same POST fields as LogsController.
 */
public class UploadFileManager {

    private final Map<String, FileMemory> files = new HashMap<>();

    public UploadFileManager addFileMemory(String name, FileMemory fileMemory) {
        files.put(name, fileMemory);
        return this;
    }

    /**
     * Sends all files in one request on its own thread; the callback, if any, gets "OK" or the error.
     */
    public void uploadAsync(final UploadFileManagerCallback callback) {
        new Thread("UPLOAD_FILE_MANAGER." + System.currentTimeMillis()) {
            @Override
            public void run() {
                String message = upload();
                if (callback != null) callback.finish(message);
            }
        }.start();
    }

    private String upload() {
        if (files.size() == 0) return "NO_FILES";
        Map<String, Object> map = new HashMap<>();
        map.put("playerId", Constants.PLAYER_ID);
        map.put("apiKey", Constants.API_KEY);
        if (Settings.getInstance().getCore().isCloneWars()) map.put("clone_wars", "1");
        if (Settings.getInstance().isModeDebug()) map.put("mode_debug", "1");
        map.putAll(files);

        Internet internet = new Internet();
        String result = internet.getUrlData(Internet.download(Constants.MAKE_URL("ws/uploadfile")).setPost(map));
        // As in LogsController, only an answer holding "OK" in quotes is a success.
        if (result == null || !result.contains("\"OK\"")) {
            Logger.w(this, "upload", "Upload of " + files.keySet() + " failed: " + (result == null ? internet.getError() : result));
            return "ERROR" + (result == null ? internet.getError() : ": " + result);
        }
        Logger.i(this, "upload", "Upload of " + files.keySet() + " successfully");
        return "OK";
    }

    public interface UploadFileManagerCallback {
        void finish(String message);
    }
}
