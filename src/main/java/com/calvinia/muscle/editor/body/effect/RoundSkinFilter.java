/*
 * Finds the skin round for the target id, builds one GL texture holding the colour cut to the
 * portrait segment, and soft-light blends it over the incoming frame into a pooled frame buffer.
 * The texture and its cache key, the blend filter and the pool are all made on first use. They are
 * freed through deleteOverlay and release, on the GL thread. Every path hands back a frame that
 * the caller must release once.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextUtils;

import com.calvinia.muscle.editor.bean.Portrait;
import com.calvinia.muscle.editor.bitmap.detect.FaceDataManager;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.model.image.EditRound;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.model.image.RoundSkinInfo;
import com.calvinia.muscle.editor.render.blend.BlendFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.util.ImageUtils;

/**
 * Skin colour of the round: the chosen colour, cut to the portrait segment, is soft-light blended
 * over the frame at the round's strength. Without a segment the colour covers the whole frame.
 */
public class RoundSkinFilter extends AbstractFilter {
    /**
     * Mode value passed to BlendFilter; it is the only mode this filter uses.
     */
    private static final int SOFT_LIGHT = 4;

    private BlendFilter blendFilter;
    private BufferPool pool;
    /**
     * GL texture of the current colour layer, -1 when there is none. It is built in draw and
     * deleted only through deleteOverlay.
     */
    private int overlayTexture = -1;
    /**
     * The colorString and segmentPath pair behind overlayTexture, so a later frame with the same
     * pair reuses the texture without decoding the segment again.
     */
    private String overlayKey;
    /**
     * Volatile so that a change made from another thread is seen by the next applyFilter.
     */
    private volatile int roundId = -1;

    public RoundSkinFilter(FilterContext context) {
        super(context);
    }

    /** The round whose colour is shown; -1 shows the frame without it (while a finger is down). */
    public void setTargetId(int roundId) {
        this.roundId = roundId;
    }

    /** Drops the round and its colour layer; runs on the GL thread. */
    public void clearTarget() {
        roundId = -1;
        // With the texture gone, the next draw rebuilds it from the colour and the segment.
        deleteOverlay();
    }

    private void deleteOverlay() {
        if (overlayTexture != -1) {
            GlUtils.deleteTexture(overlayTexture);
            overlayTexture = -1;
        }
        // The key is cleared even when there was no texture, which forces the next draw to
        // rebuild.
        overlayKey = null;
    }

    /** The colour with the segment's coverage as alpha (its alpha, or its grey level when opaque). */
    private static Bitmap buildOverlay(int color, String segmentPath) {
        // With no path, or a file that does not decode, the method falls back to the plain colour
        // below.
        Bitmap mask = TextUtils.isEmpty(segmentPath) ? null : BitmapFactory.decodeFile(segmentPath);
        if (!ImageUtils.isBitmapUsable(mask)) {
            // One pixel is enough because the colour is the same everywhere.
            Bitmap plain = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            plain.eraseColor(color);
            return plain;
        }
        Bitmap overlay = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        Paint paint = new Paint();
        if (!mask.hasAlpha()) {
            // An opaque mask carries its coverage in its grey level. The matrix zeroes the colour
            // channels and sets alpha to 0.299 R + 0.587 G + 0.114 B, so white gives full alpha
            // and black gives none.
            paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.299f, 0.587f, 0.114f, 0, 0})));
        }
        canvas.drawBitmap(mask, 0, 0, paint);
        // SRC_IN keeps each pixel's alpha from the mask and replaces its colour. A mask pixel of
        // grey 128 therefore yields the chosen colour at about half coverage.
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        ImageUtils.recycleBitmap(mask);
        return overlay;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        // A negative id skips the pool lookup, so the frame passes straight through.
        EditRound<RoundSkinInfo> round = roundId < 0 ? null : RoundPool.getInstance().findSkinRound(roundId);
        RoundSkinInfo info = round != null ? round.editInfo : null;
        if (info == null) {
            // The retain gives the caller its own reference, the same contract that draw keeps.
            src.retain();
            return src;
        }
        // Without a portrait, or with a portrait that has no segment path, the colour covers the
        // whole frame.
        Portrait portrait = FaceDataManager.getInstance().getPortrait(roundId);
        return draw(src, w, h, info.colorString, info.intensity, portrait != null ? portrait.segmentPath : null);
    }

    /**
     * Blends the colour ("#rrggbb"), cut to the portrait segment at segmentPath, over src (which
     * the caller keeps) at the strength, and returns a frame holding one reference for the caller.
     */
    public FrameBuffer draw(FrameBuffer src, int w, int h, String colorString, float intensity, String segmentPath) {
        // The retain comes first so that every early return below hands the caller a reference.
        // The blending path drops it again at the end.
        src.retain();
        if (TextUtils.isEmpty(colorString) || intensity <= 0) {
            return src;
        }
        int color;
        try {
            // Color.parseColor throws IllegalArgumentException on text it cannot read, and the
            // frame then passes through unchanged.
            color = Color.parseColor(colorString);
        } catch (IllegalArgumentException e) {
            return src;
        }
        // A null segment path joins as the text null, for example #e2a987|null, so the plain layer
        // is cached like any other.
        String key = colorString + "|" + segmentPath;
        // The layer is rebuilt only when the colour or the segment changes, and a rebuild decodes
        // the segment file again.
        if (overlayTexture == -1 || !key.equals(overlayKey)) {
            deleteOverlay();
            Bitmap overlay = buildOverlay(color, segmentPath);
            overlayTexture = GlUtils.createTexture(overlay);
            overlayKey = key;
            // The bitmap is recycled right after createTexture, which is its last use.
            ImageUtils.recycleBitmap(overlay);
        }
        // The blend filter and the pool are made together on the first blend, so release checks
        // each one for null.
        if (blendFilter == null) {
            blendFilter = new BlendFilter(SOFT_LIGHT);
            pool = FrameBufferFactory.getPool();
        }
        // The pooled frame is bound as the target while the blend draws src and the layer into it
        // at the given strength.
        FrameBuffer out = pool.obtain(w, h);
        pool.bind(out);
        blendFilter.draw(src.getTextureId(), overlayTexture, intensity);
        pool.unbind();
        // This release balances the retain at the top, and the caller's own reference to src is
        // untouched.
        src.release();
        return out;
    }

    @Override
    public void release() {
        // Frees the texture, the blend filter and the pool; a later draw would build them again.
        super.release();
        deleteOverlay();
        if (blendFilter != null) {
            blendFilter.release();
            blendFilter = null;
        }
        if (pool != null) {
            pool.release();
            pool = null;
        }
    }
}
