/*
 * Maps a touch offset from the wheel centre to one of nine directions, each holding a horizontal
 * and a vertical sign of -1, 0 or 1, and turns a direction into the set of up, down, left and
 * right keys to hold.
 */
package org.ralbebex.compat;

import androidx.annotation.NonNull;

import java.util.LinkedHashSet;
import java.util.Set;

enum TouchDirection {
    NEUTRAL(0, 0),
    RIGHT(1, 0),
    DOWN_RIGHT(1, 1),
    DOWN(0, 1),
    DOWN_LEFT(-1, 1),
    LEFT(-1, 0),
    UP_LEFT(-1, -1),
    UP(0, -1),
    UP_RIGHT(1, -1);

    /**
     * Fraction of the diameter, measured as |x| + |y|, inside which the touch counts as NEUTRAL;
     * for a 400px wheel that is 18px.
     */
    private static final float DEAD_ZONE = 0.045f;
    /**
     * Ordered by increasing atan2 angle in y-down coordinates, starting at 0 radians, so index n
     * covers the sector centred on n * 45 degrees.
     */
    private static final TouchDirection[] CLOCKWISE = {
            RIGHT, DOWN_RIGHT, DOWN, DOWN_LEFT, LEFT, UP_LEFT, UP, UP_RIGHT,
    };

    final int horizontal;
    final int vertical;

    TouchDirection(int horizontal, int vertical) {
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * Select one of eight 45-degree sectors from a point measured from the
     * wheel's center. Y is positive downward, matching Android touch events.
     */
    @NonNull
    static TouchDirection at(float x, float y, float diameter) {
        // A non-positive or NaN diameter, or a non-finite coordinate, gives NEUTRAL instead of a
        // garbage sector.
        if (!(diameter > 0f) || !Float.isFinite(x) || !Float.isFinite(y)) return NEUTRAL;
        float distance = Math.abs(x) + Math.abs(y);
        if (distance <= diameter * DEAD_ZONE) return NEUTRAL;
        // The angle is rounded to the nearest 45-degree step. For example (10, 10) gives 1, so
        // DOWN_RIGHT, and (10, -10) gives -1, which floorMod maps to 7, so UP_RIGHT.
        int sector = (int) Math.round(Math.atan2(y, x) * 4.0 / Math.PI);
        return CLOCKWISE[Math.floorMod(sector, CLOCKWISE.length)];
    }

    @NonNull
    <K> Set<K> keys(@NonNull K up, @NonNull K down, @NonNull K left, @NonNull K right) {
        LinkedHashSet<K> result = new LinkedHashSet<>(2);
        if (vertical < 0) result.add(up);
        if (vertical > 0) result.add(down);
        if (horizontal < 0) result.add(left);
        if (horizontal > 0) result.add(right);
        return result;
    }
}
