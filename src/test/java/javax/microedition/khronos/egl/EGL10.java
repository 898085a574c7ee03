package javax.microedition.khronos.egl;

/**
 * Stand-in for the device's EGL10 (see EGLContext beside it): the members the player calls, with
 * no native context behind the constants.
 */
public interface EGL10 extends EGL {
    Object EGL_DEFAULT_DISPLAY = null;
    int EGL_MAX_PBUFFER_WIDTH = 0x302C;

    EGLDisplay eglGetDisplay(Object nativeDisplay);

    boolean eglInitialize(EGLDisplay display, int[] version);

    boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count);

    boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value);

    boolean eglTerminate(EGLDisplay display);
}
