/*
 * Picks the display mode that a game display asks for: among the supported modes at the current
 * resolution, the one with the lowest refresh rate that still meets the target. Modes are given as
 * parallel arrays, the form DisplayFrameRate copies them into.
 */
package org.ralbebex.compat;

final class RefreshRatePolicy {
    /**
     * Panels report rates such as 89.99 for a 90 Hz mode, so a rate within this many Hz below the
     * target still meets it.
     */
    private static final float TOLERANCE = 0.5f;

    private RefreshRatePolicy() {}

    /**
     * Returns the mode id, or 0 when no mode at width x height meets target. Example: at 2400x1080
     * with modes 60, 90 and 120 Hz and target 90, the 90 Hz mode is chosen; with target 144, none.
     */
    static int choose(int width, int height, int[] ids, int[] widths, int[] heights,
                      float[] rates, int target) {
        int chosen = 0;
        float chosenRate = Float.MAX_VALUE;
        for (int index = 0; index < ids.length; index++) {
            if (widths[index] != width || heights[index] != height) continue;
            // Strictly lower, so of two modes with the same rate the first one listed wins.
            if (rates[index] + TOLERANCE >= target && rates[index] < chosenRate) {
                chosen = ids[index];
                chosenRate = rates[index];
            }
        }
        return chosen;
    }
}
