/*
 * Runs one download cycle, on its own thread, for either the media current sync or the theme
 * startup content; run calls downloadProcess and then endRun. downloadProcess prepares the work
 * directory and picks a CurrentDownloadPlayer or CurrentDownloadTheme. It then requests the
 * endpoint through getUrlData and hands the resulting list, or a previously saved list when the
 * request yields nothing, to a DownloadManager whose end it waits for. getUrlData parses the reply
 * into a CurrentSync, runs its actions, keeps playlistSmart and stores the parsed object in
 * currentSync, which downloadProcess reads next. makeFinish, called from another thread, sets the
 * volatile finish flag that both methods poll between steps, and it stops the download manager.
 */
package es.garriren.netip.service_tasks.current_sync;

import com.google.gson.Gson;

import es.garriren.netip.controllers.ConnectivityController;
import es.garriren.netip.controllers.PlayerController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.managers.GetInfoManager;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.service_tasks.current_sync.current_download.CurrentDownloadPlayer;
import es.garriren.netip.service_tasks.current_sync.current_download.CurrentDownloadTheme;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.download.DownloadManager;

import java.io.File;
import java.io.FileReader;
import java.util.Date;

public class UpdateCurrentSyncThread extends Thread {

    private final UpdateCurrentSync.UpdateCurrentSyncInterface callback;
    private final DisplayInterface displayInterface;
    private final String directoryWork;
    private final String endPointWS;
    private final boolean onlyChecking;
    private final UpdateCurrentSync.UPDATE_FROM from;
    private CurrentSync currentSync;
    private DownloadInterface downloadInterface;
    private DownloadManager downloadManager;
    /**
     * Written by makeFinish from another thread and polled between steps. endRun reports it to the
     * callback and then clears it.
     */
    private volatile boolean finish = false;
    private boolean running = false;
    /**
     * Filled only by getUrlData. endRun hands it to PlayerController whatever the result was.
     */
    private String playlistSmart;
    /**
     * Starts at construction time and moves forward only through updateLastTimeConfirmed.
     */
    private long lastTimeConfirmed = System.currentTimeMillis();

    public UpdateCurrentSyncThread(UpdateCurrentSync.UPDATE_FROM from, DisplayInterface di, UpdateCurrentSync.UpdateCurrentSyncInterface ucsi) {
        this(from, di, ucsi, false);
    }

    public UpdateCurrentSyncThread(UpdateCurrentSync.UPDATE_FROM from, DisplayInterface di, UpdateCurrentSync.UpdateCurrentSyncInterface ucsi, boolean onlyChecking) {
        this.from = from;
        this.callback = ucsi;
        this.onlyChecking = onlyChecking;

        //Set display interfaces
        this.displayInterface = di;

        //Create workDir and endpoint for web service (current_sync or theme)
        if (from == UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC) {
            this.directoryWork = "media";
            this.endPointWS = "ws/current-sync";
        } else {
            this.directoryWork = "theme";
            this.endPointWS = "ws/getPlayerStartupContent";
        }

        Logger.d(this,
                "CONSTRUCTOR." + from,
                "workDir=" + this.directoryWork +
                        ", endPointWS=" + this.endPointWS +
                        ", onlyChecking=" + onlyChecking +
                        ", hasDisplayInterface=" + (this.displayInterface != null)
        );
    }

    /**
     * downloadProcess reads this when it builds the DownloadManager, so setting it after that
     * point does not reach the manager.
     */
    public UpdateCurrentSyncThread setDownloadInterface(DownloadInterface downloadInterface) {
        this.downloadInterface = downloadInterface;
        return this;
    }

    @Override
    public void run() {
        String loggerTag = "run." + this.from;

        boolean result;
        this.running = true;
        // Any exception counts as failure, and endRun still runs so that the callback is always
        // told.
        try {
            Logger.d(this, loggerTag, "Begin download process");
            result = this.downloadProcess();
        } catch (Exception e) {
            Logger.e(this, loggerTag, "error during download process", e);
            result = false;
        }

        Logger.d(this, loggerTag, "begin finish process.");
        endRun(result);
        this.running = false;
    }

    public UpdateCurrentSync.UPDATE_FROM getFrom() {
        return from;
    }

    public boolean isRunning() {
        return running;
    }

    public long getLastTimeConfirmed() {
        return this.lastTimeConfirmed;
    }

    public void updateLastTimeConfirmed(String header) {
        this.lastTimeConfirmed = System.currentTimeMillis();
        // Calls whose header contains "CONSTRUCTOR" update the time without logging.
        if (!header.contains("CONSTRUCTOR")) {
            Logger.i(this, header, " confirmation time [" + Constants.SIMPLE_DATE_FORMAT.format(new Date(this.lastTimeConfirmed)) + "]");
        }
    }

    /**
     * Method that processes the complete update processor.
     *
     * @return True if it has completed its mission successfully.
     */
    private synchronized boolean downloadProcess() {
        String loggerTag = "downloadProcess." + this.from;

        Internet internet = new Internet();
        FileUtils fileUtils = new FileUtils();

        Logger.d(this, loggerTag, "Executing");

        //Create work directory
        File workDir = fileUtils.getFile(directoryWork, true);
        if (!workDir.exists()) {
            if (!workDir.mkdirs()) {
                Logger.e(this, loggerTag, "Error creating work directory [" + workDir.getAbsolutePath() + "]");
                // A work directory that cannot be created ends the cycle as failed before any
                // request is made.
                return false;
            }
        }

        //Create downloadInterface
        CurrentDownloadInterface currentDownloadInterface;
        if (this.from.equals(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC)) {
            // This implementation decides where the temporary files live and how downloaded items
            // are handled.
            currentDownloadInterface = new CurrentDownloadPlayer(workDir.getAbsolutePath());
        } else {
            currentDownloadInterface = new CurrentDownloadTheme(workDir.getAbsolutePath());
        }

        //Set display interfaces
        currentDownloadInterface.setDisplayInterface(this.displayInterface).setUpdateCurrentSync(this);

        //Only test data
        if (this.onlyChecking) {
            //Request file
            getUrlData(internet, currentDownloadInterface.getHash(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, "current-sync.json", fileUtils));
            // Check-only mode sends one request with the SHA-1 of current-sync.json and reports
            // success without downloading. getUrlData still runs the reply's actions and may clear
            // the work directory.
            return true;
        } else if (this.displayInterface != null) {
            File errorsFile = new File(currentDownloadInterface.getTemporal() + File.separator + "current-sync.errors");
            // The error image is shown whenever an errors file from an earlier cycle exists in the
            // temporary directory.
            this.displayInterface.showImageErrorDownloading(errorsFile.exists());
        }

        File fileSaveData = new File(currentDownloadInterface.getTemporal() + File.separator + "current-sync.json");

        //Finish test with return false
        if (finish) {
            return false;
        }

        //Check internet connections
        if (Internet.check() != 0) {
            // Any nonzero result from Internet.check() ends the cycle as failed, after the last
            // connection has been rechecked.
            ConnectivityController.getInstance().checkLastConnection();
            return false;
        }

        //Finish test with return false
        if (finish) {
            return false;
        }

        //Create download manager
        downloadManager = new DownloadManager(new File(currentDownloadInterface.getTemporal()))
                .setFileUtils(fileUtils)
                .addInterface(currentDownloadInterface)
                .setDownloadInterface(downloadInterface);

        //Get actual sync information and create download manager
        String data = getUrlData(internet, currentDownloadInterface.getHash(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1, "current-sync.json", fileUtils));

        //Finish test with return false
        if (finish) {
            return false;
        }

        // getUrlData also returns null when actions asked to stop or the reply has no list. Those
        // cases take this resume path as well. It prefers the errors file and otherwise reloads
        // the saved current-sync.json. A parse failure is logged and leaves the manager empty.
        if (data == null) {
            //Communication problem
            currentDownloadInterface.setModeResume();

            //Check previous error in errors file
            File error = new File(currentDownloadInterface.getTemporal() + File.separator + "current-sync.errors");
            if (error.exists() && error.length() > 0) {
                try (FileReader reader = new FileReader(error)) {
                    this.currentSync = new Gson().fromJson(reader, CurrentSync.class);
                    downloadManager.add(this.currentSync.getList());
                } catch (Exception e) {
                    Logger.e(this, loggerTag, "Error loading previous download errors for try again", e);
                }
            } else {
                File tmp = new File(currentDownloadInterface.getTemporal() + File.separator + "current-sync.json");
                if (tmp.exists() && tmp.length() > 0) {
                    try (FileReader reader = new FileReader(tmp)) {
                        this.currentSync = new Gson().fromJson(reader, CurrentSync.class);
                        downloadManager.add(this.currentSync.getList());
                    } catch (Exception e) {
                        Logger.e(this, loggerTag, "Error loading data from temporal current sync.", e);
                    }
                }
            }
        } else if (currentSync.hasList() || currentSync.hasActions() || this.from.equals(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC)) {//Current sync call always do it, theme only in this case.
            //Clear temporal directory
            currentDownloadInterface.clearTemporal();

            //Add list to the download manager
            downloadManager.add(this.currentSync.getList());

            //Finish test with return false
            if (finish) {
                return false;
            }

            //Save download data
            if (fileSaveData.getParentFile() == null || (!fileSaveData.getParentFile().exists() && !fileSaveData.getParentFile().mkdirs())) {
                Logger.e(this, loggerTag, "Error making directory structure [" + (fileSaveData.getParentFile() == null ? "null parent-" + fileSaveData.getAbsolutePath() : fileSaveData.getParentFile().getAbsolutePath()) + "]");
                return false;
            }

            try {
                // The raw reply is saved so that a later cycle whose request returns nothing can
                // reload this list in resume mode.
                fileUtils.writeData(fileSaveData, data);
            } catch (Exception e) {
                Logger.e(this, loggerTag, "Error saving download list 'current-sync.json' in [" + fileSaveData.getAbsolutePath() + "]", e);
                return false;
            }
        } else {//Clear DIR
            Logger.w(this, loggerTag, "No items in list neither actions, then clear directory " + directoryWork);

            File feData = fileUtils.getFile(directoryWork);
            if (feData != null && feData.exists())
                fileUtils.removeRecursive(feData);
        }

        //Start download manager
        downloadManager.start();

        //Wait download manager finish
        try {
            // Blocks until the manager ends, which can be sped up by makeFinish. An interrupted
            // wait is only logged.
            this.downloadManager.join();
        } catch (Exception e) {
            Logger.e(this, loggerTag, "Error waiting for download manager.", e);
        }

        //An ensures process finish with true
        return true;
    }

    /**
     * Method that performs common operations at the conclusion of the process.
     *
     * @param result The result of the process.
     */
    private void endRun(boolean result) {
        String loggerTag = "endRun: ";
        Logger.i(this, loggerTag, "End process with [" + result + "][finish:" + finish + "].");
        if (this.playlistSmart != null && this.playlistSmart.length() > 0) {
            // Starts the smart playlist even when the cycle failed, as long as a reply during this
            // cycle supplied one.
            PlayerController.RUN(this.playlistSmart, PlayerController.PLAY_MODE.MODE_CURRENT_SYNC);
        }

        if (this.callback != null) {
            this.callback.updateCurrentSync_Finish(this.from, result, finish);
        }

        // The callback has already seen the flag, so clearing it here does not hide the stop
        // request from it.
        finish = false;
    }

    public void makeFinish() {
        this.finish = true;
        Logger.w(this, "makeFinish", "Begin interrupt process.");

        // Stops the manager in three steps: it asks the manager to stop, waits up to 5000 ms, and
        // interrupts it if it is still alive.
        if (this.downloadManager != null && this.downloadManager.isAlive()) {
            Logger.d(this, "makeFinish", "   finish download manager");
            this.downloadManager.makeFinish();

            try {
                this.downloadManager.join(5000);
            } catch (Exception e) {
                Logger.e(this, "makeFinish", "waiting dm finish.", e);
            }

            if (this.downloadManager != null && this.downloadManager.isAlive()) {
                Logger.w(this, "makeFinish", "   interrupt download manager.");
                try {
                    this.downloadManager.interrupt();
                } catch (Exception e) {
                    Logger.e(this, "makeFinish", "interrupting dm.", e);
                }
            }
        }
        Logger.d(this, "makeFinish", "Finish interrupt process.");
    }

    /**
     * Method that makes a request to the web service.
     *
     * @param internet A reference to an instance of the Internet class.
     * @param digest   The hashes for request.
     * @return The answer string.
     */
    private synchronized String getUrlData(Internet internet, String digest) {
        GetInfoManager gim = new GetInfoManager("INITIAL|VARIABLE|CURRENT_SYNC");
        if (digest != null) {
            gim.addExtra("hash", digest);
        }
        // The reply is fetched by POST, with the GetInfoManager payload and, when present, the
        // SHA-1 digest as "hash".
        String url = Constants.MAKE_URL(this.endPointWS);
        String data = internet.getUrlData(Internet.download(url).setPost(gim.get()));

        if (finish) return null;

        // A null reply, or a non-empty one that does not start with "{", is rejected. An empty
        // string passes and is normalized below.
        if (data == null || (data.length() > 0 && !data.startsWith("{"))) {
            if (data == null) {
                Logger.d(this, "getUrlData", "No data from current-sync endpoint.");
            } else {
                Logger.e(this, "getUrlData", "Wrong data from current-sync endpoint [URL:" + url + "][DATA:" + data + "]");
            }
            return null;
        }

        CurrentSync cs;
        try {
            //Control empty json
            if (data.length() == 0 || data.equals("{}")) {
                data = "{\"list\":[]}";
            }
            cs = new Gson().fromJson(data, CurrentSync.class);
        } catch (Exception e) {
            Logger.e(this, "getUrlData", "Error getting data from current-sync endpoint [URL:" + url + "][DATA:" + data + "]", e);
            return null;
        }

        // The connection counts as good only once the reply has parsed.
        ConnectivityController.getInstance().setLastConnection();

        //Set flags for send info in next current-sync request
        if (GetInfoManager.isSendInNextCurrent()) {
            GetInfoManager.setSendInNextCurrent();
        }

        // The reply's actions run here, before any download decision. A false result stops the
        // cycle with null.
        if (!cs.makeActionsAndContinue(this.displayInterface)) {
            Logger.w(this, "getUrlData", "Actions analyzed and flag to stop active.");
            return null;
        }

        //Save playlistSmart
        this.playlistSmart = cs.getPlaylistSmart();
        if (this.playlistSmart != null && this.playlistSmart.length() > 0) {
            Logger.i(this, "getUrlData", "PlaylistSmart [" + this.playlistSmart + "]");
        }

        // Without a list, null is returned and currentSync is left as it was. When there are no
        // actions either, directoryWork is first deleted, resolved as a plain relative path rather
        // than through FileUtils.getFile.
        if (!cs.hasList()) {
            if (cs.hasActions()) {
                Logger.d(this, "getUrlData", "No download list from current sync, do nothing.");
            } else {
                Logger.d(this, "getUrlData", "No download list neither actions, clear downloads.");

                //Remove work directory
                FileUtils fileUtils = new FileUtils();
                File dir = new File(this.directoryWork);
                fileUtils.removeRecursive(dir);
            }
            return null;
        }

        //Change attributes
        currentSync = cs;

        // Only a reply with a list reaches here. The raw text is returned so that downloadProcess
        // can save it as current-sync.json.
        return data;
    }
}
