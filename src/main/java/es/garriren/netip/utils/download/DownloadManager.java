/*
 * Runs a list of DownloadItem downloads one after another on its own thread, reporting progress to
 * an optional DownloadInterface and to any registered DownloadManagerInterface listeners. Callers
 * configure it through the chained setters and add methods, then start the thread. run creates the
 * work directory, asks the listeners for a hash for each item, and calls each item's start,
 * counting ok and ko results. makeFinish may be called from another thread: it sets a volatile
 * flag that run checks between steps, and it forwards the stop to the item in progress.
 */
package es.garriren.netip.utils.download;

import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager extends Thread {
    private DownloadInterface downloadInterface;
    private FileUtils fileUtils;
    private HashMap<String, String> hmHeaders;
    private HashMap<String, Object> hmPosts;
    /**
     * Written by the download thread and read by makeFinish from the caller's thread, so it is
     * volatile.
     */
    private volatile DownloadItem itemActual;
    private String progressId;
    private final File fWork;
    private final ArrayList<DownloadItem> list = new ArrayList<>();
    /**
     * downloadOK and downloadKO are only incremented in run; their sum is the progress value
     * reported after each file.
     */
    private int downloadOK = 0;
    private int downloadKO = 0;
    private final ArrayList<DownloadManagerInterface> dmInterface = new ArrayList<>();
    /**
     * Checked by run between steps, so a stop takes effect at the next check rather than at once.
     */
    private volatile boolean finish = false;

    public DownloadManager(File fWork) {
        super("Download_Manager");

        this.fWork = fWork;
    }

    public DownloadManager setFileUtils(FileUtils fileUtils) {
        this.fileUtils = fileUtils;
        return this;
    }

    public DownloadManager setDownloadInterface(DownloadInterface downloadInterface) {
        this.downloadInterface = downloadInterface;
        return this;
    }

    /**
     * Items are processed in insertion order. Add them before starting the thread, because
     * changing the ArrayList while run iterates it makes its iterator throw
     * ConcurrentModificationException.
     */
    public DownloadManager add(Collection<DownloadItem> list) {
        Logger.d(this, "add.List", "[" + this.list.size() + "+" + list.size() + "]");

        this.list.addAll(list);

        return this;
    }

    public DownloadManager add(DownloadItem item) {
        Logger.i(this, "add.Single", "[" + this.list.size() + "+1]");

        this.list.add(item);

        return this;
    }

    /**
     * The header map is created lazily; if no header is ever added, null is passed to
     * DownloadItem.start. Later values for an existing key replace earlier ones.
     */
    public DownloadManager addHEADER(Map<String, String> value) {
        if (hmHeaders == null) {
            hmHeaders = new HashMap<>();
        }

        hmHeaders.putAll(value);
        return this;
    }

    public DownloadManager addHEADER(String key, String value) {
        if (hmHeaders == null) {
            hmHeaders = new HashMap<>();
        }

        hmHeaders.put(key, value);
        return this;
    }

    /**
     * Like the headers, the POST map stays null until the first addPOST call.
     */
    public DownloadManager addPOST(Map<String, Object> value) {
        if (hmPosts == null) {
            hmPosts = new HashMap<>();
        }

        hmPosts.putAll(value);
        return this;
    }

    public DownloadManager addPOST(String key, Object value) {
        if (hmPosts == null) {
            hmPosts = new HashMap<>();
        }

        hmPosts.put(key, value);
        return this;
    }

    public DownloadManager addInterface(DownloadManagerInterface dowManInterface) {
        this.dmInterface.add(dowManInterface);
        return this;
    }

    public String getProgressId() {
        return progressId;
    }


    public interface DownloadManagerInterface {
        void start(int numFile);
        void finish(int okFiles, int koFiles);
        void startFile(DownloadItem file);
        String getHashFile(DownloadItem file);
        void finishFile(DownloadItem file);
    }

    public void makeFinish() {
        this.finish = true;
        // Copies the volatile field once so the null check and the makeFinish call act on the same
        // item.
        DownloadItem itemActual = this.itemActual;
        if (itemActual != null) {
            itemActual.makeFinish();
        }
        Logger.w(this, "makeFinish", "  Set flag to finish download manager process");
    }

    private void iStart() {
        if (this.downloadInterface != null) {
            progressId = this.downloadInterface.progressStart(this.getClass().getSimpleName(), list.size());
        }

        for (DownloadManagerInterface manager : dmInterface) {
            manager.start(list.size());
        }
    }

    private void iFinish() {
        if (this.downloadInterface != null) {
            this.downloadInterface.progressFinish(progressId);
        }

        for (DownloadManagerInterface manager : dmInterface) {
            manager.finish(downloadOK, downloadKO);
        }
    }

    private void  iStartFile(DownloadItem file) {
        for (DownloadManagerInterface manager : dmInterface) {
            manager.startFile(file);
        }
    }

    /**
     * Asks the listeners in order until one returns non-null; the rest are not asked. Returns an
     * empty string when there are no listeners or all return null.
     */
    private String  iGetHashFile(DownloadItem file) {
        String r = null;
        for (DownloadManagerInterface manager : dmInterface) {
            if (r == null) {
                r = manager.getHashFile(file);
            }
        }

        return (r == null ? "" : r);
    }

    private void iFinishFile(DownloadItem file) {
        if (this.downloadInterface != null) {
            // Reports files processed so far, failures included. After 3 of 5 files with 1
            // failure, it reports 3.
            this.downloadInterface.progressValue(progressId, downloadOK + downloadKO);
        }

        for (DownloadManagerInterface manager : dmInterface) {
            manager.finishFile(file);
        }
    }

    @Override
    public void run() {
        // An empty list returns before iStart, so neither the progress interface nor any listener
        // gets start or finish.
        if (list.size() == 0) {
            return;
        }
        if (fileUtils == null) {
            fileUtils = new FileUtils();
        }

        iStart();
        Logger.i(this, "run", "Start download manager process for " + list.size() + " file(s)");
        // A stop requested before the thread ran still produces a matching iFinish after iStart.
        if (finish) {
            iFinish();
            return;
        }

        if (!fWork.exists()) {
            // If the directory cannot be created, run ends with counts of 0 ok and 0 ko.
            if(!fWork.mkdirs()) {
                Logger.e(this, "run", "Error creating directory for downloads, " + fWork.getAbsolutePath());
                iFinish();
                return;
            }
        }

        for (DownloadItem file : list) {
            itemActual = file;

            // The hash is fetched before initData. A stop seen right after this skips startFile
            // for this item.
            file.setDownloadInterface(this.downloadInterface).initData(fWork, iGetHashFile(file), fileUtils);
            if (finish) {
                iFinish();
                return;
            }


            iStartFile(file);
            // Only -1 counts as a failure; any other result is a success, and getCodeExit of 1
            // marks a file that was already present.
            if (file.start(fileUtils, hmHeaders, hmPosts) == -1) {
                downloadKO++;
                Logger.e(this, "run", "  Download process finish for file '" + file.getName() + "' with exit error : " + file.getError());
            } else {
                downloadOK++;
                Logger.i(this, "run", "  Download process finish for file '" + file.getName() + "' " + (file.getCodeExit() == 1 ? ", previously downloaded" : "successfully"));
            }
            // Stopping here skips iFinishFile, so the last progress value does not include this
            // file.
            if (finish) {
                iFinish();
                return;
            }

            iFinishFile(file);
            if (finish) {
                iFinish();
                return;
            }
        }

        iFinish();
        Logger.i(this, "run", "End download manager process, " + downloadOK + " ok and " + downloadKO + " ko");
    }
}
