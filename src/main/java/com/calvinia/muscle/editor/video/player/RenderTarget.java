/*
 * A listener for VideoPlayer events with every method defaulted, so a listener overrides only the
 * events it needs. PlayerCallback extends it without adding anything.
 */
package com.calvinia.muscle.editor.video.player;

/**
 * Receives a VideoPlayer's events; every method does nothing unless overridden. Times are in
 * microseconds. Called on the player's GL thread.
 */
public interface RenderTarget {

    /** The decoder opened the source (or failed to). */
    default void onDecoderReady(boolean success) {
    }

    /** The source was loaded into the pipeline (or failed to). */
    default void onPrepared(boolean loaded) {
    }

    /** The first frame is on screen. */
    default void onReady() {
    }

    default void onError() {
    }

    /**
     * Passed on from the decoder's own idle event.
     */
    default void onIdle() {
    }

    /** The player's GL context is gone. */
    default void onContextShutdown() {
    }

    /** While playing: the position, the whole duration and the play range. */
    default void onProgress(long positionUs, long durationUs, long startUs, long endUs) {
    }

    /** A frame was drawn: its time, the range start, the position, the range end, the duration. */
    default void onFrameUpdate(long frameUs, long startUs, long positionUs, long endUs, long durationUs) {
    }

    /**
     * Sent whenever playback pauses, including just before onCompleted at the end of the range.
     */
    default void onPlayPaused() {
    }

    /**
     * Sent after play has started the decoder.
     */
    default void onPlayResumed() {
    }

    /** Playback stopped before the end. */
    default void onPlaybackStopped() {
    }

    /** Playback reached the end of the range. */
    default void onCompleted() {
    }
}
