package com.calvinia.muscle.editor.gl.buffer;

import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * A standalone framebuffer kept by its owner (a sticker's painting layer, a cached result):
 * bind(width, height) allocates it, release frees it.
 */
public class GlFrameBuffer extends FrameBuffer {
}
