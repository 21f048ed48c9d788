/*
 * Declares the nested types Config and Config.Entry, neither of which has members.
 */
package com.calvinia.muscle.editor.gl.filter;

/**
 * Per-frame render parameters.
 */
public class RenderParams {

    public static class Config {

        /** One detected body of a frame. */
        public static class Entry {
        }
    }
}
