/*
 * Drains every pending EGL error, logging each one in hex with the caller's message, then throws
 * RuntimeException if at least one was found.
 */
package es.garriren.netip.utils.frame_grabber.gl;

import android.opengl.EGL14;
import android.util.Log;

public class GLUtil {
    public static void checkEglError(String msg) {
        boolean failed = false;
        int error;
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e("TAG", msg + ": EGL error: 0x" + Integer.toHexString(error));
            failed = true;
        }
        if (failed) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }
}
