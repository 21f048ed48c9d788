/*
 * Plain holder for a width and height, a scale and a float array.
 */
package com.calvinia.muscle.editor.bezier;

public class SampleData {
    public int width;
    public int height;
    public float scale;
    public float[] data;
}
