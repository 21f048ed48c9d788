package com.calvinia.muscle.editor.camera.player;

import com.calvinia.muscle.editor.video.player.RenderTarget;

/**
 * A player listener that ignores every event; subclasses override the ones they need.
 */
public class SimpleVideoPlayerListener implements RenderTarget {
}
