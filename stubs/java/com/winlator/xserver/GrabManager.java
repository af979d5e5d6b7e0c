/*
 * Stand-in for Winlator's pointer GrabManager: the window holding the active pointer grab, if any,
 * and whether that grab ends when the buttons are released (a grab made by a button press) rather
 * than by the client.
 */
package com.winlator.xserver;

public final class GrabManager {
    private Window window;
    private boolean releaseWithButtons;

    public synchronized Window getWindow() {
        return window;
    }

    public synchronized boolean isReleaseWithButtons() {
        return releaseWithButtons;
    }

    /** A null window ends the grab. */
    public synchronized void activatePointerGrab(Window window, boolean releaseWithButtons) {
        this.window = window;
        this.releaseWithButtons = window != null && releaseWithButtons;
    }
}
