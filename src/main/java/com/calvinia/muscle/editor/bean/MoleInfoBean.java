/*
 * Pairs a face rect with a mask frame buffer; both are final, so a new holder is made per face
 * while the buffer object itself may be shared.
 */
package com.calvinia.muscle.editor.bean;

import android.graphics.RectF;

import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

/**
 * The moles found on one face: the face rect, and the mask frame buffer shared by all faces.
 */
public class MoleInfoBean {
    public final RectF rect;
    public final FrameBuffer maskBuffer;

    public MoleInfoBean(RectF rect, FrameBuffer maskBuffer) {
        this.rect = rect;
        this.maskBuffer = maskBuffer;
    }
}
