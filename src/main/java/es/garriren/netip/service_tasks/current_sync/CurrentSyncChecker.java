/*
 * Checks, on its own thread, each file listed in media/current-sync.hashes against the checksum
 * recorded for it, and records CORRECT, WRONG or REMOVED per key. Keys that fail or are newly
 * missing are collected, together with the package a failing file came from. Their stored hash is
 * set to REMOVED, media/current-sync.json is deleted and the hashes file is rewritten. With
 * alsoRemove, failing files and their posters are deleted; with launchIfNeeded, a current-sync
 * update is started afterwards. Progress goes to the optional DownloadInterface and completion to
 * the optional callback. getMapCheck returns the same unsynchronized HashMap that run fills, so it
 * is complete only after run returns.
 */
package es.garriren.netip.service_tasks.current_sync;

import com.google.gson.Gson;

import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.service_tasks.UpdateCurrentSync;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurrentSyncChecker extends Thread {
    /**
     * Outcome per key, where the key is the path relative to media: "CORRECT", "REMOVED", or
     * "WRONG,<stored item>,<computed hash>". Its size is also the progress value reported after
     * each entry. Only entries whose needChecker() is true are added, so that value can stay below
     * the total given to progressStart.
     */
    private final Map<String, String> mapCheck;
    private final boolean alsoRemove;
    private final boolean launchIfNeeded;
    private final DownloadInterface downloadInterface;
    private final CurrentSyncCheckerInterface callback;
    /**
     * Set only when a DownloadInterface exists and the hashes map is non-empty. It stays null
     * otherwise, and the closing progressFinish call then receives null.
     */
    private String progressId;

    public CurrentSyncChecker(CurrentSyncCheckerInterface callback, DownloadInterface downloadInterface,
                              boolean alsoRemove, boolean launchIfNeeded) {
        // The millisecond timestamp in the thread name tells apart checkers started at different
        // times.
        super("CHECK_HASHES_" + System.currentTimeMillis());
        this.mapCheck = new HashMap<>();
        this.callback = callback;
        this.downloadInterface = downloadInterface;
        this.alsoRemove = alsoRemove;
        this.launchIfNeeded = launchIfNeeded;
    }

    @Override
    public void run() {
        Logger.d(this, "run", "Begin check.");
        FileUtils fileUtils = new FileUtils();
        File hashes = fileUtils.getFile("media" + File.separator + "current-sync.hashes");
        // A missing hashes file skips all checking and falls through to the shared finish code at
        // the end of run.
        if (hashes != null && hashes.exists()) {
            HashMap<String, CurrentDownloadInterface.ResultItem> hashesMap = null;
            try {
                //Read the file
                hashesMap = new Gson().fromJson(fileUtils.getFileData(hashes), CurrentDownloadInterface.TYPE_MAP_RESULT);
            } catch (Exception e) {
                // A file that cannot be parsed is only logged; the checker carries on with an
                // empty map.
                Logger.w(this, "run", "No load hashes file '" + hashes.getName() + "' (" + hashes.length() + " bytes)", e);
            }

            // Gson yields null for empty content, and a failed parse leaves the map null as well.
            // Both cases become an empty map, so the size test below is never run on null.
            if (hashesMap == null) {
                hashesMap = new HashMap<>();
            }
            Logger.i(this, "run", "File [" + hashes.getAbsolutePath() + "] loaded, " + hashesMap.size() + " items.");

            // An empty map leaves the loop and the rewrite undone and reaches the finish code
            // after this block.
            if (hashesMap.size() > 0) {
                List<String> listToRemove = new ArrayList<>();
                if (this.downloadInterface != null)
                    this.progressId = this.downloadInterface.progressStart(this.getClass().getSimpleName(), hashesMap.size());

                //Go through the check list
                for (Map.Entry<String, CurrentDownloadInterface.ResultItem> resultItem : hashesMap.entrySet()) {

                    //Get input file
                    File input = fileUtils.getFile("media" + File.separator + resultItem.getKey());
                    // Entries whose needChecker() is false are neither hashed nor recorded, and
                    // they never reach listToRemove.
                    if (resultItem.getValue().needChecker()) {
                        //Compute hash
                        if (input != null && input.exists()) {
                            String hash;
                            try {
                                //Get type to compute hash
                                Internet.DIGEST_METHODS digestMethod = Internet.DIGEST_METHODS.getTypeFromHash(resultItem.getValue().getHash());
                                if (digestMethod == null) {
                                    digestMethod = Internet.DIGEST_METHODS.DIGEST_METHOD_MD5;
                                }
                                hash = fileUtils.getCheckSum(digestMethod, input);
                            } catch (Exception e) {
                                // A null hash takes the mismatch branch below, so a file whose
                                // checksum can't be computed is reported WRONG.
                                Logger.w(this, "run", "Can not compute hash [file:" + resultItem.getKey() + "]", e);
                                hash = null;
                            }

                            //Items not equals
                            if (hash == null || !hash.equals(resultItem.getValue().getHash())) {
                                Logger.e(this, "run", "Error hashes [file:" + resultItem.getKey() +
                                        "][before:" + resultItem.getValue() +
                                        "][after:" + hash + "]");

                                //Add file to remove list
                                listToRemove.add(resultItem.getKey());

                                //If file from package, remove the package too
                                if (resultItem.getValue().isFromPackage() &&
                                        !listToRemove.contains(resultItem.getValue().getFromPackage())) {
                                    // The contains test keeps a package id from being listed twice
                                    // when several of its files fail.
                                    listToRemove.add(resultItem.getValue().getFromPackage());
                                }

                                //Report
                                this.mapCheck.put(resultItem.getKey(), "WRONG," + resultItem.getValue() + "," + hash);
                                if (this.alsoRemove) {
                                    if (!input.delete()) {
                                        Logger.w(this, "run", "[" + input.getAbsolutePath() + "] Can not remove !!");
                                    }

                                    //Remove its poster if exists
                                    File poster = null;
                                    // The poster path replaces the part after the last dot. For
                                    // example, "videos/clip.mp4" becomes
                                    // media/videos/clip_poster.<VIDEO_POSTER_FORMAT>. A key with
                                    // no dot has no poster to delete.
                                    if (resultItem.getKey().contains(".")) {
                                        poster = fileUtils.getFile("media" + File.separator + resultItem.getKey().substring(0, resultItem.getKey().lastIndexOf(".")) + "_poster." + Constants.VIDEO_POSTER_FORMAT);
                                    }
                                    if (poster != null && poster.exists()) {
                                        if (!poster.delete()) {
                                            Logger.w(this, "run", "[" + poster.getAbsolutePath() + "] Poster can not remove !!");
                                        }
                                    }
                                }
                            } else {
                                this.mapCheck.put(resultItem.getKey(), "CORRECT");
                            }
                        } else {
                            //File not exists on media folder
                            this.mapCheck.put(resultItem.getKey(), "REMOVED");
                            // An entry already marked REMOVED is not listed again. A file that
                            // stays missing therefore does not cause another rewrite and update on
                            // later checks.
                            if (!resultItem.getValue().getHash().equalsIgnoreCase("REMOVED")) {
                                listToRemove.add(resultItem.getKey());
                            }
                        }
                    }

                    //Notify checking progress
                    if (this.downloadInterface != null)
                        this.downloadInterface.progressValue(this.progressId, this.mapCheck.size());
                }

                // Only a failing or newly missing file triggers the rewrite, the deletion of
                // current-sync.json and the optional relaunch.
                if (listToRemove.size() > 0) {
                    File currentSync = fileUtils.getFile("media" + File.separator + "current-sync.json");
                    if (currentSync != null && currentSync.exists()) {
                        if (!currentSync.delete()) {
                            Logger.w(this, "run", "[" + currentSync.getAbsolutePath() + "] Can not removed !!");
                        }
                    }

                    //Update hashes
                    for (String id : listToRemove) {
                        // Ids with no entry of their own, such as a package id absent from the
                        // map, are skipped, so the rewrite adds no new keys.
                        if (hashesMap.containsKey(id)) {
                            CurrentDownloadInterface.ResultItem resultItem = hashesMap.get(id);
                            if (resultItem != null) {
                                resultItem.setHash("REMOVED");
                            }
                            hashesMap.put(id, resultItem);
                        }
                    }

                    //Save hashes file
                    hashes = fileUtils.getFile("media" + File.separator + "current-sync.hashes");
                    try {
                        Gson gson = new Gson();
                        // The writer is closed in finally even if serialization throws. Any
                        // failure while saving is only logged, and the relaunch below still
                        // happens.
                        FileWriter writer = new FileWriter(hashes);
                        try {
                            gson.toJson(hashesMap, writer);

                            writer.flush();
                        } finally {
                            writer.close();
                        }

                        Logger.i(this, "run", "HASHES saved successfully");
                    } catch (Exception e) {
                        Logger.e(this, "run", "Error saving hashes.", e);
                    }

                    //Update
                    if (launchIfNeeded) {
                        // The update is started only when a failing or newly missing key exists,
                        // and it gets the same DownloadInterface for its progress.
                        UpdateCurrentSync
                                .getInstance(UpdateCurrentSync.UPDATE_FROM.CURRENT_SYNC)
                                .start(null, this.downloadInterface);

                        Logger.i(this, "run", "Current sync process launched,");
                    }
                }

                if (this.downloadInterface != null)
                    this.downloadInterface.progressFinish(this.progressId);

                if (this.callback != null)
                    this.callback.currentSyncChecker_Finish();

                // Returning here keeps the shared finish code below from running a second time, so
                // the callback fires exactly once per run.
                return;
            }
        }

        // Reached when the hashes file is absent or the map is empty.
        if (this.downloadInterface != null)
            this.downloadInterface.progressFinish(this.progressId);

        if (this.callback != null)
            this.callback.currentSyncChecker_Finish();
    }

    public Map<String, String> getMapCheck() {
        return this.mapCheck;
    }

    /**
     * Called once at the end of run, on the checker's own thread.
     */
    public interface CurrentSyncCheckerInterface {
        void currentSyncChecker_Finish();
    }
}
