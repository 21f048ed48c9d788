/*
 * Outputs one of two preloaded bitmap textures as the frame, without drawing the incoming source.
 * setPrimaryBitmap and setSecondaryBitmap upload bitmaps through TextureUtils and delete any
 * texture they replace. setInverted chooses between the two. applyFilter draws the chosen texture
 * with the bitmap matrix into a pooled buffer, using a drawer and pool that onReset creates and
 * the constructor sets up.
 */
package com.calvinia.muscle.editor.body.effect;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;
import com.calvinia.muscle.editor.gl.util.GlUtils;
import com.calvinia.muscle.editor.render.gl.TextureUtils;
import com.calvinia.muscle.editor.render.gl.buffer.BufferPool;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;
import com.calvinia.muscle.editor.gl.filter.DrawFilter;

/**
 * Draws the secondary texture, or the primary one when inverted or when no secondary is set.
 */
public class MaskEffect extends AbstractFilter {

    private int primaryTextureId = -1;
    private int secondaryTextureId = -1;

    private boolean inverted;

    private DrawFilter textureDrawer;
    private BufferPool texturePool;

    public MaskEffect(FilterContext context) {
        super(context);
        // Calling onReset here creates the drawer and the pool, so applyFilter can run without a
        // separate setup call.
        onReset();
    }

    private void releasePrimary() {
        if (primaryTextureId != -1) {
            TextureUtils.deleteTexture(primaryTextureId);
            primaryTextureId = -1;
        }
    }

    private void releaseSecondary() {
        if (secondaryTextureId != -1) {
            TextureUtils.deleteTexture(secondaryTextureId);
            secondaryTextureId = -1;
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        textureDrawer = new DrawFilter();
        texturePool = FrameBufferFactory.getPool();
    }

    /**
     * A null bitmap only clears the secondary texture, so applyFilter falls back to the primary
     * one.
     */
    public void setSecondaryBitmap(final Bitmap secondaryBitmap) {
        releaseSecondary();
        if (secondaryBitmap != null) {
            secondaryTextureId = TextureUtils.loadTexture(secondaryBitmap);
        }
    }

    @Override
    public void release() {
        super.release();
        releasePrimary();
        releaseSecondary();
        if (textureDrawer != null) {
            textureDrawer.release();
            textureDrawer = null;
        }
        if (texturePool != null) {
            texturePool.release();
            texturePool = null;
        }
    }

    /**
     * These setters call TextureUtils directly rather than through runOnGl, so texture upload and
     * deletion happen on the caller's thread.
     */
    public void setPrimaryBitmap(final Bitmap primaryBitmap) {
        releasePrimary();
        primaryTextureId = TextureUtils.loadTexture(primaryBitmap);
    }

    public void setInverted(final boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public FrameBuffer applyFilter(FrameBuffer src, int w, int h) {
        int texture = secondaryTextureId;
        // With no secondary texture set, or with inverted true, the primary texture is drawn;
        // otherwise the secondary one is.
        if (texture == -1 || inverted) {
            texture = primaryTextureId;
        }
        FrameBuffer result = texturePool.obtain(w, h);
        texturePool.bind(result);
        textureDrawer.draw(texture, GlUtils.bitmapMatrix, null);
        texturePool.unbind();
        return result;
    }

}
