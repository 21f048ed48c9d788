/*
 * Immutable record of a sticker loaded for rendering: all four values are fixed at construction
 * and exposed only through getters. Nothing here creates or frees the texture or the frame buffer;
 * that stays with the code that built them.
 */
package com.calvinia.muscle.editor.bean;

import com.calvinia.muscle.editor.gl.buffer.GlFrameBuffer;

/**
 * A sticker loaded on the GL thread: its size, its texture (-1 when none) and the frame buffer
 * that holds its painted layer.
 */
public class StickerInfoBean {
    private final int width;
    private final int height;
    private final int textureId;
    private final GlFrameBuffer glFrameBuffer;

    public StickerInfoBean(int width, int height, int textureId, GlFrameBuffer glFrameBuffer) {
        this.width = width;
        this.height = height;
        this.textureId = textureId;
        this.glFrameBuffer = glFrameBuffer;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getTextureId() {
        return textureId;
    }

    public GlFrameBuffer getGlFrameBuffer() {
        return glFrameBuffer;
    }
}
