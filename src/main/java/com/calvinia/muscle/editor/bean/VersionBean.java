/*
 * Plain holder for the remote version numbers; every field is 0 or false until set.
 */
package com.calvinia.muscle.editor.bean;

/**
 * Versions of the downloadable configs, and the rate-us switch. Read from JSON.
 */
public class VersionBean {
    public int bannerVersion;
    public int absConfigVersion;
    public int tattooConfigVersion;
    public int pectoralsConfigVersion;
    public int beardConfigVersion;
    public boolean showRateUs;
}
