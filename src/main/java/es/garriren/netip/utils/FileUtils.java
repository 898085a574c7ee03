package es.garriren.netip.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

/**
 * This class centralize all methods that have some relation with files like: move, delete, read, write, compute
 * checksums, etc...
 *
 */
public class FileUtils {
    /**
     * Application base directory where the application files are stored.
     * 
     */
    private static final File DIRECTORY_BASE = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "nsign");

    /**
     * Get checksum of file.
     * 
     * @param digestMethod
     *            digest Method to use to compute the check_sum.
     * @param file
     *            File to process.
     * @return checksum of file, or an empty string on error.
     */
    public String getCheckSum(Internet.DIGEST_METHODS digestMethod, File file) {
        String check_sum = "";
        try {
            // Any failure, including a null or missing file, is logged and turned into an empty
            // string. Callers must treat "" as "no checksum".
            check_sum = getCheckSum(digestMethod, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(file.toPath()) : new FileInputStream(file));
        }
        catch (Exception e) {
            Logger.e(this, "getCheckSum(file)", "Error getting hash(" + digestMethod + ") [" + (file == null ? "NO_FILE" : file.getAbsolutePath()) + "]", e);
        }
        return check_sum;
    }

    /**
     * Get checksum of data String.
     * 
     * @param digestMethod
     *            digest Method to use to compute the check_sum.
     * @param dataString
     *            String with information to process.
     * @return checksum of data, or an empty string on error.
     */
    public String getCheckSum(Internet.DIGEST_METHODS digestMethod, String dataString) {
        String check_sum = "";
        try {
            // A null dataString throws inside the try, so it also yields "".
            check_sum = getCheckSum(digestMethod, new ByteArrayInputStream(dataString.getBytes(Constants.CHARSET)));
        }
        catch (Exception e) {
            Logger.e(this, "getCheckSum(data)", "Error hash(" + digestMethod + ") of string [" + dataString + "]", e);
        }
        return check_sum;
    }

    /**
     * Get checksum of a part of a byte buffer.
     * 
     * @param digestMethod
     *            digest Method to use to compute the check_sum.
     * @param buffer
     *            buffer with information to process.
     * @return checksum of data, or an empty string on error.
     */
    public String getCheckSum(Internet.DIGEST_METHODS digestMethod, byte[] buffer, int offset, int lenth) {
        String check_sum = "";
        try {
            // ByteArrayInputStream trims a length that runs past the end of the buffer, so only
            // the bytes up to the end are hashed.
            check_sum = getCheckSum(digestMethod, new ByteArrayInputStream(buffer, offset, lenth));
        }
        catch (Exception e) {
            Logger.e(this, "getCheckSum(byte_buffer)", "Error hash(" + digestMethod + ") of bytes array", e);
        }
        return check_sum;
    }

    /**
     * Get Digest message from InputStream passed.
     * 
     * @param digestMethod
     *            digest Method to use to compute the check_sum (MD5 if null).
     * @param io
     *            InputStream to process.
     * @return a Digest (HASH) of bytes in InputStream.
     * @throws NoSuchAlgorithmException
     *             in case a bad digest method is passed.
     * @throws IOException
     *             if there are problems reading data from InputStream.
     */
    private String getCheckSum(Internet.DIGEST_METHODS digestMethod, InputStream io) throws NoSuchAlgorithmException, IOException {
        // A null method falls back to MD5 rather than failing.
        digestMethod = digestMethod == null ? Internet.DIGEST_METHODS.DIGEST_METHOD_MD5 : digestMethod;

        MessageDigest m = MessageDigest.getInstance(digestMethod.getMethod());

        byte[] buffer = new byte[1024];
        int l = 0;
        try {
            while ((l = io.read(buffer)) != -1)
                m.update(buffer, 0, l);
        }
        finally {
            io.close();
        }
        byte[] buffH = m.digest();

        StringBuilder sb = new StringBuilder();
        for (byte b : buffH)
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

        // This left-pads with zeros up to the method's declared length. It never shortens a longer
        // result.
        if (sb.length() < digestMethod.getLength())
            while (sb.length() < digestMethod.getLength())
                sb.insert(0, "0");

        return sb.toString();
    }

    /**
     * Remove files and directories recursively.
     * 
     * @param f
     *            file or directory to delete.
     * @return an ArrayList with all files of the path that can't delete. Returns null if all delete was successful.
     */
    public ArrayList<File> removeRecursive(File f) {
        // Null means everything was deleted, and is also returned when f did not exist.
        ArrayList<File> fileArrayList = null;
        if (f.exists()) {
            if (f.isDirectory()) {
                File p[] = f.listFiles();
                if (p != null)
                    for (File f2 : p)
                        if (f2.isFile() && !f2.delete()) {
                            if (fileArrayList == null)
                                fileArrayList = new ArrayList<File>();
                            fileArrayList.add(f2);
                        }
                        else
                            if (f2.isDirectory()) {
                                ArrayList<File> temp_file_array_list = this.removeRecursive(f2);
                                if (temp_file_array_list != null && temp_file_array_list.size() > 0) {
                                    if (fileArrayList == null)
                                        fileArrayList = new ArrayList<File>();
                                    fileArrayList.addAll(temp_file_array_list);
                                }
                            }
            }
            // The directory itself is deleted only after its children. If any child survived, this
            // delete fails and the directory is also reported.
            if (!f.delete()) {
                if (fileArrayList == null)
                    fileArrayList = new ArrayList<File>();
                fileArrayList.add(f);
            }
        }
        return fileArrayList;
    }

    public File getFile(String relatively_file_path) {
        return this.getFile(relatively_file_path, false);
    }

    /**
     * Get a file by its path relative to the application base directory.
     * 
     * @param relatively_file_path
     *            path relative to the application base directory.
     * @param forceCreate
     *            if true, the file is returned even when it does not exist
     * @return the file, or null if it does not exist and forceCreate is false.
     */
    public File getFile(String relatively_file_path, boolean forceCreate) {
        File file = new File(DIRECTORY_BASE, relatively_file_path);
        // forceCreate only skips the existence check. Nothing is created on disk.
        return !file.exists() && !forceCreate ? null : file;
    }

    public List<File> getFiles(String path, List<String> filesInDir) {
        List<File> linea = new ArrayList<File>();
        if (filesInDir != null && !filesInDir.isEmpty())
            for (String linea1 : filesInDir) {
                // Names with no matching file are skipped silently, so the result can be shorter
                // than filesInDir.
                File file = this.getFile(path + File.separator + linea1);
                if (file != null)
                    linea.add(file);
            }

        return linea;
    }

    public List<String> getFileNamesInDirectory(String path) {
        List<String> fileNames = new ArrayList<String>();

        List<File> files = this.getAllFilesInDirectory(path);

        // Both branches give the same names. The stream form needs API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            fileNames.addAll(files.stream().map(File::getName).collect(Collectors.toList()));
        else
            for (File file : files)
                fileNames.add(file.getName());

        return fileNames;
    }

    public List<File> getAllFilesInDirectory(String path) {
        List<File> files = new ArrayList<File>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return !file.isDirectory();
                }
            };
            File dir = this.getFile(path);
            // listFiles returns null for a missing path or a non-directory, so both cases yield an
            // empty list.
            File[] fileList = dir != null ? dir.listFiles() : null;
            if (fileList != null)
                files = Stream.of(fileList).filter(fileFilter::accept).collect(Collectors.toList());
        }
        else {
            File dir = this.getFile(path);
            if (dir != null && dir.isDirectory()) {
                FileFilter fileFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return !file.isDirectory();
                    }
                };
                File[] fileList = dir.listFiles(fileFilter);
                if (fileList != null && fileList.length > 0)
                    files.addAll(Arrays.asList(fileList));
            }
        }

        return files;
    }

    public Bitmap getImageObjectFromFile(String path) {
        InputStream imagePath = null;
        Pattern pattern = Pattern.compile("^[a-zA-Z]+://");
        Matcher m = pattern.matcher(path);
        if (m.find() || path.startsWith("jar:")) {
            Logger.m(this, "getImageObjectFromFile", "Detected pattern of path as URL : " + path);
            try {
                imagePath = new URL(path).openConnection().getInputStream();
            }
            catch (Exception e) {
                Logger.e(this, "getImageObjectFromFile", "Can get image from URL " + path, e);
            }
        }
        else {
            Logger.m(this, "getImageObjectFromFile", "Detect path as file : " + path);

            String prefix = "file:";
            if (path.startsWith(prefix)) {
                path = path.substring(prefix.length());
                Logger.m(this, "getImageObjectFromFile", "Removed '" + prefix + "' from path : " + path);
            }

            // The lookup order is: the path as given, then relative to DIRECTORY_BASE, then under
            // "nsign", then under "media". For example, "img.png" is tried as "img.png", then
            // base/img.png, then base/nsign/img.png, then base/media/img.png.
            File file = new File(path);
            if (!file.exists())
                file = this.getFile(path);
            if (file == null) {
                // The separator is added before both the "nsign" and "media" lookups, so each
                // prefix is joined as a directory.
                if (!path.startsWith(File.separator))
                    path = File.separator + path;
                file = this.getFile("nsign" + path);
            }
            if (file == null)
                file = this.getFile("media" + path);
            if (file != null && file.exists()) {
                try {
                    imagePath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newInputStream(Paths.get(file.getAbsolutePath())) : new FileInputStream(file);
                }
                catch (Exception e) {
                    Logger.e(this, "getImageObjectFromFile", "Error getting stream for file " + file.getAbsolutePath() + ".", e);
                }
            }
            else
                Logger.e(this, "getImageObjectFromFile", "Can get image from file " + path);
        }

        if (imagePath == null)
            return null;

        Bitmap bmp = null;
        try {
            bmp = BitmapFactory.decodeStream(imagePath);
        }
        catch (Exception e) {
            Logger.e(this, "getImageObjectFromFile", "Error getting image from " + path + ".", e);
            return null;
        }
        finally {
            try {
                imagePath.close();
            }
            catch (IOException e) {
                Logger.w(this, "getImageObjectFromFile", "Error closing stream for " + path + ".", e);
            }
        }

        if (bmp == null) {
            Logger.e(this, "getImageObjectFromFile", "Can get image from file " + path);
            return null;
        }

        return bmp;
    }

    public int[][] getImagePixelsFromFile(String path, int orientation) {
        Bitmap bmp = this.getImageObjectFromFile(path);
        if (bmp == null) {
            Logger.e(this, "getImagePixelsFromFile", "Can get image from file " + path);
            return null;
        }

        // Orientation codes: 1 = 90 degrees, 2 = 180 degrees, 3 = 270 degrees
        orientation =
                orientation == 90 ? 1 :
                        orientation == 180 ? 2 :
                                orientation == 270 ? 3 :
                                        orientation;

        int tempWidth = bmp.getWidth(), tempHeigth = bmp.getHeight(), genWith = tempWidth, genHeight = tempHeigth, yyy = 0, xxx = 0;

        if (orientation == 1 || orientation == 3) {
            genWith = tempHeigth;
            genHeight = tempWidth;
        }

        // The result is indexed [x][y], column first. Width and height swap for codes 1 and 3.
        int[][] buff = new int[genWith][genHeight];

        int pixel = 0;

        for (int xxi = tempWidth - 1; xxi >= 0; xxi--) {
            for (int yyi = tempHeigth - 1; yyi >= 0; yyi--) {
                try {
                    pixel = bmp.getPixel(xxi, yyi);
                }
                catch (Exception e) {
                    // An unreadable pixel is stored as 0, which as an ARGB int is fully
                    // transparent black.
                    pixel = 0;
                    Logger.w(this, "getImagePixelsFromFile", "Cant read pixel from " + path + " in coordinate " + xxi + "," + yyi, e);
                }

                // Example for a 4x2 image with source pixel (3,0). Code 1 puts it at buff[0][3],
                // code 2 at buff[0][1], and code 3 at buff[1][3]. Each mapping hits every cell
                // once, so the reverse loop order does not matter.
                switch (orientation) {
                    case 1: {
                        xxx = yyi;
                        yyy = xxi;
                        break;
                    }
                    case 2: {
                        xxx = tempWidth - xxi - 1;
                        yyy = tempHeigth - yyi - 1;
                        break;
                    }
                    case 3: {
                        xxx = tempHeigth - yyi - 1;
                        yyy = xxi;
                        break;
                    }
                    default: {
                        xxx = xxi;
                        yyy = yyi;
                    }
                }

                buff[xxx][yyy] = pixel;
            }
        }

        Logger.i(this, "getImagePixelsFromFile", "Get bytes (" + tempWidth + "x" + tempHeigth + ") from image " + path);

        return buff;
    }

	public boolean copyFile(File src1, File target) {
        return copyFile(src1, target, false);
    }

    public boolean copyFile(File source, File target, boolean useRename) {
        if (source == null || target == null)
            return false;

		if (!source.exists()) {
			System.err.println("Source file/directory not exists: " + source.getAbsolutePath());
			return false;
		}

        // Recursion stops at the first child that fails. Children already copied or moved stay
        // where they are. Empty source directories create nothing at the target, and the source
        // directory itself is never deleted.
        if (source.isDirectory()) {
            File[] children = source.listFiles();
            if (children != null)
                for (File child : children)
                    if (!copyFile(child, new File(target, child.getName()), useRename))
                        return false;
            return true;
        }

        // A target given as a bare relative name has no parent and is rejected.
        if (target.getParentFile() == null) {
            System.err.println("Target parent not exists: " + target.getAbsolutePath());
            return false;
        }

        if (!target.getParentFile().exists()) {
            // Create parent directory structure
            if (!target.getParentFile().mkdirs()) {
                System.err.println("Cant 't create directory structure: " + target.getParentFile().getAbsolutePath());
                return false;
            }
        }

		// Try to move the file first when useRename is set
		boolean doneUsingRename = false;

		if (useRename) {
            try {
                // A rename only counts when the target exists afterwards.
                doneUsingRename = source.renameTo(target) && target.exists();
                if (doneUsingRename)
                    System.out.println("[" + source.getAbsolutePath() + "] --> [" + target.getAbsolutePath() + "] rename to SUCCESSFUL");
            } catch (Exception e) {
                System.err.println("Files.renameTo don't work");
                e.printStackTrace();
            }

            if (!doneUsingRename && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // ATOMIC_MOVE throws when source and target are on different file systems.
                    // That case ends in the byte copy below.
                    doneUsingRename = Files.move(source.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE) != null && target.exists();
                    if (doneUsingRename)
                        System.out.println("[" + source.getAbsolutePath() + "] --> [" + target.getAbsolutePath() + "] move SUCCESSFUL");
				} catch (Exception e) {
                    System.err.println("Files.renameTo don't work");
                    e.printStackTrace();
				}
			}
		}

		if (!useRename || !doneUsingRename) {
            try {
                final int bufferSize = 4096;
                byte[] bytesIn = new byte[bufferSize];
                int readBytesCount;
				// FileOutputStream truncates an existing target, so the copy overwrites it.
				try (FileInputStream fis = new FileInputStream(source);
				     FileOutputStream fos = new FileOutputStream(target)) {

                    while ((readBytesCount = fis.read(bytesIn, 0, bufferSize)) > 0)
                        fos.write(bytesIn, 0, readBytesCount);
				    fos.flush();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
        }

        // With useRename the call acts as a move, so the source is deleted even after a plain
        // copy. A failed delete is only printed, and true is still returned.
        if (useRename && !source.delete())
            System.err.println("Deleting source copy file: " + source.getAbsolutePath());

        return true;
    }

    public void writeData(File file, String data) throws Exception {
        this.writeData(file, data, false);
    }

    public void writeData(File file, String data, boolean append) throws Exception {
        if (data == null)
			throw new Exception("data null, no information to write.");
        // getBytes() uses the platform default charset, while getCheckSum(String) encodes with
        // Constants.CHARSET.
        this.writeData(file, data.getBytes(), append);
    }

    /**
     * Write bytes to a file.
     * 
     * @param file
     *            file to write the result.
     * @param data
     *            bytes to write.
     * @param append
     *            if true, the bytes will be written to the end of the file rather than the beginning.
     * @throws Exception
     *             if file is null or exists error when write data.
     * 
     */
    public void writeData(File file, byte[] data, boolean append) throws Exception {
        if (file == null)
            throw new Exception("file no get.");
        if (data == null)
            throw new Exception("data null, no information to write.");

        // With append false, an existing file is truncated. Missing parent directories are not
        // created, so the write then fails with an exception.
        try (FileOutputStream fos = new FileOutputStream(file, append)) {
            fos.write(data);
            fos.flush();
        }
        catch (Exception e) {
            throw new Exception("Can not write [" + file.getAbsolutePath() + "]");
        }
    }

    /**
     * Read all the bytes of a file.
     * 
     * @param file
     *            the file to be read.
     * @return the content of the file.
     * @throws Exception
     *             if file is null or not exists or error when read data.
     ***/
    public byte[] getFileDataByte(File file) throws Exception {
        // A directory passes this check but then fails to read, which ends in the exception below.
        if (file == null || !file.exists())
            throw new Exception("No file exists [" + (file == null ? "null" : file.getAbsolutePath()) + "]");

        java.io.ByteArrayOutputStream ostream = new java.io.ByteArrayOutputStream();
        try {
            final int bufferSize = 4096;
            byte[] bytesIn = new byte[bufferSize];
            int readBytesCount;

            FileInputStream fis = new FileInputStream(file);
            try {
                while ((readBytesCount = fis.read(bytesIn, 0, bufferSize)) > 0)
                    ostream.write(bytesIn, 0, readBytesCount);
            }
            finally {
                fis.close();
            }
        }
        catch (Exception e) {
            throw new Exception("Error getting data from [" + file.getAbsolutePath() + "]");
        }
        return ostream.toByteArray();
    }

    public String getFileData(File file) throws Exception {
        byte[] bytes = this.getFileDataByte(file);
        String s = null;
        if (bytes != null)
            try {
                // The decode uses the platform default charset.
                s = new String(bytes);
            }
            catch (Exception e) {
                throw new Exception("Error getting data from [" + file.getAbsolutePath() + "]");
            }
        return s;
    }

    /**
     * Compress a file to a gzip file and delete the original file depending of deleteOnFinish value.
     * 
     * @param uncompressedFile
     *            uncompressed file.
     * @param deleteOnFinish
     *            if true will be deleted at the end.
     * @return true when the file has been compressed.
     */
    public boolean toGZip(File uncompressedFile, boolean deleteOnFinish) throws Exception {
        // The archive sits next to the source with ".gz" appended. For example, "app.log" becomes
        // "app.log.gz".
        return this.toGZip(uncompressedFile, new File(uncompressedFile.getAbsolutePath() + ".gz"), deleteOnFinish);
    }

    /**
     * Compress a file to a gzip file and delete the original file depending of deleteOnFinish value.
     * 
     * @param uncompressedFile
     *            uncompressed file.
     * @param compressedFile
     *            file to write the compressed data.
     * @param deleteOnFinish
     *            if true will be deleted at the end.
     * @return true when the file has been compressed.
     */
    public boolean toGZip(File uncompressedFile, File compressedFile, boolean deleteOnFinish) throws Exception {
        byte[] buffer = new byte[8192];
        try (InputStream is = new FileInputStream(uncompressedFile);
             // An existing compressed file is overwritten.
             OutputStream os = new GZIPOutputStream(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newOutputStream(compressedFile.toPath()) : new FileOutputStream(compressedFile))) {

            int size;
            while ((size = is.read(buffer)) > 0)
                os.write(buffer, 0, size);

            os.flush();
            // Closing the GZIPOutputStream, at the end of this block, writes the gzip trailer.
            // Until then the archive is incomplete, because flush alone does not finish it.
        }

        // A failed delete is only logged. The method returns true whenever no exception was
        // thrown.
        if (deleteOnFinish && !uncompressedFile.delete())
            Logger.m(this, "toGZip", "Can't delete log uncompressed " + uncompressedFile.getAbsolutePath());

        return true;
    }
}
