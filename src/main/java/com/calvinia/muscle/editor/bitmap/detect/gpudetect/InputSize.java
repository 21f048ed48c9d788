/*
 * Static, non-final dimensions shared by every caller that builds pose input.
 */
package com.calvinia.muscle.editor.bitmap.detect.gpudetect;

/**
 * Input size of the GPU pose model, in pixels.
 */
public class InputSize {
    public static int width = 256;
    public static int height = 256;
}
