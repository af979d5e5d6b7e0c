/*
 * Reports what the device's graphics stack offers before a driver is chosen. renderer makes a
 * throwaway 1x1 pbuffer OpenGL ES context through EGL and reads GL_RENDERER (for example
 * "Adreno (TM) 740"), giving "" where no context can be made. vulkan11 asks the package manager
 * whether the device reports Vulkan 1.1 hardware support.
 */
package org.ralbebex.compat;

import android.content.Context;
import android.content.pm.PackageManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

final class DeviceGraphics {
    /** Vulkan 1.1 as PackageManager encodes versions: major << 22 | minor << 12. */
    private static final int VULKAN_1_1 = (1 << 22) | (1 << 12);

    private DeviceGraphics() {}

    /** Everything made here is released again before returning. */
    static String renderer() {
        try {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (display == null || display.equals(EGL14.EGL_NO_DISPLAY)
                    || !EGL14.eglInitialize(display, version, 0, version, 1)) return "";
            try {
                EGLConfig[] configs = new EGLConfig[1];
                int[] count = new int[1];
                int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE};
                if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                        || count[0] < 1 || configs[0] == null) return "";
                EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                if (context == null || context.equals(EGL14.EGL_NO_CONTEXT)) return "";
                EGLSurface surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                        new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
                try {
                    if (surface == null || surface.equals(EGL14.EGL_NO_SURFACE)
                            || !EGL14.eglMakeCurrent(display, surface, surface, context)) return "";
                    String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    return renderer == null ? "" : renderer;
                } finally {
                    if (surface != null && !surface.equals(EGL14.EGL_NO_SURFACE))
                        EGL14.eglDestroySurface(display, surface);
                    EGL14.eglDestroyContext(display, context);
                }
            } finally {
                EGL14.eglTerminate(display);
            }
        } catch (RuntimeException | LinkageError unavailable) {
            // A device or host without EGL gives no renderer, as a failed context does.
            return "";
        }
    }

    static boolean vulkan11(Context context) {
        return context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, VULKAN_1_1);
    }
}
