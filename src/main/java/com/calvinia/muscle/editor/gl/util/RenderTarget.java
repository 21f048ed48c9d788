package com.calvinia.muscle.editor.gl.util;

import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * An offscreen draw target: setSize/bind allocate and bind it, unbind returns to the window,
 * getTextureId gives the result, release frees it.
 */
public class RenderTarget extends FrameBuffer {
}
