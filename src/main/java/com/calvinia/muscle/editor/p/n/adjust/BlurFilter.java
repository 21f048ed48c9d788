/*
 * Blurs in two passes. blur draws the input through the horizontal pass into frameBuffer1, then
 * feeds that texture through the vertical pass into frameBuffer2 and returns frameBuffer2's
 * texture. setSize must run before blur, because blur sizes both framebuffers and the viewport
 * from the stored width and height. setSize also gives both passes the same size for their size
 * uniform, and setStrength gives them one shared radius.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

import com.calvinia.muscle.editor.gl.GlImageFilter;
import com.calvinia.muscle.editor.render.gl.buffer.FrameBuffer;

import java.nio.FloatBuffer;

public class BlurFilter extends GlImageFilter {
    private HorizontalBlurProgram horizontalPass;
    private VerticalBlurProgram verticalPass;
    private FrameBuffer frameBuffer1;
    private FrameBuffer frameBuffer2;

    private int width;
    private int height;

    public BlurFilter() {
        horizontalPass = new HorizontalBlurProgram();
        // Both passes start with the same 5.5 radius until setStrength replaces it.
        horizontalPass.setRadius(5.5f);
        verticalPass = new VerticalBlurProgram();
        verticalPass.setRadius(5.5f);

        frameBuffer1 = new FrameBuffer();
        frameBuffer2 = new FrameBuffer();
    }

    protected int blur(int textureHandle, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        super.onPreDraw();

        // Uses the size stored by setSize; before that call both values are 0, which gives an
        // empty viewport.
        frameBuffer1.setSize(width, height);
        GLES20.glViewport(0, 0, width, height);
        horizontalPass.draw(textureHandle, vertexBuffer, texBuffer);
        frameBuffer1.unbind();

        frameBuffer2.setSize(width, height);
        GLES20.glViewport(0, 0, width, height);
        // Reads frameBuffer1's texture, so the horizontal pass must be drawn and unbound first.
        verticalPass.draw(frameBuffer1.getTexture(), vertexBuffer, texBuffer);
        frameBuffer2.unbind();

        return frameBuffer2.getTexture();
    }

    @Override
    public void release() {
        super.release();

        if (horizontalPass != null) {
            horizontalPass.release();
            horizontalPass = null;
        }

        if (verticalPass != null) {
            verticalPass.release();
            verticalPass = null;
        }

        if (frameBuffer1 != null) {
            frameBuffer1.release();
            frameBuffer1 = null;
        }

        if (frameBuffer2 != null) {
            frameBuffer2.release();
            frameBuffer2 = null;
        }
    }

    public void setStrength(float strength) {
        horizontalPass.setRadius(strength);
        verticalPass.setRadius(strength);
    }

    public void setSize(int width, int height){
        this.width = width;
        this.height = height;

        horizontalPass.setSize(width, height);
        verticalPass.setSize(width, height);
    }
}
