/*
 * Filled by BeautyBodyEditInfo.getIntensityInfo; any field a mode does not set stays 0, and
 * slimMode is 0 or 1 there.
 */
package com.calvinia.muscle.editor.model;

/**
 * The body shape warps of one photo body: slim (with its mode), height, hip, neck, shoulders
 * and head size.
 */
public class BeautyBodyIntensityInfo {
    public int slimMode;
    public float slimIntensity;
    public float tallerIntensity;
    public float hipIntensity;
    public float swanNeckIntensity;
    public float shoulderIntensity;
    public float headSizeIntensity;
    public float headSizeOffsetIntensity;
}
