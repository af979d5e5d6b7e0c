/*
 * Stand-in for Winlator's X window attributes, holding only the window's cursor (null when the
 * window sets none).
 */
package com.winlator.xserver;

public final class WindowAttributes {
    private Cursor cursor;

    public Cursor getCursor() {
        return cursor;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
