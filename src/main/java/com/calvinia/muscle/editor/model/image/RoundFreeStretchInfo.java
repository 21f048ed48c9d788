/*
 * Keeps the stretches of a free-stretch round in order. Each stretch has its band, strength,
 * protected areas and a transform record that shares the stretch's id. The matrix list feeds the
 * matrix pool, and copies clone every list and array so a recorded step keeps its values.
 */
package com.calvinia.muscle.editor.model.image;

import android.graphics.PointF;

import com.calvinia.muscle.editor.model.IdGenerator;

import java.util.ArrayList;
import java.util.List;

/**
 * The free stretch edit of a photo round: the stretches made one after another, the last of
 * which is the one being edited.
 */
public class RoundFreeStretchInfo extends RoundBaseInfo {
    public List<ItemInfo> itemInfos = new ArrayList<>();

    public RoundFreeStretchInfo(int roundId) {
        super(roundId);
    }

    public List<ItemInfo> getItemInfos() {
        return itemInfos;
    }

    public void addItemInfo(ItemInfo itemInfo) {
        itemInfos.add(itemInfo);
    }

    public ItemInfo findLastItemInfo() {
        return itemInfos.isEmpty() ? null : itemInfos.get(itemInfos.size() - 1);
    }

    /**
     * The picture transforms of the stretches.
     */
    public List<EditMatrix> getItemInfoMatrices() {
        List<EditMatrix> list = new ArrayList<>();
        // The list is new, but it holds each stretch's own EditMatrix. MatrixPool.addMatrices
        // stores copies of these, while addMatrix stores the objects themselves.
        for (ItemInfo item : itemInfos) list.add(item.matrix);
        return list;
    }

    /**
     * Takes copies of items (a step's stretches).
     */
    public void updateItemInfos(List<ItemInfo> items) {
        // The list is cleared first, so null leaves no stretches, and passing this round's own
        // list would empty it.
        itemInfos.clear();
        if (items == null) return;
        for (ItemInfo item : items) itemInfos.add(item.instanceCopy());
    }

    @Override
    public RoundFreeStretchInfo instanceCopy() {
        RoundFreeStretchInfo copy = new RoundFreeStretchInfo(roundId);
        copy.updateItemInfos(itemInfos);
        return copy;
    }

    /**
     * One stretch: the band (left/right for a horizontal stretch, top/bottom for a vertical one,
     * as fractions of the picture), its strength, the band shown on screen and its size, the
     * protected circles (manual ones, and the face areas found automatically) and the transform
     * it applies to the picture size.
     */
    public static class ItemInfo {
        public int id;
        public boolean isVertical;
        public float left;
        public float top;
        /**
         * A new stretch's band and shown band both default to the whole picture, from 0 to 1.
         */
        public float right = 1f;
        public float bottom = 1f;
        public float scale;
        public float adjustWidth;
        public float adjustHeight;
        public float showLeft;
        public float showTop;
        public float showRight = 1f;
        public float showBottom = 1f;
        public EditMatrix matrix;
        private final List<PointF> manualCenters = new ArrayList<>();
        private final List<Float> manualRadii = new ArrayList<>();
        /** Face areas at three sizes, each a closed polygon of 0..1 x/y pairs. */
        private final List<List<float[]>> autoAreas = new ArrayList<>();

        public ItemInfo(int roundId) {
            // A new stretch gets a generated id, and its transform record gets that same id and
            // the round id.
            this(IdGenerator.genId(), roundId);
        }

        private ItemInfo(int id, int roundId) {
            this.id = id;
            this.matrix = new EditMatrix(id, roundId);
        }

        public boolean adjusted() {
            // Adjusted when the strength is at least 1e-5 in either direction, so -0.3 counts and
            // 0.000001 does not.
            return Math.abs(scale) >= 1e-5f;
        }

        public void updateManualCircles(List<PointF> centers, List<Float> radii) {
            manualCenters.clear();
            manualRadii.clear();
            if (centers != null) {
                // Points are copied because PointF is mutable. Radii are Float values, which
                // cannot change, so addAll is enough. The two lists are kept as given, without
                // checking that their sizes match.
                for (PointF p : centers) manualCenters.add(new PointF(p.x, p.y));
            }
            if (radii != null) manualRadii.addAll(radii);
        }

        /**
         * Adds the manual circles' radii and centres.
         */
        public void getManualProtect(List<Float> radius, List<PointF> centers) {
            // Appends to the caller's lists without clearing them, and copies each point.
            radius.addAll(manualRadii);
            for (PointF p : manualCenters) centers.add(new PointF(p.x, p.y));
        }

        public void updateAutoProtect(List<float[]> primary, List<float[]> secondary, List<float[]> tertiary) {
            // Always stores exactly three levels; a null argument becomes an empty level, and
            // every array is cloned.
            autoAreas.clear();
            autoAreas.add(copyAreas(primary));
            autoAreas.add(copyAreas(secondary));
            autoAreas.add(copyAreas(tertiary));
        }

        public void clearAutoProtect() {
            autoAreas.clear();
        }

        /**
         * Adds a circle for each protected face: its centre (the area's centroid), its radius
         * (the farthest area point) and the area outline. A stronger stretch protects a larger
         * area: up to a third of full strength the first size, up to two thirds the second,
         * above that the third.
         */
        public void getAutoProtect(List<Float> radius, List<PointF> centers, List<List<PointF>> circles) {
            if (autoAreas.isEmpty()) return;
            float s = Math.abs(scale);
            // The sign is dropped, so -0.5 picks the same size as 0.5. For example, 0.2 gives
            // level 0, 0.5 gives level 1 and 0.8 gives level 2.
            int level = s <= 1f / 3f ? 0 : s <= 2f / 3f ? 1 : 2;
            for (float[] area : autoAreas.get(Math.min(level, autoAreas.size() - 1))) {
                // Values are read as x/y pairs, so an odd trailing value is ignored and an array
                // with fewer than two values is skipped.
                int n = area.length / 2;
                if (n == 0) continue;
                float cx = 0, cy = 0;
                List<PointF> outline = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    outline.add(new PointF(area[2 * i], area[2 * i + 1]));
                    cx += area[2 * i];
                    cy += area[2 * i + 1];
                }
                // The centre is the mean of the points: for the square 0,0 1,0 1,1 0,1 it is (0.5,
                // 0.5).
                cx /= n;
                cy /= n;
                float r = 0;
                // The radius reaches the farthest point, about 0.707 for that square, so the
                // circle covers the whole area.
                for (PointF p : outline) r = Math.max(r, (float) Math.hypot(p.x - cx, p.y - cy));
                // The three outputs grow together, so the same index in each list describes one
                // face.
                centers.add(new PointF(cx, cy));
                radius.add(r);
                circles.add(outline);
            }
        }

        private static List<float[]> copyAreas(List<float[]> areas) {
            List<float[]> copy = new ArrayList<>();
            if (areas != null) {
                for (float[] a : areas) copy.add(a.clone());
            }
            return copy;
        }

        public ItemInfo instanceCopy() {
            ItemInfo c = new ItemInfo(id, matrix.roundId);
            // The constructor made a fresh record; it is replaced by a copy of this one so the
            // transform values carry over.
            c.matrix = matrix.instanceCopy();
            c.isVertical = isVertical;
            c.left = left;
            c.top = top;
            c.right = right;
            c.bottom = bottom;
            c.scale = scale;
            c.adjustWidth = adjustWidth;
            c.adjustHeight = adjustHeight;
            c.showLeft = showLeft;
            c.showTop = showTop;
            c.showRight = showRight;
            c.showBottom = showBottom;
            c.updateManualCircles(manualCenters, manualRadii);
            // Each level is copied on its own, so no array is shared.
            for (List<float[]> level : autoAreas) c.autoAreas.add(copyAreas(level));
            return c;
        }
    }
}
