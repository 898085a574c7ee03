/*
 * Holds a named file entirely in memory. Bytes are appended through write or fromBase64 into one
 * ByteArrayOutputStream. The same buffer is then read out with toStream, toFile, toBase64 or
 * getOutputStream. The MIME type is worked out once in the constructor from the name's extension
 * and is not recomputed later. Write and export failures are logged and swallowed rather than
 * thrown, so callers get no error signal beyond the log.
 */
package es.garriren.netip.entities;

import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;

import es.garriren.netip.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FileMemory {
    private final String TAG = this.getClass().getSimpleName();
    private final ByteArrayOutputStream outputStream;
    private String name;
    private String mimeType;

    /**
     * A null name becomes "[NameUnknown]" and the MIME type starts as "[unknown]". Only a name
     * containing a dot replaces it with a lookup of the text after the last dot, so "clip.mp4"
     * looks up "mp4". MimeTypeMap returns null for an extension it does not know, so getMimeType
     * can return null.
     */
    public FileMemory(String name) {
        this.mimeType = "[unknown]";
        this.outputStream = new ByteArrayOutputStream();

        if (name == null) name = "[NameUnknown]";
        this.name = name;
        if (this.name.contains(".")) {
            this.mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this.name.substring(this.name.lastIndexOf(".") + 1));
        }

    }

    public String getName() {
        return this.name;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public ByteArrayOutputStream getOutputStream() {
        return this.outputStream;
    }

    /**
     * Empties the buffer and blanks the name, but leaves the MIME type as it was computed in the
     * constructor.
     */
    public void clear() {
        this.name = "";
        this.outputStream.reset();
    }

    public void write(byte[] b) {
        try {
            this.outputStream.write(b, 0, b.length);
        } catch (Exception e) {
            Log.e(TAG, "write: error writing.", e);
        }
    }

    public void write(byte[] b, int off, int len) {
        try {
            this.outputStream.write(b, off, len);
        } catch (Exception e) {
            Log.e(TAG, "write: error writing.", e);
        }
    }

    public void toStream(OutputStream stream) {
        try {
            this.outputStream.writeTo(stream);
        } catch (Exception e) {
            Log.e(TAG, "toStream: error writing.", e);
        }
    }

    /**
     * Creates the directory tree when it is missing, and returns null only if bpath is null or
     * cannot be created. Otherwise the whole buffer is written to bpath/name, replacing any file
     * already there.
     */
    public File toFile(File bpath) {
        if (bpath == null || (!bpath.exists() && !bpath.mkdirs())) {
            Log.e(TAG, "toFile: can not create directory structure [" + (bpath == null ? "no file" : bpath.getAbsolutePath()) + "]");
            return null;
        }
        File out = new File(bpath.getAbsolutePath() + File.separator + this.name);

        try (FileOutputStream fos = new FileOutputStream(out)) {
            this.outputStream.writeTo(fos);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "toFile: Error saving " + " in file.", e);
        }

        return out;
    }

    //BASE64 methods.
    //------------------------------------------------------------------------------------------

    /**
     * Decode data in base64 format and write the result.
     *
     * @param data Data in base64 to be decoded and write.
     */
    public void fromBase64(String data) {
        try {
            this.outputStream.write(Base64.decode(data, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.e(TAG, "fromBase64", "Error decoding: " + data, e);
        }
    }

    public String toBase64() {
        return toBase64(Base64.DEFAULT);
    }

    /**
     * Encode the outputStream to a string in Base64 format.
     *
     * @param flags Base64 encoding flags.
     * @return String encoded in Base64 format.
     */
    public String toBase64(final int flags) {
        // Encodes the whole buffer without consuming it, so repeated calls give the same text
        // until more bytes are written or clear is called.
        return Base64.encodeToString(this.outputStream.toByteArray(), flags);
    }

    @Override
    public String toString() {
        return "{" + this.getClass().getSimpleName() + ".[name:" + this.name + "][mime:" + this.mimeType + "][length:" + this.outputStream.size() + "]}";
    }
}
