/*
 * Stand-in for Winlator's X Window, reduced to its attributes.
 */
package com.winlator.xserver;

public final class Window {
    public final WindowAttributes attributes = new WindowAttributes();
}
