/*
 * Static 2D helpers on points: polar angle, cross product, distance, a segment intersection test,
 * a point-in-quadrilateral test and a line intersection. segmentsIntersect and isInsideQuad both
 * work from the sign of crossProduct.
 */
package com.calvinia.muscle.editor.view.shape;

import android.graphics.PointF;

public class GeometryUtil {

    public static float angleOf(float x, float y) {
        // Returns the angle in [0, 2π) by picking an atan offset for each quadrant; e.g. (-1,-1)
        // gives π/4 + π = 5π/4, and x = 0 with y >= 0, including the origin, gives π/2.
        return x < 0
                ? (float) (Math.atan(y / x) + Math.PI)
                : (x > 0 && y < 0 ? (float) (Math.atan(y / x) + 2 * Math.PI) :
                (x > 0 && y >= 0 ? (float) Math.atan(y / x) : (x == 0 && y < 0 ?
                        (float) (3 * Math.PI / 2) : (float) (Math.PI / 2))));
    }

    public static boolean segmentsIntersect(PointF a, PointF b, PointF c, PointF d) {
        // A product <= 0 means the two endpoints of one segment lie on opposite sides of, or on,
        // the other segment's line; the test has to pass both ways.
        return crossProduct(a, b, c) * crossProduct(a, b, d) <= 0 &&
               crossProduct(c, d, a) * crossProduct(c, d, b) <= 0;
    }

    public static float crossProduct(PointF p0, PointF p1, PointF p2) {
        // The z part of (p1-p0)×(p2-p0); e.g. (0,0),(1,0),(0,1) gives 1, and the sign tells which
        // side of p0→p1 the point p2 is on.
        return (p1.x - p0.x) * (p2.y - p0.y) - (p2.x - p0.x) * (p1.y - p0.y);
    }

    public static float distance(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 判断点是否在四边形内，可用于判断点击了哪个框。
     * 按逆时针顺序（或顺时针）四个坐标点p1,p2,p3,p4；
     * 向量p1p2对应向量p3p4，向量p2p3对应向量p4p1；
     * 如果叉积的正负值相同，则点在四边形内。
     */
    public static boolean isInsideQuad(PointF p1, PointF p2, PointF p3, PointF p4, PointF point) {
        // A point on an edge makes a product zero, so it counts as inside.
        return crossProduct(p1, p2, point) * crossProduct(p3, p4, point) >= 0 &&
               crossProduct(p2, p3, point) * crossProduct(p4, p1, point) >= 0;
    }

    /**
     * 计算直线p1p2与直线p3p4的交点，平行或参数为空时返回null
     */
    public static PointF lineIntersection(PointF p1, PointF p2, PointF p3, PointF p4) {
        if (p1 == null || p2 == null || p3 == null || p4 == null) {
            return null;
        }
        // Each line is written as a·x + b·y = c, with a = dy and b = -dx; these values are the c
        // terms, and the result comes from Cramer's rule.
        float p1p2 = (p1.x - p2.x) * p1.y + (p2.y - p1.y) * p1.x;
        float p3p4 = (p3.x - p4.x) * p3.y + (p4.y - p3.y) * p3.x;

        float x = (p2.x - p1.x) * (p4.y - p3.y) - (p4.x - p3.x) * (p2.y - p1.y);
        float px = p3p4 * (p2.x - p1.x) - p1p2 * (p4.x - p3.x);
        float py = p1p2 * (p3.y - p4.y) - p3p4 * (p1.y - p2.y);

        // The determinant is zero for parallel lines and for a zero-length p1p2 or p3p4. E.g.
        // (0,0)-(2,2) and (0,2)-(2,0) give det -8, px -8 and py -8, so the result is (1,1).
        if (x == 0) {
            return null;
        }
        return new PointF(px / x, py / x);
    }

}
