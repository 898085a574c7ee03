package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL, on the test class path ahead of android-all: the host has no
 * GPU, so EGL answers as a device with no configurations (every call fails, counts are zero).
 */
public abstract class EGLContext {

    public static EGL getEGL() {
        return (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[]{EGL10.class}, (proxy, method, args) -> {
            if (method.getName().equals("eglGetConfigs")) ((int[]) args[3])[0] = 0;
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }

    public abstract GL getGL();
}
