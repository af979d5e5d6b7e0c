/*
 * Stand-in for Winlator's GuestProgramLauncherComponent, which runs the guest program (wine with
 * the shortcut's command under Box64) and reports its exit status to the termination callback.
 * Windows programs cannot run here: the stand-in guest is "running" from start until exit ends it,
 * and writes no output. stop (the environment shutting down) ends it without a report.
 */
package com.winlator.xenvironment.components;

import com.winlator.core.Callback;
import com.winlator.xenvironment.EnvironmentComponent;

public final class GuestProgramLauncherComponent extends EnvironmentComponent {
    private Callback<Integer> terminationCallback;
    private boolean running;

    public synchronized void setTerminationCallback(Callback<Integer> terminationCallback) {
        this.terminationCallback = terminationCallback;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void start() {
        running = true;
    }

    @Override
    public synchronized void stop() {
        running = false;
    }

    /** Ends the running guest with status and hands it to the current termination callback. */
    public void exit(int status) {
        Callback<Integer> callback;
        synchronized (this) {
            if (!running) return;
            running = false;
            callback = terminationCallback;
        }
        if (callback != null) callback.call(status);
    }
}
