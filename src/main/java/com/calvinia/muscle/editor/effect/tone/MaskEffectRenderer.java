/*
 * Keeps a copy of the latest frame as a mask texture while enabled and passes the frame through
 * unchanged. Each enabled frame releases the previous copy before drawing a new one into a pooled
 * buffer, and turning the mask off releases it at once.
 */
package com.calvinia.muscle.editor.effect.tone;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

public class MaskEffectRenderer extends AbstractFilter {
    private boolean maskEnabled;
    private FrameBuffer maskTexture;
    private DrawFilter maskDrawer;
    private BufferPool bufferPool;

    public MaskEffectRenderer(FilterContext context) {
        super(context);
        // onReset creates the drawer and looks up the shared pool, so both exist before any frame
        // arrives.
        onReset();
    }

    private void releaseMaskTexture() {
        if (maskTexture != null) {
            maskTexture.release();
            maskTexture = null;
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        maskDrawer = new DrawFilter();
        bufferPool = SharedRegistry.getBufferPool();
    }

    @Override
    public void release() {
        super.release();
        releaseMaskTexture();
        if (maskDrawer != null) {
            maskDrawer.release();
            maskDrawer = null;
        }
    }

    /**
     * A texture id of 0 or below counts as no mask.
     */
    public boolean hasMask() {
        return maskTexture != null && maskTexture.getTextureId() > 0;
    }

    /**
     * The returned buffer is released by the next enabled applyFilter or by disabling, so it is
     * only valid until then.
     */
    public FrameBuffer getMaskTexture() {
        return maskTexture;
    }

    public boolean isMaskEnabled() {
        return maskEnabled;
    }

    public void setMaskEnabled(boolean enabled) {
        maskEnabled = enabled;
        if (!enabled) {
            releaseMaskTexture();
        }
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int width, int height) {
        if (maskEnabled) {
            releaseMaskTexture();
            maskTexture = bufferPool.obtain(width, height);
            bufferPool.bind(maskTexture);
            maskDrawer.draw(src.getTextureId(), null, null);
            bufferPool.unbind();
        }
        src.retain();
        return src;
    }
}
