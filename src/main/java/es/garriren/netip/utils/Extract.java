package es.garriren.netip.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@SuppressWarnings({"unused", "WeakerAccess", "FieldCanBeLocal"})
public class Extract {
    private final File source;
    private File target;
    private final List<ExtractedFile> extractedFiles = new ArrayList<>();

    private final FileUtils fileUtils = new FileUtils();

    private ExtractOptions extractOptions = null;

    /**
     * Constructor
     *
     * @param source File source
     * @throws Exception In case original file not exist or has no compressed format
     */
    public Extract(File source) throws Exception {
        if (source == null || !source.exists())
            throw new IOException("Source " + source + " not exist.");
        // Only the file name is checked, not the content; extract() chooses the extractor by the
        // same suffix.
        if (!source.getName().endsWith(".zip") && !source.getName().endsWith(".gz"))
            throw new IOException("Source " + source + " has no compressed format.");

        this.source = source;
    }

    /**
     * Sets target directory. Unless absolute, this will be relative to actual media
     *
     * @param dirname Target directory
     * @return Extract object
     */
    public Extract setTargetDirectory(String dirname) {
        // Names starting with "/" are used as absolute paths; anything else is resolved through
        // fileUtils as "media/<dirname>".
        this.target = dirname.startsWith("/") ? new File(dirname) : fileUtils.getFile("media" + File.separator + dirname);
        return setTargetDirectory(this.target);
    }

    /**
     * Target directory as File object
     *
     * @param target Directory to extract content
     * @return Extract object
     */
    public Extract setTargetDirectory(File target) {
        this.target = target;
        return this;
    }

    /**
     * Sets extract options
     *
     * @param extractOptions ExtractOptions object.
     * @return Extract object
     */
    public Extract setExtractOption(ExtractOptions extractOptions) {
        this.extractOptions = extractOptions;
        return this;
    }

    /**
     * Returns the array of extracted files
     *
     * @return The array of files extracted
     */
    public ExtractedFile[] getExtractedFiles() {
        return this.extractedFiles.toArray(new ExtractedFile[0]);
    }


    /**
     * Returns the array of extracted files as File
     *
     * @return The array of files extracted
     */
    public File[] getExtractedFilesAsFile() {
        int totalFiles = this.extractedFiles.size();
        File[] files = new File[totalFiles];
        // Filling from the end still writes each index to itself, so the array keeps extraction
        // order.
        for (int i = totalFiles - 1; i >= 0; --i)
            files[i] = this.extractedFiles.get(i).asFile();


        return files;
    }

    /**
     * Asynchronous extraction
     *
     * @return Extract object
     */
    public Extract extractAsync() {
        // Returns at once; results arrive only through the progress interface. The thread name
        // carries the source path.
        new Thread(new RunnableExtract(this), "EXTRACT." + source.getAbsolutePath())
                .start();
        return this;
    }

    /**
     * Extract file passed as source
     *
     * @return Extract object
     * @throws Exception In case of first error
     */
    public Extract extract()
            throws Exception {
        if (extractOptions == null)
            extractOptions = new ExtractOptions();

        if (!source.exists())
            throw new Exception("No source file requested exists [" + source.getAbsolutePath() + "]");

        // With no target set, content is written next to the archive.
        if (this.target == null)
            this.target = source.getAbsoluteFile().getParentFile();
        else if (!this.target.exists())
            if (!this.target.mkdirs())
                throw new Exception("Can not create target directory [" + this.target.getAbsolutePath() + "]");

        // The target field itself is replaced, so the extra directory becomes the target for
        // ExtractedFile paths, and a second extract() call nests one level deeper. Example:
        // "file.zip" gives "file"; "a.tar.gz" gives "a.tar".
        if (extractOptions.makeDirExtra) {
            String dirname = source.getName();
            dirname = dirname.substring(0, dirname.lastIndexOf("."));
            this.target = new File(this.target, dirname);
            if (!this.target.exists())
                if (!this.target.mkdir())
                    throw new Exception("Can not create directory extra [" + this.target.getAbsolutePath() + "]");
        }

        if (source.getName().endsWith(".zip"))
            unzip();
        else if (source.getName().endsWith(".gz"))
            gUnzip();
        else
            throw new Exception("No extension recognized for file " + source.getName());

        // Deletion happens only after a successful extraction; a failed delete is logged and does
        // not fail the call.
        if (extractOptions.removePackage)
            if (!source.delete())
                System.err.println("Deleting parent resource: " + source.getAbsolutePath());

        return this;
    }

    /**
     * Thread class to run extraction asynchronously
     */
    private static class RunnableExtract implements Runnable {
        private final Extract extract;

        /**
         * Costructor
         *
         * @param extract Extract object
         */
        private RunnableExtract(final Extract extract) {
            this.extract = extract;
        }

        /**
         * Run extraction
         */
        public void run() {
            try {
                // extract() assigns default options before anything that can throw, so
                // extractOptions is non-null when the catch runs.
                this.extract.extract();
            } catch (Exception e) {
                // In asynchronous mode this callback is the only way an error is reported; without
                // a progress interface it is dropped.
                if (this.extract.extractOptions.unzipProgress != null)
                    this.extract.extractOptions.unzipProgress.extractException(this.extract, e);
            }
        }
    }

    /**
     * ZIP file extractor
     */
    private void unzip() throws Exception {
        ZipFile za = new ZipFile(source);
        // This count includes directory entries, which are skipped below, so the number of
        // per-file callbacks can be lower than the total announced.
        int totalFiles = za.size();
        extractOptions.progressStart(this, totalFiles);
        final Enumeration<? extends ZipEntry> zipFiles = za.entries();


        while (zipFiles.hasMoreElements()) {
            ZipEntry zipEntry = zipFiles.nextElement();

            // Directory entries are not created on their own; folders appear only as parents of
            // file entries, so empty directories are not reproduced.
            if (zipEntry.isDirectory())
                continue;

            File dstFile = new File(target, zipEntry.getName());
            // Every entry must land under the target; the first one that escapes aborts the whole
            // archive, even with continueWithError set.
            if (!isInsideTarget(dstFile)) {
                za.close();
                throw new IOException("Entry " + zipEntry.getName() + " resolves outside target directory [" +
                        target.getAbsolutePath() + "]");
            }
            File parentFile = dstFile.getParentFile();
            // When the parent directory cannot be created, the entry is skipped silently if
            // continueWithError is set; any other failure still throws.
            if (parentFile != null && (parentFile.exists() || parentFile.mkdirs())) {
                MessageDigest digester = null;
                if (extractOptions.calculateHASH)
                    digester = MessageDigest.getInstance(extractOptions.calculateHashMethod.getMethod());

                final byte[] buffer = new byte[4096];
                int read;
                // The filename is the entry name relative to the target and may contain
                // subdirectories. getSize can be -1 when the archive does not record it.
                ExtractedFile efile = new ExtractedFile(target.getPath(), zipEntry.getName(), zipEntry.getSize());
                try (InputStream inputStream = za.getInputStream(zipEntry);
                     FileOutputStream outputStream = new FileOutputStream(dstFile)) {
                    extractOptions.progressStartFile(this, efile);

                    do {
                        read = inputStream.read(buffer, 0, 4096);
                        if (read > 0) {
                            outputStream.write(buffer, 0, read);
                            if (digester != null)
                                digester.update(buffer, 0, read);
                        }

                    } while (read > 0);

                    outputStream.flush();
                } catch (Exception e) {
                    za.close();
                    throw e;
                }

                // The hash stays an empty string when hashing is disabled.
                String hash = "";
                if (digester != null) {
                    final byte[] digest = digester.digest();
                    final StringBuilder sb = new StringBuilder();
                    for (byte anXArray : digest)
                        sb.append(Integer.toString((anXArray & 0xFF) + 0x100, 16).substring(1));

                    int digestLen = extractOptions.calculateHashMethod.getLength();
                    // Left-pads the hex string with zeros up to the length declared by the chosen
                    // method.
                    if (sb.length() < digestLen)
                        while (sb.length() < digestLen)
                            sb.insert(0, "0");

                    hash = sb.toString();
                }

                extractedFiles.add(efile.setHash(hash));
                extractOptions.progressFinishFile(this, efile);
            } else if (!extractOptions.continueWithError) {
                za.close();
                throw new Exception("Can not create internal directories [" +
                        (parentFile == null ?
                                "NULL_PARENT:" + dstFile.getAbsolutePath() :
                                parentFile.getAbsolutePath()) + "]");
            }
        }

        za.close();
        extractOptions.progressFinish(this);
    }

    /**
     * Checks that a file resolves to a location inside the target directory
     */
    private boolean isInsideTarget(File file) throws IOException {
        // Both paths are canonical, so ".." segments and symbolic links are resolved before
        // comparing. The separator is appended so that a sibling such as /out/ab is not accepted
        // for target /out/a. A path equal to the target itself does not match and is rejected.
        String base = target.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * GZIP extractor
     */
    private void gUnzip()
            throws Exception {
        // The constructor guarantees the ".gz" suffix, so only that suffix is stripped:
        // "data.csv.gz" gives "data.csv".
        String dstFilename = source.getName().replaceAll(".gz$", "");
        String hash = "";
        File dstFile = new File(target, dstFilename);
        // A gzip stream always holds exactly one file.
        extractOptions.progressStart(this, 1);
        // The size is unknown until the stream is written, so it is filled in from the output file
        // afterwards.
        ExtractedFile efile = new ExtractedFile(target.getPath(), dstFilename);
        MessageDigest digester = MessageDigest.getInstance(extractOptions.calculateHASH ?
                extractOptions.calculateHashMethod.getMethod() : "SHA-1");


        try (FileInputStream fileStream = new FileInputStream(source);
             GZIPInputStream zipStream = new GZIPInputStream(fileStream);
             FileOutputStream outputStream = new FileOutputStream(dstFile)) {
            int read;

            final byte[] buffer = new byte[4096];
            extractOptions.progressStartFile(this, efile);

            do {
                read = zipStream.read(buffer, 0, 4096);
                if (read > 0) {
                    outputStream.write(buffer, 0, read);
                    digester.update(buffer, 0, read);
                }

            } while (read > 0);

            outputStream.flush();
        }


        if (extractOptions.calculateHASH) {
            final byte[] digest = digester.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte anXArray : digest)
                sb.append(Integer.toString((anXArray & 0xFF) + 0x100, 16).substring(1));

            if (sb.length() < extractOptions.calculateHashMethod.getLength())
                while (sb.length() < extractOptions.calculateHashMethod.getLength())
                    sb.insert(0, "0");

            hash = sb.toString();
        }

        // The list entry and the object passed to progressFinishFile are the same instance, now
        // carrying its size and hash.
        extractedFiles.add(efile.setSize(dstFile.length()).setHash(hash));
        extractOptions.progressFinishFile(this, efile);
        extractOptions.progressFinish(this);
    }

    /**
     * Extract interface
     */
    public interface ExtractProgressInterface {
        /**
         * Start the full process
         *
         * @param extract Extract object
         * @param files   Number of files in the body file
         */
        void extractProgressStart(final Extract extract, int files);

        /**
         * Start the process for a file
         *
         * @param extract        Extract object
         * @param actualExtracted File extracted actually on progress
         */
        void extractProgressFileStart(final Extract extract, final ExtractedFile actualExtracted);

        /**
         * Finish the full progress
         *
         * @param extract Extract object
         */
        void extractProgressFinish(final Extract extract);

        /**
         * Finish the process for one file
         *
         * @param extract        Extract object
         * @param actualExtracted File extracted actually on progress
         */
        void extractProgressFileFinish(final Extract extract, final ExtractedFile actualExtracted);

        /**
         * Called in case of error on extraction
         *
         * @param extract Extract object
         * @param e       Exception raised
         */
        void extractException(final Extract extract, final Exception e);
    }

    /**
     * Options for extracting
     */
    public static class ExtractOptions {
        private boolean makeDirExtra = false;
        private boolean calculateHASH = false;
        /**
         * By default the archive is deleted after a successful extraction; setNoRemovePackage
         * keeps it.
         */
        private boolean removePackage = true;
        private boolean continueWithError = false;

        private Internet.DIGEST_METHODS calculateHashMethod = null;

        private ExtractProgressInterface unzipProgress = null;

        /**
         * Costructor
         */
        public ExtractOptions() {
        }


        /**
         * Indicates an extra directory with the same name as the file without extension.
         * <p>
         * Example: if file is file.zip, makes main directory /file.
         */
        public void setMakeDirExtra() {
            this.makeDirExtra = true;
        }

        /**
         * Calculates the hash of the written file
         *
         * @param hash Name of the hash method to be calculated.
         * @return This ExtractOptions object
         */
        public ExtractOptions setCalculateHASH(String hash) {
            // If the name yields no method, hashing is disabled through the overload below.
            return setCalculateHASH(Internet.DIGEST_METHODS.getTypeFromName(hash));
        }

        /**
         * Calculates the hash of the written file
         *
         * @param hash Hash method to be calculated, null disables the calculation.
         * @return This ExtractOptions object
         */
        public ExtractOptions setCalculateHASH(Internet.DIGEST_METHODS hash) {
            // A null method turns hashing off, so the flag always matches whether a method is
            // present.
            this.calculateHashMethod = hash;
            this.calculateHASH = hash != null;
            return this;
        }

        /**
         * Do not remove the original file extracted
         *
         * @return This ExtractOptions object
         */
        public ExtractOptions setNoRemovePackage() {
            this.removePackage = false;
            return this;
        }

        /**
         * Continue the process although exists some errors
         *
         * @return This ExtractOptions object
         */
        public ExtractOptions setContinueWithError() {
            this.continueWithError = true;
            return this;
        }

        /**
         * Indicates if origen file should be removed after extraction
         *
         * @return TRUE if original file is to be removed after extraction, FALSE otherwise
         */
        public boolean removedPackage() {
            return removePackage;
        }

        /**
         * Sets the interface to be called during extraction
         * @param unzipProgress ExtractProgressInterface progress interface
         * @return This ExtractOptions object
         */
        public ExtractOptions setProgressInterface(ExtractProgressInterface unzipProgress) {
            this.unzipProgress = unzipProgress;
            return this;
        }

        /**
         * Every progress hook is optional and does nothing when no interface is set.
         */
        private void progressStart(final Extract extract, final int totalFiles) {
            if (this.unzipProgress != null)
                this.unzipProgress.extractProgressStart(extract, totalFiles);
        }

        private void progressStartFile(final Extract extract, final ExtractedFile actualExtracted) {
            if (this.unzipProgress != null)
                this.unzipProgress.extractProgressFileStart(extract, actualExtracted);
        }

        private void progressFinishFile(final Extract extract, final ExtractedFile actualExtracted) {
            if (this.unzipProgress != null)
                this.unzipProgress.extractProgressFileFinish(extract, actualExtracted);
        }

        private void progressFinish(final Extract extract) {
            if (this.unzipProgress != null)
                this.unzipProgress.extractProgressFinish(extract);
        }
    }

    /**
     * Class to represent one extracted file.
     */
    public static class ExtractedFile {
        private final String path;
        private final String filename;
        private long size;
        private String hash;

        /**
         * Constructor
         *
         * @param path     Path target
         * @param filename File extracted
         */
        private ExtractedFile(final String path, final String filename) {
            this(path, filename, 0L);
        }

        /**
         * Constructor
         *
         * @param path     Path target
         * @param filename File extracted
         * @param size     Size of file extracted
         */
        private ExtractedFile(final String path, final String filename, final long size) {
            this.path = path;
            this.filename = filename;
            this.size = size;
        }

        /**
         * Sets the size after being extracted
         *
         * @param size Size of extracted file
         * @return This object
         */
        private ExtractedFile setSize(long size) {
            this.size = size;
            return this;
        }

        /**
         * Sets the hash calculated for extracted file
         *
         * @param hash Hash calculated
         * @return This object
         */
        private ExtractedFile setHash(String hash) {
            this.hash = hash;
            return this;
        }

        /**
         * Converts this extracted file to File java object
         *
         * @return File object
         */
        public File asFile() {
            // Combines the target used at extraction time with the relative name, including any
            // subdirectories the entry carried.
            return new File(path, filename);
        }

        /**
         * Gets filename
         *
         * @return Filename relative to destination
         */
        public String getFilename() {
            return filename;
        }

        /**
         * Gets calculated hash
         *
         * @return Hash for single extracted file
         */
        public String getHash() {
            return hash;
        }

        @Override
        public String toString() {
            // The default locale is used only for formatting the size number.
            return String.format(Locale.getDefault(), "{%s.[%s;%s;%s;%d]}", getClass().getSimpleName(), path, filename, hash, size);
        }
    }
}
