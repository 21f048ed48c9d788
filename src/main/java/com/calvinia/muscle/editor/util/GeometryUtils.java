package com.calvinia.muscle.editor.util;

import android.graphics.PointF;
import android.graphics.RectF;

public class GeometryUtils {
    /** A point, for callers that measure from one place to several others. */
    public final float x;
    public final float y;

    public GeometryUtils(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(float x, float y) {
        return distance(this.x, this.y, x, y);
    }

    /**
     * calculate the distance between two coordinate points
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2;
        float dy = y1 - y2;
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Not strict complements: a difference of exactly 0.00001 makes both this and approxEqual
     * false.
     */
    public static boolean notApproxEqual(float a, float b) {
        return Math.abs(a - b) > 0.00001f;
    }

    public static boolean approxEqual(float a, float b) {
        return Math.abs(a - b) < 0.00001f;
    }

    /**
     * fit a rectangle into the target aspect ratio.
     * 原矩形是（0, 0, w, h)
     */
    public static RectF fitRectToAspect(float w, float h, float targetAspect, float tolerance) {
        // h must be nonzero. Aspect is w/h.
        float aspect = 1f * w / h;
        if (Math.abs(aspect - targetAspect) <= tolerance) {
            return new RectF(0f, 0f, w, h);
        } else if (aspect < targetAspect) {
            //窄 - 高，长 - 胖
            float resultH = w / targetAspect;
            // Example: w 100, h 200, target 1 gives resultH 100, inset 50, and rect
            // (0,50,100,150).
            float inset = (h - resultH) / 2f;
            return new RectF(0f, inset, w, resultH + inset);
        } else if (aspect > targetAspect) {
            //宽 - 矮，高 - 瘦
            float resultW = h * targetAspect;
            float inset = (w - resultW) / 2f;
            return new RectF(inset, 0f, resultW + inset, h);
        }
        // Reached only when every comparison fails, as with a NaN aspect.
        return new RectF(0f, 0f, w, h);
    }

    public static RectF fitRectToAspectExact(float w, float h, float targetAspect) {
        return fitRectToAspect(w, h, targetAspect, 0f);
    }

    /**
     * 计算两个子矩形的相对位置
     * 可用于两个不同的参照系之间的相对位置转换
     */
    public static RectF combineRects(RectF r1, RectF r2) {
        // Places r1, given in r2's unit frame, into r2's frame. Example: r1 (0.5,0.5,1,1) in r2
        // (10,10,110,110) gives (60,60,110,110).
        float w = r1.width() * r2.width();
        float h = r1.height() * r2.height();
        float l = r1.left * r2.width() + r2.left;
        float t = r1.top * r2.height() + r2.top;
        return new RectF(l, t, l + w, t + h);
    }

    public static boolean isEqual(float a, float b) {
        return approxEqual(a, b);
    }

    public static float distance(PointF p1, PointF p2) {
        return distance(p1.x, p1.y, p2.x, p2.y);
    }

    /**
     * Direction from p1 to p2 in degrees, as Matrix.postRotate takes it.
     */
    public static float getAngle(PointF p1, PointF p2) {
        return (float) Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
    }

    public static float angle(PointF p1, PointF p2) {
        return getAngle(p1, p2);
    }

    /**
     * Distance from the point to the nearest edge of the rect, 0 inside it.
     */
    public static float distanceToRect(PointF p, RectF rect) {
        float dx = Math.max(Math.max(rect.left - p.x, 0), p.x - rect.right);
        float dy = Math.max(Math.max(rect.top - p.y, 0), p.y - rect.bottom);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static float cross(PointF o, PointF a, PointF b) {
        return (a.x - o.x) * (b.y - o.y) - (b.x - o.x) * (a.y - o.y);
    }

    /**
     * Corners in drawing order (clockwise or counter-clockwise); points on an edge count as inside.
     */
    public static boolean isInsideQuad(PointF p, PointF p1, PointF p2, PointF p3, PointF p4) {
        return cross(p1, p2, p) * cross(p3, p4, p) >= 0 && cross(p2, p3, p) * cross(p4, p1, p) >= 0;
    }

    public static boolean isPointInQuad(PointF p, PointF p1, PointF p2, PointF p3, PointF p4) {
        return isInsideQuad(p, p1, p2, p3, p4);
    }

    /**
     * Bilinear map of a 0..1 ratio (x to the right, y downwards) onto the quad.
     */
    public static PointF ratioToQuad(PointF ratio, PointF lt, PointF rt, PointF lb, PointF rb) {
        float u = ratio.x, v = ratio.y;
        float x = lt.x * (1 - u) * (1 - v) + rt.x * u * (1 - v) + lb.x * (1 - u) * v + rb.x * u * v;
        float y = lt.y * (1 - u) * (1 - v) + rt.y * u * (1 - v) + lb.y * (1 - u) * v + rb.y * u * v;
        return new PointF(x, y);
    }

    public static PointF mapToQuad(PointF ratio, PointF lt, PointF rt, PointF lb, PointF rb) {
        return ratioToQuad(ratio, lt, rt, lb, rb);
    }

    /**
     * Inverse of ratioToQuad: the 0..1 ratio of a point inside the quad. Corners come as lt, lb,
     * rt, rb. Of the two roots the one nearer the unit square is taken.
     */
    public static PointF quadToRatio(PointF p, PointF lt, PointF lb, PointF rt, PointF rb) {
        float ex = rt.x - lt.x, ey = rt.y - lt.y;
        float fx = lb.x - lt.x, fy = lb.y - lt.y;
        float gx = lt.x - rt.x + rb.x - lb.x, gy = lt.y - rt.y + rb.y - lb.y;
        float hx = p.x - lt.x, hy = p.y - lt.y;
        double k2 = gx * fy - gy * fx;
        double k1 = (ex * fy - ey * fx) + (hx * gy - hy * gx);
        double k0 = hx * ey - hy * ex;
        double[] vs;
        if (Math.abs(k2) < 1e-9) {
            vs = new double[]{Math.abs(k1) < 1e-12 ? 0 : -k0 / k1};
        } else {
            double w = Math.sqrt(Math.max(0, k1 * k1 - 4 * k0 * k2));
            vs = new double[]{(-k1 - w) / (2 * k2), (-k1 + w) / (2 * k2)};
        }
        PointF best = null;
        double bestOut = Double.MAX_VALUE;
        for (double v : vs) {
            double dx = ex + gx * v, dy = ey + gy * v;
            double u = Math.abs(dx) >= Math.abs(dy) ? (hx - fx * v) / dx : (hy - fy * v) / dy;
            if (Double.isNaN(u) || Double.isInfinite(u)) u = 0;
            double out = Math.max(0, Math.abs(u - 0.5) - 0.5) + Math.max(0, Math.abs(v - 0.5) - 0.5);
            if (out < bestOut) {
                bestOut = out;
                best = new PointF((float) u, (float) v);
            }
        }
        return best;
    }

    public static PointF mapFromQuad(PointF p, PointF lt, PointF lb, PointF rt, PointF rb) {
        return quadToRatio(p, lt, lb, rt, rb);
    }

    /**
     * GL model matrix (column-major 4x4) that maps the full -1..1 quad onto the sticker quad.
     * verts are lt, rt, lb, rb in the view's image space, where the content of contentWidth x
     * contentHeight is centred in a view of viewWidth x viewHeight. The matrix carries the
     * perspective in w, so a non-parallel quad is drawn with a true projective map.
     */
    public static float[] calcMatrixValues(float[] verts, int viewWidth, int viewHeight,
                                           int contentWidth, int contentHeight) {
        float left = (viewWidth - contentWidth) / 2f;
        float top = (viewHeight - contentHeight) / 2f;
        float[] n = new float[8];
        for (int i = 0; i < 4; i++) {
            n[i * 2] = (verts[i * 2] - left) / contentWidth * 2f - 1f;
            n[i * 2 + 1] = 1f - (verts[i * 2 + 1] - top) / contentHeight * 2f;
        }
        // square corners (0,0) (1,0) (1,1) (0,1) = GL (-1,-1) (1,-1) (1,1) (-1,1) = lb rb rt lt
        float x0 = n[4], y0 = n[5], x1 = n[6], y1 = n[7], x2 = n[2], y2 = n[3], x3 = n[0], y3 = n[1];
        float dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
        float dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
        float a, b, c = x0, d, e, f = y0, g, h;
        float den = dx1 * dy2 - dx2 * dy1;
        if ((dx3 == 0 && dy3 == 0) || den == 0) {
            a = x1 - x0; b = x2 - x1; d = y1 - y0; e = y2 - y1; g = 0; h = 0;
        } else {
            g = (dx3 * dy2 - dx2 * dy3) / den;
            h = (dx1 * dy3 - dx3 * dy1) / den;
            a = x1 - x0 + g * x1; b = x3 - x0 + h * x3;
            d = y1 - y0 + g * y1; e = y3 - y0 + h * y3;
        }
        // u = (X + 1) / 2, v = (Y + 1) / 2 folded into the matrix
        return new float[]{
                a / 2, d / 2, 0, g / 2,
                b / 2, e / 2, 0, h / 2,
                0, 0, 1, 0,
                (a + b) / 2 + c, (d + e) / 2 + f, 0, (g + h) / 2 + 1};
    }

    public static float[] getMatrixValues(float[] verts, int viewWidth, int viewHeight,
                                          int contentWidth, int contentHeight) {
        return calcMatrixValues(verts, viewWidth, viewHeight, contentWidth, contentHeight);
    }
}
