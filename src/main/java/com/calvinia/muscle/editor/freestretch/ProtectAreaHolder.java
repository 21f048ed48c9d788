/*
 * Turns face landmarks into protect polygons for the stretch. updateFromFaceData clears and
 * refills the three lists with one outline per face. buildOutline joins the jaw points to the
 * forehead contour, both pushed out from the nose point, and scaled pushes that outline out again
 * by each factor and clamps it to the image. The getters return the live lists, which change on
 * the next update.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;

import com.calvinia.muscle.editor.bezier.FaceContourUtil;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.util.PoseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Auto protect areas of the detected faces at three sizes. Each list holds one area per face,
 * by face index: a closed polygon of 0..1 x/y pairs (y downwards) around the head, built from the
 * jaw line and the forehead arc and pushed out from the nose point by the area's factor.
 */
public class ProtectAreaHolder {
    /**
     * One factor per list: primary 1, secondary 1.5, tertiary 2, each applied on top of the
     * outline's own push.
     */
    private static final float[] FACTORS = {1f, 1.5f, 2f};

    private final List<float[]> primaryAreas = new ArrayList<>();
    private final List<float[]> secondaryAreas = new ArrayList<>();
    private final List<float[]> tertiaryAreas = new ArrayList<>();

    /**
     * faceData is the face result [count, 216 values per face]; w and h are the render size that
     * keeps the forehead arc round. Without faces all three lists end up empty.
     */
    public void updateFromFaceData(float[] faceData, int w, int h) {
        primaryAreas.clear();
        secondaryAreas.clear();
        tertiaryAreas.clear();
        // faceData[0] is the face count. A zero or negative count, or an empty render size, leaves
        // the lists empty.
        if (faceData == null || faceData[0] <= 0 || w <= 0 || h <= 0) {
            return;
        }
        int faceCount = (int) faceData[0];
        float[] point = new float[106 * 2];
        float[] rect = new float[4];
        for (int i = 0; i < faceCount; i++) {
            // Stops at the first face that cannot be extracted, so later faces are dropped and the
            // lists hold fewer entries than the count.
            if (!PoseUtils.extractPerson(faceData, i, point, rect)) {
                break;
            }
            PoseUtils.toTextureCoords(point);
            List<PointF> outline = buildOutline(point, w, h);
            PointF center = new PointF(point[46 * 2], point[46 * 2 + 1]);
            primaryAreas.add(scaled(outline, center, FACTORS[0]));
            secondaryAreas.add(scaled(outline, center, FACTORS[1]));
            tertiaryAreas.add(scaled(outline, center, FACTORS[2]));
        }
    }

    /**
     * Jaw 0..32 pushed out by 10%, then the forehead arc back from the 32 side to the 0 side,
     * pushed out by 25% at its top and 10% at its ends.
     */
    private List<PointF> buildOutline(float[] point, int w, int h) {
        PointF center = new PointF(point[46 * 2], point[46 * 2 + 1]);
        List<PointF> outline = new ArrayList<>();
        for (int j = 0; j <= 32; j++) {
            outline.add(GeometryUtil.scalePoint(center, new PointF(point[2 * j], point[2 * j + 1]), 1.1f));
        }
        float[] contour = FaceContourUtil.getFaceContour(point, w, h);
        // m is the last contour index and z its middle, so th is 0 at the middle point and 1 at
        // both ends.
        int m = contour.length / 2 - 1;
        float z = m / 2f;
        PointF size = new PointF(w, h);
        for (int j = m; j >= 0; j--) {
            PointF pt = GeometryUtil.normalize(new PointF(contour[2 * j], contour[2 * j + 1]), size);
            float th = Math.abs(j - z) / z;
            // With 21 contour points, m = 20 and z = 10. j = 10 gives th = 0 and factor 1.25. j =
            // 15 gives th = 0.5 and factor lerp(1.25, 1.1, 0.25) = 1.2125.
            outline.add(GeometryUtil.scalePoint(center, pt, GeometryUtil.lerp(1.25f, 1.1f, th * th)));
        }
        return outline;
    }

    private float[] scaled(List<PointF> outline, PointF center, float factor) {
        float[] area = new float[outline.size() * 2];
        for (int i = 0; i < outline.size(); i++) {
            PointF p = GeometryUtil.scalePoint(center, outline.get(i), factor);
            // Clamping after scaling can flatten the larger areas along the image borders.
            area[i * 2] = GeometryUtil.clamp(p.x, 0f, 1f);
            area[i * 2 + 1] = GeometryUtil.clamp(p.y, 0f, 1f);
        }
        return area;
    }

    public List<float[]> getPrimaryAreas() {
        return primaryAreas;
    }

    public List<float[]> getSecondaryAreas() {
        return secondaryAreas;
    }

    public List<float[]> getTertiaryAreas() {
        return tertiaryAreas;
    }
}
