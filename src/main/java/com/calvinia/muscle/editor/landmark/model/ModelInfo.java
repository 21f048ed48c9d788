/*
 * Plain data holder for a name, a width and height, and arrays of points and normals.
 */
package com.calvinia.muscle.editor.landmark.model;

public class ModelInfo {

    public String name;

    public int width, height;

    public float[] points;

    public float[] normals;

}
