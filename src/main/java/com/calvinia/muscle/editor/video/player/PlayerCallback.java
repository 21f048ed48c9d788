package com.calvinia.muscle.editor.video.player;

/**
 * The edit screen's listener of its VideoPlayer.
 */
public interface PlayerCallback extends RenderTarget {
}
