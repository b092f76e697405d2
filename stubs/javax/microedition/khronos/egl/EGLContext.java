package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the GPU, which Robolectric does not have: android-all's EGLContext.getEGL() loads
 * the native EGL and throws UnsatisfiedLinkError. Robolectric cannot shadow javax.* classes, so
 * this class takes the place of android-all's on the test class path (tests and the start alike)
 * and answers the EGL calls vncxvt.getMaxTextureSize makes: one configuration, whose largest
 * pbuffer is 4096 pixels wide.
 */
public abstract class EGLContext
{
    static final int MAX_PBUFFER_WIDTH = 4096;

    public static EGL getEGL()
    {
        return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "eglGetConfigs":
                            ((int[]) args[3])[0] = 1;
                            return true;
                        case "eglGetConfigAttrib":
                            ((int[]) args[3])[0] = MAX_PBUFFER_WIDTH;
                            return true;
                        default:
                            // Every other call does nothing and answers true, or null where not
                            // boolean.
                            return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                    }
                });
    }

    public abstract GL getGL();
}
