/*
 * Looks up the stereo round and the face data for the target id. For each listed face it runs one
 * LUT pass per part whose strength is above zero, up to six passes. Each pass first draws the
 * part's mask into the face rect, then applies the stereo LUT from the current frame into a new
 * pooled frame and releases the frame it read. The renderers and the pool are created on the first
 * pass and freed in release.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.render.FrameRenderer;
import com.calvinia.muscle.editor.model.StereoEditInfo;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundStereoInfo;
import com.calvinia.muscle.editor.p.n.stereo.StereoLutRenderer;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.List;

/**
 * Face touch-up of the round: for each face and each part with a strength, the part's mask is
 * laid over the face rect and the stereo LUT pass lights the frame through it.
 */
public class RoundStereoFilter extends AbstractFilter {
    private StereoLutRenderer stereoRenderer;
    private FrameRenderer maskRenderer;
    private BufferPool pool;
    /**
     * Volatile so that a change made from another thread reaches the next applyFilter.
     */
    private volatile int roundId = -1;

    public RoundStereoFilter(FilterContext context) {
        super(context);
    }

    /** The round whose touch-up is shown; -1 shows the frame untouched (while a finger is down). */
    public void setActiveFace(int roundId) {
        this.roundId = roundId;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        EditRound<RoundStereoInfo> round = roundId < 0 ? null : RoundPool.getInstance().findStereoRound(roundId);
        // Face data is fetched only for a known round; missing data leaves the frame untouched.
        float[] faces = round == null ? null : FaceDataManager.getInstance().getFaceData(roundId);
        if (round == null || round.editInfo == null || faces == null) {
            src.retain();
            return src;
        }
        return draw(src, w, h, faces, round.editInfo.getPersonInfos());
    }

    /**
     * Draws the touch-up of each face in persons over src (which the caller keeps) and returns a
     * frame holding one reference for the caller. faces holds the face count, then for each face
     * its rect (left, top, right, bottom, y up) and 212 points.
     */
    public FrameBuffer draw(FrameBuffer src, int w, int h, float[] faces, List<? extends StereoEditInfo> persons) {
        // The first pass releases this extra reference, so src stays with the caller. When no pass
        // runs, this reference is the one returned.
        src.retain();
        FrameBuffer current = src;
        for (StereoEditInfo person : persons) {
            // Each face takes 216 floats after the leading count, so face 0 starts at 1 and face 1
            // at 217.
            int offset = 1 + person.targetIndex * 216;
            // Skips a face whose index is negative or whose rect lies past the data. For example,
            // index 1 with 217 floats gives offset 217, and 221 is greater than 217.
            if (person.targetIndex < 0 || offset + 4 > faces.length) continue;
            float l = faces[offset], t = faces[offset + 1], r = faces[offset + 2], b = faces[offset + 3];
            // mask groups of StereoLutRenderer: brow, cheek, forehead, jaw, mouth, nose
            float[] levels = {person.browIntensity, person.cheekIntensity, person.foreheadIntensity,
                    person.jawIntensity, person.mouthIntensity, person.noseIntensity};
            // The group index selects the mask that loadMask loads, so levels must keep the order
            // of the groups.
            for (int group = 0; group < levels.length; group++) {
                // A part at zero or below gets no pass and no new frame.
                if (levels[group] <= 0) continue;
                // Made on the first pass only, so a frame with no strengths creates no GL objects.
                if (stereoRenderer == null) {
                    stereoRenderer = new StereoLutRenderer();
                    maskRenderer = new FrameRenderer();
                    pool = FrameBufferFactory.getPool();
                }
                // mask bitmaps are stored top row first, so their first row goes to the face top
                maskRenderer.setVertexCoords(new float[]{l, t, r, t, l, b, r, b});
                // The mask is loaded and drawn into the face rect first, and only then does the
                // LUT pass run into a fresh frame.
                stereoRenderer.loadMask(group);
                stereoRenderer.render(maskRenderer, w, h);
                FrameBuffer out = pool.obtain(w, h);
                pool.bind(out);
                stereoRenderer.applyStereo(current.getTextureId(), levels[group]);
                pool.unbind();
                // Releases the frame just read: src's extra reference on the first pass, and a
                // pooled frame after that.
                current.release();
                current = out;
            }
        }
        // Holds exactly one reference for the caller, however many passes ran.
        return current;
    }

    @Override
    public void release() {
        super.release();
        if (stereoRenderer != null) {
            stereoRenderer.release();
            stereoRenderer = null;
        }
        if (maskRenderer != null) {
            maskRenderer.release();
            maskRenderer = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }
}
