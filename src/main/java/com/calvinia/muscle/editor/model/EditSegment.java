/*
 * Pairs a time range with the edit active over it; contains decides whether the edit applies at a
 * playback time, and instanceCopy clones the segment.
 */
package com.calvinia.muscle.editor.model;

/**
 * A time range of the video, in microseconds, and the edit applied over it.
 */
public class EditSegment<T extends BaseEditInfo> {
    public long startTime;
    public long endTime;
    public T editInfo;

    /**
     * True when time falls in the range; a range whose end was never set covers every time.
     */
    public boolean contains(long time) {
        // Example: start 1000 with end 0 (unset) covers any time; start 1000 with end 2000 covers
        // 1000 through 2000 inclusive, so 2001 falls outside.
        return endTime <= startTime || (time >= startTime && time <= endTime);
    }

    /**
     * A copy of the segment; with deep the edit info is copied too, otherwise it is shared.
     */
    @SuppressWarnings("unchecked")
    public EditSegment<T> instanceCopy(boolean deep) {
        EditSegment<T> copy = new EditSegment<>();
        copy.startTime = startTime;
        copy.endTime = endTime;
        copy.editInfo = deep && editInfo != null ? (T) editInfo.instanceCopy() : editInfo;
        return copy;
    }
}
