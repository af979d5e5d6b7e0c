/*
 * Stand-in for Winlator's GLRenderer. Nothing is drawn here; it keeps the two display choices the
 * activity sets and reads: whether the X screen is stretched over the whole view (fullscreen) or
 * scaled to fit and centred, and whether the X cursor is drawn.
 */
package com.winlator.renderer;

public final class GLRenderer {
    private volatile boolean fullscreen;
    private volatile boolean cursorVisible = true;

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public boolean isCursorVisible() {
        return cursorVisible;
    }

    public void setCursorVisible(boolean cursorVisible) {
        this.cursorVisible = cursorVisible;
    }
}
