package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/**
 * Part of the GPU stand-in (see javax.microedition.khronos.egl.EGLContext in stubs/): EGL10's
 * EGL_NO_CONTEXT is one of these, and android-all's makes a native GL with it. This one has none.
 */
public class EGLContextImpl extends EGLContext
{
    /**
     * Ignores the handle, which android-all's keeps.
     */
    public EGLContextImpl(long context)
    {
    }

    @Override
    public GL getGL()
    {
        return null;
    }
}
