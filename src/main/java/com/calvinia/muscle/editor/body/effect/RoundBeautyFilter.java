/*
 * For the round set by setFaceId, reads that round's person edits and the face results
 * FaceDataManager stores under the same id. Each face gets up to three passes: an edge-aware blur
 * at its strongest softening level, a mole-masked blur at its acne intensity, and a screen blend
 * at its strongest brightening level. Each pass copies the whole current frame into a new pooled
 * frame, draws its effect only inside the face rect and releases the previous frame, so ownership
 * moves forward along the chain. GL tools are made on the first pass that has work and freed in
 * release.
 */
package com.calvinia.muscle.editor.body.effect;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.bean.MoleInfoBean;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.gl.shader.EdgeDetectFilter;
import com.calvinia.muscle.editor.gl.shader.blur.BlurFilter;
import com.calvinia.muscle.editor.model.BeautyEditInfo;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundBeautyInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.render.blend.BlendFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Face beautify of the round, inside each face rect: the softening retouches (smooth, texture,
 * even, matte, eye bags, smile lines) blur the skin but keep its edges, acne removal blurs the
 * moles found on that face, and the brightening ones (skin, highlight, teeth, lips, eyes, tuning)
 * screen the face towards white. Each pass copies the frame and redraws only the face rect.
 */
public class RoundBeautyFilter extends AbstractFilter {
    /**
     * Blend mode handed to BlendFilter for the brighten pass.
     */
    private static final int SCREEN = 2;

    private DrawFilter copyFilter;
    private BlurFilter blurFilter;
    private EdgeDetectFilter edgeFilter;
    private BlendFilter brightenFilter;
    private BufferPool pool;
    /**
     * A 1 x 1 target that level clears to a flat alpha on each call.
     */
    private FrameBuffer levelBuffer;
    /**
     * Set from the UI and read per frame; draw copies moles to a local, so one frame sees a single
     * map.
     */
    private volatile Map<Integer, MoleInfoBean> moles;
    private volatile int roundId = -1;
    private volatile int faceIndex = -1;

    public RoundBeautyFilter(FilterContext context) {
        super(context);
    }

    /** The moles found per face index, for acne removal. */
    public void setMoleInfos(Map<Integer, MoleInfoBean> moles) {
        this.moles = moles;
    }

    /** The round whose beautify is shown; -1 shows the frame untouched (while a finger is down). */
    public void setFaceId(int roundId) {
        this.roundId = roundId;
    }

    /** The face being edited, drawn last so its retouch lies on top where face rects overlap. */
    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    /**
     * All tools are created together, so copyFilter being non-null means every tool exists;
     * release relies on this.
     */
    private void ensureTools() {
        if (copyFilter == null) {
            copyFilter = new DrawFilter();
            blurFilter = new BlurFilter();
            edgeFilter = new EdgeDetectFilter();
            brightenFilter = new BlendFilter(SCREEN);
            pool = FrameBufferFactory.getPool();
            levelBuffer = new FrameBuffer();
        }
    }

    /** A 1 x 1 white texture of the given alpha, sampled everywhere as a flat mask. */
    private int level(float alpha) {
        // The same 1 x 1 texture is reused, so each call overwrites the previous mask; each pass
        // draws with it before the next call.
        levelBuffer.bind(1, 1);
        GLES20.glViewport(0, 0, 1, 1);
        GLES20.glClearColor(1, 1, 1, Math.max(0, Math.min(1, alpha)));
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        levelBuffer.unbind();
        return levelBuffer.getTextureId();
    }

    /**
     * Starts from 0, so negative intensities count as 0 and leave amount at 0, which skips the
     * pass. Example: max(-0.2f, 0f) gives 0.
     */
    private static float max(float... values) {
        float m = 0;
        for (float v : values) m = Math.max(m, v);
        return m;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // A negative id or an unknown round passes the frame through with one added reference.
        EditRound<RoundBeautyInfo> round = roundId < 0 ? null : RoundPool.getInstance().findBeautyRound(roundId);
        float[] faces = round == null ? null : FaceDataManager.getInstance().getFaceData(roundId);
        if (round == null || round.editInfo == null || faces == null) {
            src.retain();
            return src;
        }
        List<RoundBeautyInfo.PersonBeauty> persons = new ArrayList<>();
        RoundBeautyInfo.PersonBeauty selected = null;
        // Other faces keep their list order, and the face being edited is appended last.
        for (RoundBeautyInfo.PersonBeauty p : round.editInfo.personInfos) {
            if (p.targetIndex == faceIndex) selected = p;
            else persons.add(p);
        }
        if (selected != null) persons.add(selected);
        return draw(src, w, h, faces, persons);
    }

    /**
     * Draws the beautify of each face in persons, in order, over src (which the caller keeps) and
     * returns a frame holding one reference for the caller. faces holds the face count, then for
     * each face its rect (left, top, right, bottom, y up) and 212 points.
     */
    public FrameBuffer draw(FrameBuffer src, int w, int h, float[] faces, List<? extends BeautyEditInfo> persons) {
        src.retain();
        Map<Integer, MoleInfoBean> moleMap = moles;
        FrameBuffer current = src;
        for (BeautyEditInfo p : persons) {
            // Each face takes 216 floats after the count: 4 rect values and 212 points. Example:
            // targetIndex 2 starts at 433. A face whose rect lies past the array end is skipped.
            int offset = 1 + p.targetIndex * 216;
            if (p.targetIndex < 0 || offset + 4 > faces.length) continue;
            // Maps the rect from -1..1 (y up) to GL pixel coordinates, which start at the bottom
            // left as glScissor expects. Example: with w 1000 and h 800, left -0.5, bottom -0.2,
            // right 0.5 and top 0.4 give x 250, y 320, rw 500 and rh 240.
            int x = (int) ((faces[offset] + 1) / 2 * w), y = (int) ((faces[offset + 3] + 1) / 2 * h);
            int rw = (int) ((faces[offset + 2] - faces[offset]) / 2 * w), rh = (int) ((faces[offset + 1] - faces[offset + 3]) / 2 * h);
            // Empty or inverted rects skip the face.
            if (rw <= 0 || rh <= 0) continue;
            // only a photo's faces hold the even and acne retouches
            RoundBeautyInfo.PersonBeauty photo = p instanceof RoundBeautyInfo.PersonBeauty ? (RoundBeautyInfo.PersonBeauty) p : null;
            float soften = max(p.smoothIntensity, p.skinTextureIntensity, photo != null ? photo.evenIntensity : 0,
                    p.matteIntensity, p.eyebagIntensity, p.nasolabialIntensity);
            float brighten = max(p.skinIntensity, p.highlightIntensity, p.teethIntensity, p.lipsBrightenIntensity,
                    p.eyesBrightenIntensity, p.tuningIntensity);
            // Only PersonBeauty entries are looked up in the mole map; any other edit never gets
            // an acne pass.
            MoleInfoBean mole = moleMap != null && photo != null ? moleMap.get(p.targetIndex) : null;
            for (int pass = 0; pass < 3; pass++) {
                // Pass 0 softens, pass 1 removes acne only when the face has a mole mask, and pass
                // 2 brightens.
                float amount = pass == 0 ? soften : pass == 1 ? (mole != null ? photo.acneIntensity : 0) : brighten;
                if (amount <= 0) continue;
                ensureTools();
                // Edges come from the current frame, which already holds the earlier passes of
                // this face and of earlier faces; the brighten pass needs none.
                int edges = pass == 2 ? -1 : edgeFilter.detect(current.getTextureId(), w, h, 2f);
                // Softening uses the strength as a flat mask alpha, acne uses the mole mask, and
                // brightening uses full alpha and scales by strength instead.
                int mask = pass == 1 ? mole.maskBuffer.getTextureId() : level(pass == 0 ? amount : 1);
                FrameBuffer out = pool.obtain(w, h);
                pool.bind(out);
                // The whole frame is copied first, so pixels outside the scissor keep the previous
                // result.
                copyFilter.draw(current.getTextureId(), null, null);
                GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
                GLES20.glScissor(x, y, rw, rh);
                // Example: amount 1 gives a brighten value of 0.15, or a blur reach of 5; amount
                // 0.5 gives a blur reach of 3.
                if (pass == 2) {
                    brightenFilter.draw(current.getTextureId(), mask, amount * 0.15f);
                } else {
                    // the mole mask is a bitmap (top row first); the reach grows with the strength
                    blurFilter.render(current.getTextureId(), edges, mask, 1 + Math.round(amount * 4), pass == 1);
                }
                GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
                pool.unbind();
                // On the first drawn pass, current is src, and this release balances the retain at
                // the start; the caller's own reference stays.
                current.release();
                current = out;
            }
        }
        // With no pass drawn, current is still src with its extra reference, so the caller always
        // receives exactly one reference to release.
        return current;
    }

    @Override
    public void release() {
        super.release();
        // The tools exist all together or not at all, so one check covers them all.
        if (copyFilter != null) {
            copyFilter.release();
            blurFilter.release();
            edgeFilter.release();
            brightenFilter.release();
            pool.release();
            levelBuffer.release();
            copyFilter = null;
            blurFilter = null;
            edgeFilter = null;
            brightenFilter = null;
            pool = null;
            levelBuffer = null;
        }
    }
}
