/*
 * Defers a touchpad button release and skips it if a cancel happened after the task was created,
 * by comparing a snapshot of gpCancelEpoch with its value when the task runs. cancel instead sends
 * releases at once for every button flagged in the mask returned by gpClearCancelledState.
 */
package org.ralbebex.compat.input;

import com.winlator.widget.TouchpadView;

public final class TouchpadReleaseTask implements Runnable {
    private final TouchpadView pad;
    private final int button;
    private final int epoch;

    private TouchpadReleaseTask(TouchpadView pad, int button, int epoch) {
        this.pad = pad;
        this.button = button;
        this.epoch = epoch;
    }

    public static Runnable create(TouchpadView pad, int button) {
        // The epoch is read here, when the task is created, not when it runs.
        return new TouchpadReleaseTask(pad, button, pad.gpCancelEpoch());
    }

    @Override public void run() {
        // Skip the release if a cancel happened after this task was created.
        if (pad.gpCancelEpoch() == epoch) {
            pad.gpFinishRelease(button);
        }
    }

    public static void cancel(TouchpadView pad) {
        int buttons = pad.gpClearCancelledState();
        Throwable failure = null;
        // Release every button whose bit is set, rethrowing the first failure afterwards.
        for (int button = 0; button < 2; button++) {
            // Only bits 0 and 1 are checked; mask 3 releases buttons 0 and 1, and mask 2 releases
            // only button 1.
            if ((buttons & (1 << button)) == 0) continue;
            try {
                pad.gpSendRelease(button);
            } catch (Throwable caught) {
                // The loop keeps going, so every flagged button gets a release attempt even after
                // a failure.
                if (failure == null) failure = caught;
                else if (failure != caught) failure.addSuppressed(caught);
            }
        }
        if (failure instanceof Error) throw (Error) failure;
        if (failure instanceof RuntimeException) throw (RuntimeException) failure;
        // Checked throwables are wrapped because the method declares none.
        if (failure != null) throw new RuntimeException(failure);
    }
}
