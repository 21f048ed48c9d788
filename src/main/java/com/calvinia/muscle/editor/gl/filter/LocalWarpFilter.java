/*
 * Warps a 2D texture by up to sixteen circular areas in one shader pass. Subclasses call setSize,
 * then reset and addWarp to fill the packed arrays, and onDraw uploads the arrays with the count.
 * The shader sums every area's offset per pixel and samples at the displaced point. Areas live in
 * the shader's pixel space, which subclasses reach from top-down points with height minus y.
 */
package com.calvinia.muscle.editor.gl.filter;

import android.opengl.GLES20;

/**
 * Base of the body and face warps: up to 16 round warp areas in pixels. Inside an area of radius
 * r a texel is taken from further out along the area's direction (or radially when it has none),
 * by up to strength * distance, fading to nothing at the rim: a positive strength pulls the content
 * in (slims), a negative one pushes it out (enlarges). Points are x,y pixel pairs of the image.
 */
public class LocalWarpFilter extends DrawFilter {
    protected static final int MAX_WARPS = 16;
    /**
     * For a pixel at distance dist inside radius r, w = 1 - dist/r and the offset is w² × strength
     * × d, or only the part of d along the unit direction. Example: r 100, strength 0.3, radial,
     * dist 50 gives w² 0.25 and samples 3.75 px further out, at 53.75. Overlapping areas add their
     * offsets.
     */
    private static final String WARP_FRAGMENT_SHADER = "precision highp float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec2 uSize;\n"
            + "uniform int uCount;\n"
            + "uniform vec4 uWarp[16];\n"
            + "uniform vec2 uDir[16];\n"
            + "void main() {\n"
            + "    vec2 p = vTexCoord * uSize;\n"
            + "    vec2 offset = vec2(0.0);\n"
            + "    for (int i = 0; i < 16; i++) {\n"
            + "        if (i >= uCount) break;\n"
            + "        vec2 d = p - uWarp[i].xy;\n"
            + "        float dist = length(d);\n"
            + "        if (uWarp[i].z > 0.0 && dist < uWarp[i].z) {\n"
            + "            float w = 1.0 - dist / uWarp[i].z;\n"
            + "            vec2 dir = length(uDir[i]) > 0.0 ? uDir[i] * dot(d, uDir[i]) : d;\n"
            + "            offset += dir * w * w * uWarp[i].w;\n"
            + "        }\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(uTexture, (p + offset) / uSize);\n"
            + "}\n";

    protected int width;
    protected int height;
    /**
     * Four floats per area: x, y, radius, strength. Entries at or past count are stale and are
     * ignored.
     */
    private final float[] warps = new float[MAX_WARPS * 4];
    /**
     * One unit direction per area, or 0,0 for a radial pull.
     */
    private final float[] dirs = new float[MAX_WARPS * 2];
    private int count;
    private final int sizeLoc;
    private final int countLoc;
    private final int warpLoc;
    private final int dirLoc;

    public LocalWarpFilter() {
        super(WARP_FRAGMENT_SHADER, GLES20.GL_TEXTURE_2D);
        sizeLoc = GLES20.glGetUniformLocation(program, "uSize");
        countLoc = GLES20.glGetUniformLocation(program, "uCount");
        warpLoc = GLES20.glGetUniformLocation(program, "uWarp");
        dirLoc = GLES20.glGetUniformLocation(program, "uDir");
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Drops every warp area. */
    public void reset() {
        // The arrays keep their old values; only count decides what the shader reads.
        count = 0;
    }

    public void prepare() {
        // Subclasses that override reset, such as LegsWarpFilter and ArmSlimFilter, also clear
        // their stored settings here.
        reset();
    }

    protected void addWarp(float x, float y, float radius, float strength) {
        addWarp(x, y, radius, strength, 0, 0);
    }

    /** An area whose texels move along (dirX, dirY), normalised here. */
    protected void addWarp(float x, float y, float radius, float strength, float dirX, float dirY) {
        // Areas are dropped silently when the array is full or the size or strength is zero, so
        // callers may add areas whose intensity is 0.
        if (count >= MAX_WARPS || radius <= 0 || strength == 0) {
            return;
        }
        float len = (float) Math.hypot(dirX, dirY);
        warps[count * 4] = x;
        warps[count * 4 + 1] = y;
        warps[count * 4 + 2] = radius;
        warps[count * 4 + 3] = strength;
        // The direction must be normalised because the shader applies it twice, as a projection:
        // an unnormalised (2,0) would make the shift four times larger.
        dirs[count * 2] = len > 0 ? dirX / len : 0;
        dirs[count * 2 + 1] = len > 0 ? dirY / len : 0;
        count++;
    }

    /** x of point index of the target's block of pointsPerTarget points; 0 when out of range. */
    protected static float px(float[] points, int target, int pointsPerTarget, int index) {
        // Example: target 1 with 17 points each and index 5 gives i = 44, so x is points[44] and y
        // is points[45].
        int i = (target * pointsPerTarget + index) * 2;
        return points != null && i >= 0 && i + 1 < points.length ? points[i] : 0;
    }

    protected static float py(float[] points, int target, int pointsPerTarget, int index) {
        int i = (target * pointsPerTarget + index) * 2 + 1;
        return points != null && i >= 1 && i < points.length ? points[i] : 0;
    }

    @Override
    protected void onDraw() {
        // Clamped to 1 so the shader's division by uSize never divides by zero before setSize is
        // called.
        GLES20.glUniform2f(sizeLoc, Math.max(1, width), Math.max(1, height));
        GLES20.glUniform1i(countLoc, count);
        // All sixteen slots are sent each time; the shader's break at uCount skips the stale ones.
        GLES20.glUniform4fv(warpLoc, MAX_WARPS, warps, 0);
        GLES20.glUniform2fv(dirLoc, MAX_WARPS, dirs, 0);
    }

    /** Draws the warped texture into the bound target. */
    public void draw(int textureId) {
        draw(textureId, null, null);
    }

    public void setInputTexture(int textureId) {
        draw(textureId);
    }

    public void destroy() {
        release();
    }
}
