/*
 * Applies a sequence of free-stretch edits to a texture, one after another. For each edit it
 * gathers manual and auto protection circles and merges any that overlap into a single enclosing
 * circle. It then runs the shared StretchSolver, and each solver pass reads the previous pass's
 * output texture and size. setSize must be called before computeStretch, and release ends the use
 * of the solver.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;

import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.bezier.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

/**
 * 构建拉伸网格
 */
public class StretchMeshBuilder {
    /**
     * Input size for the first stretch pass only; later passes use the solver's output size.
     */
    private Size size = new Size();

    private StretchSolver solver = new StretchSolver();

    public void setSize(int w, int h) {
        this.size.width = w;
        this.size.height = h;
    }

    public void setListener(DrawFilter listener) {
        if (solver != null) {
            solver.setListener(listener);
        }
    }

    /**
     * Edits with scale 0 are skipped. If every edit is skipped or the list is empty, srcTexture is
     * returned unchanged.
     */
    public int computeStretch(int srcTexture, List<RoundFreeStretchInfo.ItemInfo> infos) {
        int texture = srcTexture;
        boolean isStretch = false;
        for (RoundFreeStretchInfo.ItemInfo info : infos) {
            if (info.scale == 0f) {
                continue;
            }
            Size size = isStretch ? solver.getOutputSize() : this.size;

            List<Float> radius = new ArrayList<>();
            List<PointF> centers = new ArrayList<>();
            info.getManualProtect(radius, centers);

            // Manual circles are built first and getAutoProtect then appends its entries. The
            // radius, center and circle lists must stay parallel by index for the merging below.
            List<List<PointF>> circles = new ArrayList<>(buildProtectCircles(radius, centers, size));
            info.getAutoProtect(radius, centers, circles);

            // 合并重叠的圆圈
            boolean has;
            // A merge changes the lists, so the pass repeats until one full pass finds no
            // overlapping pair.
            do {
                has = false;
                for (int i = 0; i < centers.size(); i++) {
                    for (int j = i + 1; j < centers.size(); j++) {
                        float dist = GeometryUtil.distance(
                                toPixelPoint(centers.get(i), new RectF(0, 0, (float) size.width, (float) size.height)),
                                toPixelPoint(centers.get(j), new RectF(0, 0, (float) size.width, (float) size.height)));
                        // Radii are treated as fractions of the width. Two circles are merged once
                        // their pixel distance is below 60% of the sum of their radii in pixels.
                        if (dist < (float) ((radius.get(i) + radius.get(j)) * size.width) * 0.6) {
                            float r1 = radius.get(i);
                            float r2 = radius.get(j);
                            PointF c1 = centers.get(i);
                            PointF c2 = centers.get(j);
                            // j is removed before i; because j > i, removing i first would shift
                            // the element at j.
                            radius.remove(j);
                            radius.remove(i);
                            // This is the radius of the smallest circle enclosing both. For r1 =
                            // 0.1, r2 = 0.05 and d = 0.2 it is 0.175.
                            float newRadius = (r1 + r2 + GeometryUtil.distance(c1, c2)) / 2f;
                            // 异常情况
                            newRadius = Math.abs(r1 - r2) > GeometryUtil.distance(c1, c2) ? Math.max(r1, r2) : newRadius;
                            radius.add(newRadius);
                            centers.remove(j);
                            centers.remove(i);
                            // The offset (d + r2 − r1) / 2 equals newRadius − r1. In the example
                            // above it is 0.075 from c1 toward c2.
                            PointF newCenter = GeometryUtil.pointAlongLine(c1, c2,
                                    (GeometryUtil.distance(c1, c2) + r2 - r1) / 2f);
                            newCenter = Math.abs(r1 - r2) > GeometryUtil.distance(c1,c2) ? (r1 > r2 ? c1 : c2) : newCenter;
                            centers.add(newCenter);

                            // Unlike the initial manual circles, the merged outline is clamped
                            // into the stretch band.
                            List<PointF> newCircle = buildCirclePoints(newCenter, newRadius, info, size);
                            circles.remove(j);
                            circles.remove(i);
                            circles.add(newCircle);

                            has = true;
                        }
                    }
                }
            } while (has);

            StretchParams params = new StretchParams();
            params.isVertical = info.isVertical;
            params.left = info.left;
            params.right = info.right;
            params.top = info.top;
            params.bottom = info.bottom;
            params.circles = circles;
            params.circleCount = circles.size();
            params.centers = centers;
            solver.setParams(params);
            solver.setStrength(info.scale);
            solver.setSize(size);
            texture = solver.process(texture);
            isStretch = true;
        }
        return texture;
    }

    private PointF toPixelPoint(PointF src, RectF rectF) {
        return new PointF(rectF.left + src.x * rectF.width(),
                rectF.top + src.y * rectF.height());
    }

    /**
     * Same aspect correction as the merged circles, but the points run from index 79 down to 0 and
     * are not clamped to the band.
     */
    private List<List<PointF>> buildProtectCircles(List<Float> radius, List<PointF> centers, Size size) {
        List<List<PointF>> circles = new ArrayList<>();
        if (radius.size() > 0) {
            for (int j = 0; j < centers.size(); j++) {
                PointF center = centers.get(j);
                float r = radius.get(j);
                List<PointF> circle = new ArrayList<>();
                // 圆周取 80 个点，步长 2π/80
                for (int i = 79; i >= 0; i--) {
                    float px = (float) (center.x + r * Math.cos(i * 0.07853982F));
                    float py = (float) (center.y + r * Math.sin(i * 0.07853982F) *
                            size.width / size.height);
                    circle.add(new PointF(px, py));
                }
                circles.add(circle);
            }
        }
        return circles;
    }

    /**
     * Clamping is on x to [0, 1] and y to [top, bottom] for a vertical stretch, otherwise x to
     * [left, right] and y to [0, 1].
     */
    private List<PointF> buildCirclePoints(PointF center, float radius,
                                           RoundFreeStretchInfo.ItemInfo info, Size size) {
        List<PointF> circle = new ArrayList<>();
        // 圆周取 80 个点，步长 2π/80，并限制在拉伸区域内
        for (int i = 0; i < 80; i++) {
            float px = (float) (center.x + radius * Math.cos(i * 0.07853982F));
            float py = (float) (center.y + radius * Math.sin(i * 0.07853982F) *
                    size.width / size.height);
            if (info.isVertical) {
                px = GeometryUtil.clamp(px, 0, 1f);
                py = GeometryUtil.clamp(py, info.top, info.bottom);
            } else {
                px = GeometryUtil.clamp(px, info.left, info.right);
                py = GeometryUtil.clamp(py, 0, 1f);
            }
            circle.add(new PointF(px, py));
        }
        return circle;
    }

    /**
     * After release the solver is null, so setListener does nothing and computeStretch must not be
     * called again.
     */
    public void release() {
        if (solver != null) {
            solver.release();
            solver = null;
        }
    }
}
