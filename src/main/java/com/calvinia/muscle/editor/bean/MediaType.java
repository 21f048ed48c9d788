/*
 * Lets a banner or feature state which album media it accepts.
 */
package com.calvinia.muscle.editor.bean;

/**
 * Which media a banner or feature opens: photos, videos, or both.
 */
public enum MediaType {
    IMAGE, VIDEO, ALL
}
