/*
 * Static helpers for bitmap textures; both forward straight to GlUtil, and loadTexture returns its
 * texture id unchanged.
 */
package com.calvinia.muscle.editor.render.gl;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.gl.GlUtil;

/**
 * Bitmap textures: upload (-1 for an unusable bitmap) and delete.
 */
public class TextureUtils {

    public static int loadTexture(Bitmap bitmap) {
        return GlUtil.createTexture(bitmap);
    }

    public static void deleteTexture(int textureId) {
        GlUtil.deleteTexture(textureId);
    }
}
