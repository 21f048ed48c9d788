/*
 * Holds one state of a manual-adjust frame and copies every array and point on the way in, so
 * later edits to the caller's objects do not reach it. Nulls pass through as nulls, both for
 * single points and for rows of the matrix array. The getters ending in Point are aliases of the
 * plain getters, so either name yields the same independent copy.
 */
package com.calvinia.muscle.editor.view.shape;

import android.graphics.PointF;

/**
 * Snapshot of a manual-adjust frame: the values of its handle matrices, its centre, the four side
 * handles, the zoom/rotate handle and the rotation. Every getter hands out a copy, so a view that
 * takes the points over cannot change a stored snapshot.
 */
public class ControlPoint {

    private final float[][] matricesValues;
    private final PointF center;
    private final PointF left;
    private final PointF top;
    private final PointF right;
    private final PointF bottom;
    private final PointF zoom;
    private final float rotation;

    public ControlPoint(float[][] matricesValues, PointF center, PointF left, PointF top, PointF right,
                        PointF bottom, PointF zoom, float rotation) {
        this.matricesValues = copyOf(matricesValues);
        this.center = copyOf(center);
        this.left = copyOf(left);
        this.top = copyOf(top);
        this.right = copyOf(right);
        this.bottom = copyOf(bottom);
        this.zoom = copyOf(zoom);
        this.rotation = rotation;
    }

    private static PointF copyOf(PointF p) {
        return p == null ? null : new PointF(p.x, p.y);
    }

    private static float[][] copyOf(float[][] values) {
        if (values == null) {
            return null;
        }
        // Each row is cloned, so a change in the copy leaves the stored rows alone; the outer
        // length is kept and a null row stays null, e.g. {{1,2},null} becomes a new {{1,2},null}.
        float[][] copy = new float[values.length][];
        for (int i = 0; i < values.length; i++) {
            copy[i] = values[i] == null ? null : values[i].clone();
        }
        return copy;
    }

    public ControlPoint copy() {
        // Passing the fields back through the constructor gives the new snapshot its own copies of
        // every array and point.
        return new ControlPoint(matricesValues, center, left, top, right, bottom, zoom, rotation);
    }

    public float[][] getMatricesValues() {
        return copyOf(matricesValues);
    }

    public PointF getCenter() {
        return copyOf(center);
    }

    public PointF getLeft() {
        return copyOf(left);
    }

    public PointF getTop() {
        return copyOf(top);
    }

    public PointF getRight() {
        return copyOf(right);
    }

    public PointF getBottom() {
        return copyOf(bottom);
    }

    public PointF getZoom() {
        return copyOf(zoom);
    }

    public PointF getCenterPoint() {
        return getCenter();
    }

    public PointF getLeftPoint() {
        return getLeft();
    }

    public PointF getTopPoint() {
        return getTop();
    }

    public PointF getRightPoint() {
        return getRight();
    }

    public PointF getBottomPoint() {
        return getBottom();
    }

    public PointF getRotatePoint() {
        // The rotate point is the zoom handle; both names return a copy of the same point.
        return getZoom();
    }

    public float getRotation() {
        return rotation;
    }
}
