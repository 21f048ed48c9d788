/*
 * Applies the round's free-stretch items to a frame as a mesh warp. setEnabled queues the enabled
 * flag and the lazy creation of the mesh builder, drawer and pool, while setRoundId queues only
 * the id. applyFilter copies the source into a pooled buffer and hands that texture and the
 * round's item list to StretchMeshBuilder.computeStretch. It then copies the returned texture id
 * into a second pooled buffer, which becomes the output. If the effect is disabled, the round data
 * is missing or there is no pool yet, the source comes back unchanged.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.model.image.RoundFreeStretchInfo;
import com.calvinia.muscle.editor.model.image.RoundPool;
import com.calvinia.muscle.editor.gl.GlUtil;
import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.freestretch.StretchMeshBuilder;

public class FreeStretchEffect extends AbstractFilter {

    private int roundId = -1;
    /**
     * Set only through setEnabled, in the same task that creates the filters, and applyFilter
     * checks it before using them.
     */
    private boolean enabled;

    private StretchMeshBuilder stretchFilter;
    private DrawFilter textureDrawer;
    private BufferPool texturePool;

    public FreeStretchEffect(FilterContext context) {
        super(context);
    }

    private void initTexturePool() {
        if (texturePool == null) {
            texturePool = FrameBufferFactory.getPool();
        }
    }

    private void initFilters() {
        if (stretchFilter == null) {
            stretchFilter = new StretchMeshBuilder();
        }
        if (textureDrawer == null) {
            textureDrawer = new DrawFilter();
        }
        initTexturePool();
    }

    public void setEnabled(boolean enabled) {
        runOnGl(() -> {
            this.enabled = enabled;
            initFilters();
        });
    }

    @Override
    public void release() {
        super.release();
        if (stretchFilter != null) {
            stretchFilter.release();
            stretchFilter = null;
        }
        if (textureDrawer != null) {
            textureDrawer.release();
            textureDrawer = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
    }

    public void setRoundId(int roundId) {
        runOnGl(() -> {
            this.roundId = roundId;
        });
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, final int w, final int h) {
        src.retain();

        if (!enabled) {
            return src;
        }

        RoundFreeStretchInfo freeStretchInfo = RoundPool.getInstance().getRoundFreeStretchInfo(roundId);
        if (freeStretchInfo == null) {
            return src;
        }

        // After release() the pool is null while enabled may still be true, so this check keeps
        // the draw path off.
        if (texturePool == null) {
            return src;
        }
        int srcTextureId = src.getTextureId();
        // The source is copied into its own pooled buffer first, so src can be released right away
        // to balance the retain above. computeStretch reads only backupTexture.
        FrameBuffer backupTexture = texturePool.obtain(w, h);
        texturePool.bind(backupTexture);
        textureDrawer.draw(
                srcTextureId,
                null,
                GlUtil.defaultMatrix);
        texturePool.unbind();
        src.release();

        stretchFilter.setSize(w, h);
        // textureDrawer is also the builder's listener, so one drawer serves the backup copy, the
        // stretch and the final copy.
        stretchFilter.setListener(textureDrawer);
        int result = stretchFilter.computeStretch(backupTexture.getTextureId(), freeStretchInfo.getItemInfos());

        // computeStretch returns only a texture id, not a FrameBuffer, so it is drawn into a
        // pooled buffer to have one to return. backupTexture is no longer needed after that.
        FrameBuffer frameBuffer = texturePool.obtain(w, h);
        texturePool.bind(frameBuffer);
        textureDrawer.draw(result, null, GlUtil.defaultMatrix);
        texturePool.unbind();
        backupTexture.release();
        return frameBuffer;
    }

}
