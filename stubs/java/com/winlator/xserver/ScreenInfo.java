/*
 * Stand-in for Winlator's ScreenInfo: the size of the X screen, parsed from a "WIDTHxHEIGHT"
 * string such as the container's screenSize "1280x720".
 */
package com.winlator.xserver;

public final class ScreenInfo {
    public final int width;
    public final int height;

    /** A malformed size gives the host's default 1280x720. */
    public ScreenInfo(String size) {
        int w = 1280, h = 720;
        String[] parts = size == null ? new String[0] : size.trim().split("x");
        if (parts.length == 2) {
            try {
                int pw = Integer.parseInt(parts[0]), ph = Integer.parseInt(parts[1]);
                if (pw > 0 && ph > 0) { w = pw; h = ph; }
            } catch (NumberFormatException ignored) {
            }
        }
        width = w;
        height = h;
    }
}
