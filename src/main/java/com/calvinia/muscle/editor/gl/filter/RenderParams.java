package com.calvinia.muscle.editor.gl.filter;

/**
 * Per-frame render parameters.
 */
public class RenderParams {

    public static class Config {

        /** One detected body of a frame: its landmark points (x,y pairs) and score. */
        public static class Entry {
            public float[] points;
            public float score;
        }
    }
}
