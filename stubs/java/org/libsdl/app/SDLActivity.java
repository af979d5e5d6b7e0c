/*
 * Stand-in for SDL's Android activity (org.libsdl.app.SDLActivity), which loads SDL and the native
 * game engine and runs the engine on its own thread. The native engine cannot run on this host, so
 * this stand-in loads no library: onCreate asks getLibraries() for the names it would load, lays out
 * a surface in android.R.id.content and starts mSDLThread as the engine's thread, which runs until
 * the activity is destroyed. Only the members the templates call are here.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    /**
     * True when the engine cannot run; a subclass sets it after onCreate to keep its own screens off.
     */
    protected boolean mBrokenLibraries;
    /**
     * The engine's thread, started by onCreate; it ends once onDestroy has run.
     */
    protected Thread mSDLThread;
    private final Object lock = new Object();
    private boolean destroyed;

    /**
     * Names of the native libraries, in load order (for example "SDL2" before "game").
     */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The real activity would load these; here the names are only read.
        String[] libraries = getLibraries();
        setContentView(new SurfaceView(this));
        mSDLThread = new Thread(() -> {
            // The engine's main loop: it waits until onDestroy tells it to end.
            synchronized (lock) {
                while (!destroyed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "SDLThread " + String.join(",", libraries));
        mSDLThread.start();
    }

    @Override
    protected void onResume() {
        // The real activity resumes the engine here; the stand-in's thread never pauses.
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        synchronized (lock) {
            destroyed = true;
            lock.notifyAll();
        }
        super.onDestroy();
    }
}
