package es.garriren.netip.utils.download;

import es.garriren.netip.interfaces.DownloadInterface;
import es.garriren.netip.utils.Extract;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One file of a current-sync list, parsed by Gson. Only url, name, hash, size, folder,
 * resourceFileId, flags and error go to JSON (error stays so current-sync.errors shows it).
 */
public class DownloadItem {

    public enum DownloadItemFlags { extract, remove_source }

    private String url;
    private String name;
    private String hash;
    private Long size;
    private String folder;
    private Long resourceFileId;
    private List<DownloadItemFlags> flags;
    private String error;

    private transient int codeExit = -1;
    private transient volatile boolean finish = false;
    private transient File fWork;
    private transient String hashPrevious;
    private transient Internet internet;
    private transient DownloadInterface downloadInterface;
    private transient Extract.ExtractedFile[] extractedFiles;

    public DownloadItem setDownloadInterface(DownloadInterface downloadInterface) {
        this.downloadInterface = downloadInterface;
        return this;
    }

    /**
     * @param hashPrevious hash of the copy the player already has ("" or null for none).
     */
    public void initData(File fWork, String hashPrevious, FileUtils fileUtils) {
        this.fWork = fWork;
        this.hashPrevious = hashPrevious;
    }

    /**
     * Downloads into fWork/name, checks the hash and extracts when flagged.
     *
     * @return -1 error, 0 downloaded, 1 already there (same hash as the previous copy).
     */
    public int start(FileUtils fileUtils, Map<String, String> headers, Map<String, Object> posts) {
        codeExit = -1;
        error = null;
        extractedFiles = null;
        if (fileUtils == null) fileUtils = new FileUtils();
        if (finish) return fail("[CANCELLED]");
        if (url == null || url.length() == 0 || name == null || name.length() == 0 || fWork == null)
            return fail("[NO_DATA][url:" + url + "][name:" + name + "]");

        if (hash != null && hash.length() > 0 && getHash().equalsIgnoreCase(hashPrevious)) {
            return codeExit = 1;
        }

        File file = new File(fWork, name);
        try {
            if (!file.getCanonicalPath().startsWith(fWork.getCanonicalPath() + File.separator))
                return fail("[INVALID_NAME][" + name + "]");
            if (file.getParentFile() != null && !file.getParentFile().exists() && !file.getParentFile().mkdirs())
                return fail("[CREATE_DIRECTORY][" + file.getParent() + "]");

            // A copy of the headers: the SFTP download removes user/pass from the map it gets.
            Internet.Download download = Internet.download(url)
                    .setHeaders(headers == null ? null : new HashMap<>(headers))
                    .setPost(posts)
                    .setFileSize(size);
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                getInternet().setDownloadInterface(downloadInterface).getDataToStream(download, outputStream);
            } finally {
                outputStream.close();
            }
        } catch (Exception e) {
            Logger.e(this, "start", "Error downloading " + this, e);
            String internetError = getInternet().getError();
            deleteFile(file);
            return fail(internetError != null && internetError.length() > 0 ? internetError : "[DOWNLOADING][" + e + "]");
        }

        if (finish) {
            deleteFile(file);
            return fail("[CANCELLED]");
        }

        // Same checksum as CurrentSyncChecker computes later on the stored file.
        String checkSum = fileUtils.getCheckSum(getHashType(), file);
        if (hash == null || hash.length() == 0) {
            hash = checkSum;
        } else if (checkSum == null || !checkSum.equalsIgnoreCase(getHash())) {
            deleteFile(file);
            return fail("[INCONSISTENT_HASH][EXPECTED:" + getHash() + "][RECEIVED:" + checkSum + "]");
        }

        if (hasFlag(DownloadItemFlags.extract)) {
            try {
                Extract.ExtractOptions options = new Extract.ExtractOptions()
                        .setCalculateHASH(Internet.DIGEST_METHODS.DIGEST_METHOD_SHA1);
                if (!hasFlag(DownloadItemFlags.remove_source)) options.setNoRemovePackage();
                File target = folder == null || folder.length() == 0 ? fWork : new File(fWork, folder);
                String workPath = fWork.getCanonicalPath();
                String targetPath = target.getCanonicalPath();
                if (!targetPath.equals(workPath) && !targetPath.startsWith(workPath + File.separator))
                    return fail("[INVALID_FOLDER][" + folder + "]");
                Extract extract = new Extract(file)
                        .setTargetDirectory(target)
                        .setExtractOption(options)
                        .extract();
                extractedFiles = extract.getExtractedFiles();
            } catch (Exception e) {
                Logger.e(this, "start", "Error extracting " + this, e);
                return fail("[EXTRACT][" + e + "]");
            }
        }

        return codeExit = 0;
    }

    private int fail(String error) {
        this.error = error;
        return codeExit = -1;
    }

    private void deleteFile(File file) {
        if (file.exists() && !file.delete()) Logger.w(this, "deleteFile", "Can not remove [" + file.getAbsolutePath() + "]");
    }

    public void makeFinish() {
        this.finish = true;
    }

    public int getCodeExit() {
        return codeExit;
    }

    public String getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public String getFolder() {
        return folder;
    }

    public Long getResourceFileId() {
        return resourceFileId;
    }

    /**
     * The key the platform knows this file by: its resource file id, else its name.
     */
    public String getIdentifier() {
        return resourceFileId != null ? String.valueOf(resourceFileId) : name;
    }

    /**
     * The method is named by a "METHOD;hash" prefix or, without it, by the hash length (MD5 by default).
     */
    public Internet.DIGEST_METHODS getHashType() {
        Internet.DIGEST_METHODS method = Internet.DIGEST_METHODS.getTypeFromHash(hash);
        return method == null ? Internet.DIGEST_METHODS.DIGEST_METHOD_MD5 : method;
    }

    /**
     * The hash without any "METHOD;" prefix.
     */
    public String getHash() {
        return hash != null && hash.contains(";") ? hash.substring(hash.indexOf(";") + 1) : hash;
    }

    public Extract.ExtractedFile[] getExtractedFiles() {
        return extractedFiles == null ? new Extract.ExtractedFile[0] : extractedFiles;
    }

    public boolean hasFlag(DownloadItemFlags flag) {
        return flags != null && flags.contains(flag);
    }

    public Internet getInternet() {
        if (internet == null) internet = new Internet();
        return internet;
    }

    @Override
    public String toString() {
        return "{" + getClass().getSimpleName() + ".[name:" + name + ",url:" + url + ",hash:" + hash +
                (folder != null ? ",folder:" + folder : "") + (flags != null ? ",flags:" + flags : "") + "]}";
    }
}
