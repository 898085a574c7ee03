package es.garriren.netip.utils;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Log file access inside Constants.DIRECTORY_LOGS. Every lookup that returns files hands back gzip
 * versions, compressing plain files on the way.
 */
public class LogFilesUtils {
    public static File getFileOfToday() {
        // Path of today's uncompressed log: "<logs>/<package>.<today>".
        String fileName = File.separator + Constants.DIRECTORY_LOGS + File.separator + Constants.PACKAGE_NAME + "." + Constants.TODAY_FORMATTED();
        //log file of today (without compressed)
        File file = new FileUtils().getFile(fileName);
        if (file == null) return null;
        // Returns the ".gz" copy. If compression fails, it is logged and null is returned.
        return LogFilesUtils.compressToGzip(new File(file.getParent(), file.getName()));
    }

    /**
     * @return all names of all files in "logs" directory.
     */
    public static List<String> getAllLogFileNames() {
        String directory = Constants.DIRECTORY_LOGS;
        return new FileUtils().getFileNamesInDirectory(directory);
    }

    /**
     * @return all {@link File} of a {@linkplain Constants#DIRECTORY_LOGS directory}.
     * Each file whose name does not end with ".gz" is compressed with compressToGzip()
     * and the compressed file is returned in its place.<br/>
     * Files already ending with ".gz" are returned as they are.
     */
    public static List<File> getAllLogFiles() {
        List<File> listLogFiles = new FileUtils().getAllFilesInDirectory(Constants.DIRECTORY_LOGS);
        listLogFiles = compressUncompressed(listLogFiles);
        return listLogFiles;
    }

    /**
     * Tries to find the {@link File} corresponding to the filename
     * passed as parameter, within the directory
     * {@linkplain Constants#DIRECTORY_LOGS}.
     *
     * @param fileName            File name to search
     * @param withCompressedFiles If true, both the uncompressed name and its ".gz" variant are searched.<br/>
     *                            If is false, only the given name is searched.
     * @return the first file found, compressed to gzip if it was not already.
     * Return null if file not found.
     */
    public static File getLogFile(String fileName, boolean withCompressedFiles) {
        List<File> list = getLogFiles(Collections.singletonList(fileName), withCompressedFiles);
        return !list.isEmpty() ? list.get(0) : null;
    }

    /**
     * Tries to find the {@link File}s corresponding to the filenames
     * passed as parameter, within the directory
     * {@linkplain Constants#DIRECTORY_LOGS}.
     *
     * @param fileNames           File names to search
     * @param withCompressedFiles If true, both the uncompressed names and their ".gz" variants are searched.<br/>
     *                            If is false, only the given names are searched.
     * @return the files found, each compressed to gzip if it was not already.
     */
    public static List<File> getLogFiles(List<String> fileNames, boolean withCompressedFiles) {
        List<File> fileList;
        String fileDir = Constants.DIRECTORY_LOGS;
        fileList = new ArrayList<>();
        FileUtils fileUtils = new FileUtils();
        if (withCompressedFiles) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                List<String> goodNames = fileNames.stream().map(fileName -> {
                    // Every ".gz" in the name is removed, not only a trailing one. Both the plain
                    // name and its ".gz" form are then looked up.
                    if (fileName.contains(".gz"))
                        fileName = fileName.replace(".gz", "");
                    return fileName;
                }).collect(Collectors.toList());
                fileList.addAll(fileUtils.getFiles(fileDir, goodNames));
                List<String> compressedNames = goodNames.stream().map(name -> name.concat(".gz")).collect(Collectors.toList());
                fileList.addAll(fileUtils.getFiles(fileDir, compressedNames));
            } else {
                for (String fileName : fileNames) {
                    File file = fileUtils.getFile(fileDir + File.separator + fileName);
                    if (file != null)
                        fileList.add(file);
                    // A name ending in ".gz" also looks up its plain form; any other name also
                    // looks up its ".gz" form. E.g. "app.log.gz" adds "app.log", and "app.log"
                    // adds "app.log.gz".
                    fileName = fileDir + File.separator + ((fileName.length() > 3 && fileName.endsWith(".gz")) ? fileName.substring(0, fileName.length() - 3) : (fileName + ".gz"));
                    file = fileUtils.getFile(fileName);
                    if (file != null)
                        fileList.add(file);
                }
            }
        } else
            fileList.addAll(fileUtils.getFiles(fileDir, fileNames));
        // Plain files found are gzipped here, so callers receive ".gz" files.
        List<File> result = new ArrayList<>();
        Set<String> seenPaths = new HashSet<>();
        for (File file : compressUncompressed(fileList))
            if (seenPaths.add(file.getAbsolutePath()))
                result.add(file);
        return result;
    }

    /**
     * If the file is not found, its ".gz" variant is removed instead.
     *
     * @param fileName Name of the file to delete
     * @return a map with the name of the file and false if it could not be removed, true otherwise.
     */
    public static Map<String, Boolean> removeLogFile(String fileName) {
        Map<String, Boolean> map = new HashMap<>();
        String directory = Constants.DIRECTORY_LOGS + File.separator;
        FileUtils fileUtils = new FileUtils();
        File fileToDelete = fileUtils.getFile(directory + fileName);
        List<File> result = null;
        if (fileToDelete != null)
            result = fileUtils.removeRecursive(fileToDelete);
        else {
            // fileName is reassigned, so the map key reports the ".gz" name when that fallback is
            // used.
            fileToDelete = fileUtils.getFile(directory + (fileName = fileName.concat(".gz")));
            if (fileToDelete != null)
                result = fileUtils.removeRecursive(fileToDelete);
        }
        // removeRecursive returns null when nothing was left behind, which is reported as true.
        map.put(fileName, result == null);
        return map;
    }

    /**
     * Deletes all files inside the logs directory.
     * And returns as result a {@link HashMap} with the name of the file as a key and the result of deleting.
     *
     * @return a {@link HashMap} with the name of the file as a key and the result of deleting, it'll be true if the file was deleted or false if not.
     */
    public static Map<String, Boolean> removeAllLogFiles() {
        List<String> logFileNames = getAllLogFileNames();
        for (String logFileName : logFileNames) System.out.println(logFileName);
        Map<String, Boolean> statusList = new HashMap<>();
        // Every name starts as deleted. Files that removeRecursive reports as remaining are then
        // overwritten with false.
        for (String logFileName : logFileNames) {
            statusList.put(logFileName, true);
        }
        File fileToDelete = new FileUtils().getFile(Constants.DIRECTORY_LOGS);
        List<File> remainingFiles = new FileUtils().removeRecursive(fileToDelete);
        if (remainingFiles != null && !remainingFiles.isEmpty()) {
            for (File remainingFile : remainingFiles) {
                statusList.put(remainingFile.getName(), false);
            }
        }
        return statusList;
    }

    /**
     * @return true if zipped file from today was found and deleted. False if not.
     */
    public static boolean removeTodayGzipIfExists() {
        // Same name that getFileOfToday produces, with ".gz" appended.
        String fileName = Constants.DIRECTORY_LOGS + File.separator + Constants.PACKAGE_NAME + "." + Constants.TODAY_FORMATTED() + ".gz";
        FileUtils fileUtils = new FileUtils();
        File fileToDelete = fileUtils.getFile(fileName);
        if (fileToDelete != null) {
            List<File> remainingFiles = fileUtils.removeRecursive(fileToDelete);
            return remainingFiles == null;
        } else {
            return false;
        }
    }

    /**
     * Compresses each uncompressed item file of a list.
     * For each file whose name does not end with ".gz", compressToGzip() is executed
     * and the compressed file is included in the result list.<br/>
     * Otherwise the file itself is included in the result list.
     *
     * @param listFiles list of files entry
     * @return list of files compressed
     */
    private static List<File> compressUncompressed(List<File> listFiles) {
        // The stream path is used on API 24 and up, the loop on older versions. Both return ".gz"
        // files in input order.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return listFiles.stream().map(fileEntry -> {
                if (!fileEntry.getName().endsWith(".gz"))
                    fileEntry = compressToGzip(fileEntry);
                return fileEntry;
            }).filter(Objects::nonNull).collect(Collectors.toList());
        } else {
            List<File> fileList = new ArrayList<>();
            for (File fileEntry : listFiles) if (fileEntry != null) {
                if (!fileEntry.getName().endsWith(".gz")) {
                    File compressedFile = compressToGzip(fileEntry);
                    if (compressedFile != null)
                        fileList.add(compressedFile);
                } else {
                    File compressedFile = fileEntry;
                    fileList.add(compressedFile);
                }
            }
            return fileList;
        }
    }

    /**
     * Compress the entry {@link File}
     * The compressed file obtained will be stored
     * in the same path of the source file,
     * with the same name as the source file,
     * adding the extension ".gz".
     *
     * @param fileEntry file entry
     * @return the target compressed file
     */
    private static File compressToGzip(File fileEntry) {
        FileUtils fileUtils = new FileUtils();
        File zippedFile = null;
        try {
            // The target sits beside the source with ".gz" appended, e.g. "/data/logs/app.log"
            // becomes "/data/logs/app.log.gz".
            zippedFile = new File(fileEntry.getAbsoluteFile() + ".gz");
            fileUtils.toGZip(fileEntry, zippedFile, false);
        } catch (Exception e) {
            Logger.e(LogFilesUtils.class, "compressToGzip", "Something went wrong tying to compress file: " + fileEntry, e);
            zippedFile = null;
        }
        return zippedFile;
    }
}
