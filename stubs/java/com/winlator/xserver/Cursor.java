/*
 * Stand-in for Winlator's X cursor: only whether the cursor is drawn (a client may set an empty,
 * invisible cursor on its window).
 */
package com.winlator.xserver;

public final class Cursor {
    private final boolean visible;

    public Cursor(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
