/*
 * Plain holder of two lists of chip names; both stay null until they are set.
 */
package com.calvinia.muscle.editor.bean;

import java.util.List;

/**
 * Chip names ranked as high-end and mid-range devices.
 */
public class CPUModelConfig {
    public List<String> highList;
    public List<String> mediumList;
}
