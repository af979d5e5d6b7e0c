/*
 * Records, for each pointer id, the set of keys that finger holds, and forwards only transitions
 * to the Sink. Every change goes through setPressed, which diffs the old and new sets.
 */
package org.ralbebex.compat;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Per-pointer key state for on-screen inputs.
 *
 * A key is held while at least one pointer holds it; it is released to the
 * sink only when no pointer holds it any more.
 */
final class TouchKeyState<K> {
    interface Sink<K> {
        void press(@NonNull K key);
        void release(@NonNull K key);
    }

    /**
     * Pointer ids map to non-empty key sets; a pointer holding nothing is removed. Insertion order
     * fixes the order used by releaseAll.
     */
    private final Map<Integer, Set<K>> byPointer = new LinkedHashMap<>();
    private final Sink<K> sink;

    TouchKeyState(@NonNull Sink<K> sink) {
        this.sink = sink;
    }

    void press(int pointerId, @NonNull K key) {
        setPressed(pointerId, Collections.singleton(key));
    }

    void release(int pointerId) {
        setPressed(pointerId, Collections.emptySet());
    }

    /** Replace the full key set held by one finger, releasing only unused keys. */
    void setPressed(int pointerId, @NonNull Set<K> keys) {
        Set<K> previous = byPointer.getOrDefault(pointerId, Collections.emptySet());
        // An unchanged set sends nothing, so repeated moves in one wheel sector cost no sink
        // calls.
        if (previous.equals(keys)) return;

        if (keys.isEmpty()) byPointer.remove(pointerId);
        else byPointer.put(pointerId, new LinkedHashSet<>(keys));

        // Releases run before presses and after the map update, so a key still held by another
        // finger is not released. For example, if fingers 0 and 1 both hold W and finger 0 lifts,
        // W stays down.
        for (K key : previous) {
            if (!isPressed(key)) sink.release(key);
        }
        for (K key : keys) {
            // Keys already held by this or another pointer are not pressed again.
            if (!previous.contains(key) && !isHeldByOtherPointer(pointerId, key)) {
                sink.press(key);
            }
        }
    }

    boolean isPressed(@NonNull K key) {
        for (Set<K> keys : byPointer.values()) {
            if (keys.contains(key)) return true;
        }
        return false;
    }

    private boolean isHeldByOtherPointer(int pointerId, @NonNull K key) {
        for (Map.Entry<Integer, Set<K>> entry : byPointer.entrySet()) {
            if (entry.getKey() != pointerId && entry.getValue().contains(key)) return true;
        }
        return false;
    }

    /** Press and release a key at once, unless a pointer already holds it. */
    void tap(@NonNull K key) {
        // A key held by a finger is neither pressed nor released by a tap, so the finger's hold is
        // not broken.
        if (isPressed(key)) return;
        sink.press(key);
        sink.release(key);
    }

    /** Release all active keys in reverse order, then forget every pointer. */
    void releaseAll() {
        LinkedHashSet<K> held = new LinkedHashSet<>();
        for (Set<K> keys : byPointer.values()) held.addAll(keys);
        ArrayList<K> ordered = new ArrayList<>(held);
        // The map is cleared before any sink call, so isPressed already reports false while the
        // releases are sent.
        byPointer.clear();
        Collections.reverse(ordered);
        for (K key : ordered) sink.release(key);
    }
}
