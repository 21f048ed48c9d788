/*
 * Thread-safe two-level map from media path to slot start to decoded frame time. record stores one
 * mapping, findKeyFrame reads it back, and clear drops every path at once.
 */
package app.thumb;

import java.util.HashMap;
import java.util.Map;

/**
 * Per media path, which decoded frame time served each grid slot start, so a later request for
 * the same slot can look the frame up in the pool instead of decoding it again.
 */
final class FrameIndex {
    private final Map<Object, Map<Long, Long>> index = new HashMap<>();

    synchronized void record(Object path, long slotStart, long frameTime) {
        Map<Long, Long> slots = index.get(path);
        if (slots == null) {
            slots = new HashMap<>();
            index.put(path, slots);
        }
        // A second record for the same path and slot start replaces the earlier frame time.
        slots.put(slotStart, frameTime);
    }

    /**
     * The frame time recorded for the slot start, or notFound.
     */
    synchronized long findKeyFrame(Object path, long slotStart, long notFound) {
        Map<Long, Long> slots = index.get(path);
        Long frameTime = slots == null ? null : slots.get(slotStart);
        // A missing entry returns the caller's notFound, so the caller should pick a value that
        // can't be a real frame time.
        return frameTime == null ? notFound : frameTime;
    }

    synchronized void clear() {
        index.clear();
    }
}
