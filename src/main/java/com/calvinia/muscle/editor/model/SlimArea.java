/*
 * Base of the manual slim areas, holding the fields every area shares; copyTo fills a new instance
 * of the subclass's own type, and the subclass then adds its rect.
 */
package com.calvinia.muscle.editor.model;

import com.calvinia.muscle.editor.model.image.RoundBodyInfo;
import com.calvinia.muscle.editor.view.shape.ControlPoint;

/**
 * A manual slim area: its rotation in radians, strength and the control position on screen;
 * subclasses hold the area's rect under their own name.
 */
public abstract class SlimArea<T> implements RoundBodyInfo.Copyable<T> {
    public float radian;
    public float intensity;
    public ControlPoint controlPos;

    public boolean adjusted() {
        // An area whose strength is within 1e-5 of zero counts as untouched.
        return Math.abs(intensity) >= 1e-5f;
    }

    protected <C extends SlimArea<T>> C copyTo(C copy) {
        copy.radian = radian;
        copy.intensity = intensity;
        copy.controlPos = controlPos != null ? controlPos.copy() : null;
        return copy;
    }
}
