/*
 * Evaluates a cubic segment running from the second point to the third, with end tangents set by
 * the tension-scaled differences p2−p0 and p3−p1, and finds points on it by arc length. The
 * constructor stores the points and calls precompute, which sets the position and velocity
 * coefficients and the total length. pointAtArcLength and arcLength depend on these values. Arc
 * length is the Gauss-Legendre integral of the speed, and Newton-Raphson inverts it.
 */
package com.calvinia.muscle.editor.bezier;

import android.graphics.PointF;

public class ArcLengthBezier {
    private PointF coeffA;
    private PointF coeffB;
    private PointF coeffC;
    private PointF coeffD;
    private PointF coeffE;
    private PointF coeffF;
    private PointF coeffG;
    private float totalLength;
    private PointF p0, p1, p2, p3;

    float tension;

    public ArcLengthBezier(PointF point0, PointF point1,
                           PointF point2, PointF point3,
                           float tension) {
        // Save the interpolation points:
        p0 = point0;
        p1 = point1;
        p2 = point2;
        p3 = point3;

        this.tension = tension;

        precompute();
    }

    /**
     * s is a fraction of the whole length from 0 to 1, not a distance, and each call builds a new
     * instance.
     */
    public static PointF arcLengthPoint(PointF point0, PointF point1,
            PointF point2, PointF point3, float tension,
            float s)
    {
        return (new ArcLengthBezier(point0, point1, point2, point3, tension)).
                pointAtArcLength(s);
    }

    public static PointF pointAtParam(PointF point0, PointF point1,
            PointF point2, PointF point3, float tension,
            float t)
    {
        return (new ArcLengthBezier(point0, point1, point2, point3, tension)).
                evalCubic((double) t);
    }

    // Compute the polynomial coefficients needed:
    void precompute() {
        // Each tangent is the difference between the neighbouring points times tension, so the
        // slope at p1 follows the chord from p0 to p2.
        PointF v0 = BezierMath.scale(BezierMath.subtract(p2, p0), tension);
        PointF v1 = BezierMath.scale(BezierMath.subtract(p3, p1), tension);

        // These Hermite coefficients make the cubic equal p1 at t=0 and p2 at t=1, because a+b+c+d
        // reduces to p2.
        PointF a = BezierMath.add(BezierMath.add(BezierMath.subtract(
            BezierMath.scale(p1, 2.0F), BezierMath.scale(p2, 2.0F)), v0), v1);
        PointF b = BezierMath.subtract(BezierMath.subtract(
            BezierMath.add(BezierMath.scale(p1, -3.0F), BezierMath.scale(p2, 3.0F)),
            BezierMath.scale(v0, 2.0F)), v1);

        PointF c = v0;
        PointF d = p1;

        coeffA = a;
        coeffB = b;
        coeffC = c;
        coeffD = d;

        // These are the derivative coefficients of a t³+b t²+c t+d, which evalVelocity uses.
        coeffE = BezierMath.scale(coeffA, 3.0F); // Coefficients of ds/dt
        coeffF = BezierMath.scale(coeffB, 2.0F);
        coeffG = coeffC;

        // This must come last, because arcLength reads coeffE to coeffG, which are set above.
        totalLength = arcLength(1.0F);
    }

    public PointF pointAtArcLength(float s) {
        // The fraction is also the starting guess for t, and the guess is close where speed is
        // nearly constant.
        float t = s;
        // Convert to required arc-length:
        s *= totalLength;

        // Do some Newton-Raphson to find the point at the given arc length:
        final double tolerance = 0.001;
        final int MAXITER = 30;
        int iter;
        float g;
        // Each step subtracts (length up to t minus target) divided by speed. No exit on small
        // error exists, so all 30 steps run unless speed drops to 0.001 or below.
        for (iter = 0; iter < MAXITER; ++iter) {
            float dgdt = BezierMath.length(evalVelocity((double) t));
            if (dgdt > tolerance) {
                g = arcLength(t) - s;
                t = t - g/dgdt;
            } else {
                break;
            }
        }

        return evalCubic((double) t);
    }

    /**
     * Compute the Cubic spline point for the given t:
     * @param t, a value from 0 to 1
     * @return the computed point
     */
    PointF evalCubic(double t) {
        float dblT = (float) t;
        float sqrT = dblT * dblT;
        float cubeT = dblT * sqrT;

        return (new PointF(
            (coeffD.x + dblT*coeffC.x + sqrT*coeffB.x + cubeT*coeffA.x),
            (coeffD.y + dblT*coeffC.y + sqrT*coeffB.y + cubeT*coeffA.y)
        ));
    }

    /** Find the arc length of the Bezier at an interval [0, s] */
    float arcLength(float s) {
        // The nodes map from [-1,1] onto [0,s]. For s=1 the centre node lands at t=0.5 and the
        // outer ones near 0.047 and 0.953, and the weights sum to 2 before scaling by the
        // half-width 0.5.
        double z1 = 0;
        double z2 = s;

        // Five-point Gauss-Legendre quadrature of the speed |evalVelocity| over [0, s].

        return (float) (((z2-z1)/2) * (
                BezierMath.length(evalVelocity((z2-z1)/2 * 0.000000000000 + (z1+z2)/2)) * 0.568888888889 +
                BezierMath.length(evalVelocity((z2-z1)/2 * -0.538469310105 + (z1+z2)/2)) * 0.478628670499 +
                BezierMath.length(evalVelocity((z2-z1)/2 * 0.538469310105 + (z1+z2)/2)) * 0.478628670499 +
                BezierMath.length(evalVelocity((z2-z1)/2 * -0.906179845938 + (z1+z2)/2)) * 0.236926885056 +
                BezierMath.length(evalVelocity((z2-z1)/2 * 0.906179845938 + (z1+z2)/2)) * 0.236926885056
        ));
    }

    /** equal to 3a t^2 + 2b t + c, returns coordinates */
    PointF evalVelocity(double t) {
        float dblT = (float) t;
        float sqrT = dblT * dblT;

        return new PointF(
                coeffG.x + dblT * coeffF.x + sqrT * coeffE.x,
                coeffG.y + dblT * coeffF.y + sqrT * coeffE.y
        );
    }
}
