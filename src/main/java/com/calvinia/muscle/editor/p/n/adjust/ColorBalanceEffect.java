/*
 * Feeds a colour balance shader one channel index and one balance value for each draw. setBalance
 * stores both, bindLocations looks up their uniforms in the program, and bindUniforms sends them,
 * so setBalance has to be called before each draw that should use another channel.
 */
package com.calvinia.muscle.editor.p.n.adjust;

import android.opengl.GLES20;

/**
 * Colour balance with two channels (0 and 1). Each pass applies only the channel set last, so
 * two channels are two draws.
 */
public class ColorBalanceEffect extends ShaderFilter {

    private int channel = 0;
    private float balance = 0.0f;
    private int channelHandle;
    private int balanceHandle;

    public ColorBalanceEffect() {
        super("tone_color_balance");
    }

    /**
     * Input 0..1 maps to -1..1 for the given channel, so 0.5 leaves the colours as they are.
     */
    public void setBalance(int channel, float value) {
        this.channel = channel;
        // Only one channel and value pair is kept, so a later call replaces the earlier channel's
        // setting.
        this.balance = interpolate(value, -1.0f, 1.0f);
    }

    @Override
    protected void bindLocations() {
        super.bindLocations();
        channelHandle = GLES20.glGetUniformLocation(this.program, "channel");
        balanceHandle = GLES20.glGetUniformLocation(this.program, "balance");
    }

    @Override
    protected void bindUniforms() {
        // The channel is an int uniform, so it goes through glUniform1i directly instead of
        // setUniform.
        GLES20.glUniform1i(channelHandle, channel);
        setUniform(balanceHandle, balance);
    }
}
