/*
 * Plain holder for one marked time range on the video time line; no setter checks that startTime
 * stays before endTime.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.Bitmap;

/**
 * A marked range of the video time line, in microseconds, with its mark colour and bitmap, and
 * which part of it the user is dragging.
 */
public class MantleInfoBean {
    /**
     * LEFT and RIGHT name the two edges of the range and MID the range as a whole, as stored by
     * setMoveType.
     */
    public enum MoveType {LEFT, MID, RIGHT}

    /**
     * Microseconds, like endTime; both are 0 until set.
     */
    private long startTime;
    private long endTime;
    private MoveType moveType;
    /**
     * Final with no setter, so every mark keeps the same colour string for the life of the object.
     */
    private final MarkColorBean markColorBean = new MarkColorBean("#ffffff");
    private Bitmap markBitmap;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setMoveType(MoveType moveType) {
        this.moveType = moveType;
    }

    public MarkColorBean getMarkColorBean() {
        return markColorBean;
    }

    public Bitmap getMarkBitmap() {
        return markBitmap;
    }

    /**
     * The colour of a mark as "#rrggbb".
     */
    public static class MarkColorBean {
        private final String color;

        public MarkColorBean(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }
}
