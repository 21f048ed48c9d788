/*
 * Runs the free-stretch effect on one frame and letterboxes the result into a target buffer. apply
 * first rebuilds the shared StretchParams from the edit info and the pose data. Those params hold
 * the stretch band, plus protection centers and outlines from manual circles and, when
 * auto-protect is on, from detected faces. It then hands them to a StretchSolver to get a
 * stretched texture of a new size. Finally it draws that texture centered into a w×h buffer taken
 * from the BufferPool. setSize and setFrameBufferFactory must be called before apply.
 */
package com.calvinia.muscle.editor.freestretch;

import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.calvinia.muscle.editor.model.FreeStretchEditInfo;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.bezier.FaceContourUtil;
import com.calvinia.muscle.editor.bezier.GeometryUtil;
import com.calvinia.muscle.editor.gl.GlImageFilter;
import com.calvinia.muscle.editor.util.PoseUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Size;

public class FreeStretchFilter extends GlImageFilter {

    /**
     * Set only by setSize. Used only to make manual protection circles round in pixels; it is
     * separate from the w and h passed to apply.
     */
    private Size size = new Size();

    private StretchSolver solver = new StretchSolver();
    /**
     * One instance is reused on every apply call, and fillParams overwrites all of its fields each
     * time.
     */
    private StretchParams params = new StretchParams();

    private BufferPool frameBufferFactory;

    /**
     * The vertex stage transforms positions by vertexMatrix and texture coordinates by
     * textureMatrix; the fragment stage comes from a bundled asset and is read through the
     * left/right/top/bottom uniforms that drawStretch sets.
     */
    public FreeStretchFilter() {
        super("precision highp float;\nattribute vec4 position;\nattribute vec2 aTextureCoord;\nvarying vec2 textureCoordinate;\nuniform mat4 vertexMatrix;\nuniform mat4 textureMatrix;\nvoid main()\n{\n    gl_Position = vertexMatrix * position;\n    textureCoordinate = (textureMatrix * vec4(aTextureCoord, 0.0, 1.0)).xy;}",
                GlImageFilter.readTmpAsset("7ee08e5f757f599657317db3128e5ba3"), true);
    }

    public void setSize(int w, int h) {
        this.size.width = w;
        this.size.height = h;
    }

    public void setListener(DrawFilter listener) {
        if (solver != null) {
            solver.setListener(listener);
        }
    }

    public void setFrameBufferFactory(BufferPool frameBufferFactory) {
        this.frameBufferFactory = frameBufferFactory;
    }

    /**
     * Parameters, strength and size are set on the solver before process. getOutputSize is read
     * only after process, since the stretched size depends on all three. The returned buffer is
     * always w×h, whatever size the solver produced.
     */
    public FrameBuffer apply(FrameBuffer frameBuffer, final int w, final int h, FreeStretchEditInfo editInfo, float[] pose) {
        fillParams(params, editInfo, pose, w, h);

        solver.setParams(params);
        solver.setStrength(editInfo.scale);
        solver.setSize(new Size(w,h));
        int texture = solver.process(frameBuffer.getTexture());

        final Size size = solver.getOutputSize();
        // The destination buffer must be bound before drawing and ended afterwards so the draw
        // lands in it and not in the caller's target.
        FrameBuffer dest = frameBufferFactory.obtain(w, h);
        frameBufferFactory.bind(dest);
        drawStretch(texture, w, h, (int) (size.width), (int) (size.height)) ;
        frameBufferFactory.end();
        return dest;
    }

    /**
     * Manual centers and circles come first and auto ones follow, so index k in p.centers matches
     * index k in p.circles for both groups.
     */
    private void fillParams(StretchParams p, FreeStretchEditInfo editInfo, float[] pose, int w, int h) {
        p.isVertical = editInfo.isVertical;
        p.top = editInfo.top;
        p.bottom = editInfo.bottom;
        p.left = editInfo.left;
        p.right = editInfo.right;
        List<PointF> autoCenters = new ArrayList<>();
        List<List<PointF>> autoCircles = new ArrayList<>();
        // pose[0] holds the face count; with no pose or zero faces, only manual protection is
        // produced.
        if (pose != null && pose[0] > 0) {

            // 保护区域索引
            List<Integer> protectedIndexes = findProtectedIndices(editInfo, pose);

            int faceCount = (int) pose[0];
            // These buffers are reused for every face and overwritten by extractPerson.
            float[] point = new float[106 * 2];
            float[] rect = new float[4];
            for (int i = 0; i < faceCount; i++) {
                // 判断idx是否包含在保护索引中
                if (protectedIndexes.contains(i)) {
                    // A face whose data cannot be extracted ends the whole loop, so faces after it
                    // also get no auto protection.
                    if (!PoseUtils.extractPerson(pose, i,
                            point, rect)) {
                        break;
                    }
                    PoseUtils.toTextureCoords(point);
                    // 将划出的头点列表
                    PointF headCenter = new PointF(point[46 * 2], point[46 * 2 + 1]);
                    List<PointF> circle = new ArrayList<>();
                    PointF textureSize = new PointF(w, h);
                    // Points 0 to 32 (33 points) are pushed 10% further from the head center,
                    // after being converted to texture coordinates above.
                    for (int j = 0; j <= 32; j++) {
                        circle.add(GeometryUtil.scalePoint(headCenter, new PointF(point[2 * j], point[2 * j + 1]),
                                1.1F));
                    }

                    // The contour is in pixels, so each point is normalized by (w, h) before
                    // scaling. Walking it backwards appends it after the first 33 points to
                    // continue one outline.
                    float[] faceContour = FaceContourUtil.getFaceContour(point, w, h);
                    int m = (faceContour.length / 2) - 1;
                    float z = m / 2f;
                    for (int j = m; j >= 0; j--) {
                        float fx = faceContour[2 * j];
                        float fy = faceContour[2 * j + 1];
                        PointF pt = GeometryUtil.normalize(new PointF(fx, fy), textureSize);
                        // th is 1 at both ends of the contour and 0 at its middle; with m = 20 (z
                        // = 10), j = 15 gives th = 0.5 and th² = 0.25, so the scale factor blends
                        // smoothly between 1.1 and 1.25 along the outline.
                        float th = Math.abs(j - z) / z;
                        float sca = GeometryUtil.lerp(1.25F, 1.1F, th * th);
                        circle.add(GeometryUtil.scalePoint(headCenter, pt, sca));
                    }
                    autoCenters.add(headCenter);
                    autoCircles.add(circle);
                }
            }
        }
        // 手动保护区域
        p.centers = new ArrayList<>();
        editInfo.getManualCenters(p.centers);

        // A copy is taken so the auto centers are appended after the manual ones without touching
        // the list filled by getManualCenters.
        List<PointF> tempCenters = new ArrayList<>(p.centers);

        // 判断是否自动保护开启
        if (editInfo.autoProtectOpen) {
            tempCenters.addAll(autoCenters);
        }
        p.centers = tempCenters;

        // circleCount counts centers, which include auto centers only when autoProtectOpen is set,
        // the same condition that adds auto circles below.
        p.circleCount = p.centers.size();

        List<List<PointF>> circles = new ArrayList<>(buildManualCircles(editInfo));

        if (editInfo.autoProtectOpen) {
            circles.addAll(autoCircles);
        }
        p.circles = circles;
    }

    /**
     * The band is full width from top to bottom when vertical, or full height from left to right
     * otherwise. A body index is returned only when its whole rect lies inside the band (edges
     * included). The same index is later used as the face index in fillParams.
     */
    private List<Integer> findProtectedIndices(FreeStretchEditInfo info, float[] pose) {
        // 保护区域
        RectF rectF = info.isVertical ? new RectF(0, info.top, 1, info.bottom) : new RectF(info.left, 0, info.right, 1);
        // 所有身体数据
        RectF[] rects = PoseUtils.getBodyRectsDefault(pose);

        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < rects.length; i++) {
            if (containsRect(rectF, rects[i])) {
                indices.add(i);
            }
        }
        return indices;
    }

    private boolean containsRect(RectF rectContainer, RectF rect) {
        return rectContainer.left <= rect.left &&
                rectContainer.right >= rect.right &&
                rectContainer.top <= rect.top &&
                rectContainer.bottom >= rect.bottom;
    }

    /**
     * Builds an 80-point outline for each manual center, with radii paired by index; with no radii
     * it returns an empty list even if centers exist.
     */
    private List<List<PointF>> buildManualCircles(FreeStretchEditInfo info) {
        List<List<PointF>> circles = new ArrayList<>();
        List<PointF> centers = new ArrayList<>();
        List<Float> radius = new ArrayList<>();
        info.getManualCenters(centers);
        info.getManualRadii(radius);
        if (radius.size() > 0) {
            for (int j = 0; j < centers.size(); j++) {
                PointF center = centers.get(j);
                float r = radius.get(j);
                List<PointF> circle = new ArrayList<>();
                // 圆周取 80 个点
                float div = (float) (2 * Math.PI / 80);
                for (int i = 0; i < 80; i++) {
                    float px = (float) (center.x + r * Math.cos(i * div));
                    // The y offset is scaled by width/height so the circle is round in pixels. For
                    // 1000×500 and r = 0.1, x spans ±0.1 (100 px) and y spans ±0.2 (also 100 px).
                    float py = (float) (center.y + r * Math.sin(i * div) *
                            size.width / size.height);
                    circle.add(new PointF(px, py));
                }
                circles.add(circle);
            }
        }
        return circles;
    }

    /**
     * Largest size with src's aspect ratio that fits in rect. For a 1200×800 source in 1000×1000,
     * the ratio 1.5 exceeds 1, so the result is 1000×666.7.
     */
    private Size fitSizeInRect(Size src, RectF rect) {
        float ratio = (float) (src.width / src.height);
        if (ratio > rect.width() / rect.height()) {
            return new Size(rect.width(), rect.width() / ratio);
        } else {
            return new Size(rect.height() * ratio, rect.height());
        }
    }

    private void drawStretch(int inputTexture,
                             int w, int h, int stretchedWidth, int stretchedHeight) {
        Size src = new Size(stretchedWidth, stretchedHeight);
        Size dst = new Size(w, h);
        Size fitSize = fitSizeInRect(src, new RectF(0, 0, ((float) dst.width), ((float) dst.height)));
        // Edges of the fitted image in 0..1 of the destination, centered on both axes. With the
        // 1000×666.7 fit above: left 0, right 1, top ≈ 0.167, bottom ≈ 0.833.
        double left = (1 - fitSize.width / dst.width) / 2d;
        double right = left + fitSize.width / dst.width;
        double top = (1 - fitSize.height / dst.height) / 2d;
        double bottom = top + fitSize.height / dst.height;
        GLES20.glUseProgram(this.programId);
        this.setUniform("left", "1f", (float) left);
        this.setUniform("right", "1f", (float) right);
        this.setUniform("top", "1f", (float) top);
        this.setUniform("bottom", "1f", (float) bottom);
        this.setTexture("inputImageTexture", inputTexture, 0);
        this.draw();
    }
}
