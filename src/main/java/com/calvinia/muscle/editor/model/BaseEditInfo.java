/*
 * Base of the per-target edits; each subclass adds its strengths and copies targetIndex in its own
 * instanceCopy.
 */
package com.calvinia.muscle.editor.model;

/**
 * The edit of one body or face (targetIndex) held by a video segment.
 */
public abstract class BaseEditInfo {
    public int targetIndex;

    /**
     * A deep copy, so a step keeps the values it recorded while the panel goes on editing.
     */
    public abstract BaseEditInfo instanceCopy();
}
