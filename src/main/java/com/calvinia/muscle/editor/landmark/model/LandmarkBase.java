/*
 * Empty base type; FrameResult stores arrays of it as faces.
 */
package com.calvinia.muscle.editor.landmark.model;

public class LandmarkBase {
}
