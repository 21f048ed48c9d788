package com.calvinia.muscle.editor.render.preview.filter;

/**
 * The preview's source stage, as seen by panels that wait for the next frame.
 */
public class SourceFilter {

    /** Told the size and rotation of the next frame the source draws; empty by default. */
    public static class FrameCallback {
        protected void onFrameSized(int width, int height, int rotation) {
        }
    }
}
