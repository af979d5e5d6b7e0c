/*
 * Tells whether a touch point lies on the drawn X screen. In fullscreen the screen is stretched
 * over the whole view; otherwise it is scaled to fit, keeping its aspect ratio, and centred, so
 * the bars beside or above it are outside.
 */
package org.ralbebex.compat;

final class TouchViewport {
    private TouchViewport() {}

    /**
     * Example: a 1280x720 screen in a 2000x900 view is drawn 1600x900 from x 200 to 1800, so
     * (100, 450) is outside and (1000, 450) inside. Right and bottom edges are exclusive.
     */
    static boolean contains(float x, float y, int viewWidth, int viewHeight,
                            int screenWidth, int screenHeight, boolean fullscreen) {
        if (viewWidth <= 0 || viewHeight <= 0 || screenWidth <= 0 || screenHeight <= 0) return false;
        if (fullscreen) return x >= 0 && y >= 0 && x < viewWidth && y < viewHeight;
        float scale = Math.min((float) viewWidth / screenWidth, (float) viewHeight / screenHeight);
        float width = screenWidth * scale, height = screenHeight * scale;
        float left = (viewWidth - width) / 2f, top = (viewHeight - height) / 2f;
        return x >= left && y >= top && x < left + width && y < top + height;
    }
}
