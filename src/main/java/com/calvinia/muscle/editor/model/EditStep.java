/*
 * Base undo entry; subclasses add the state to restore, and StepStacker looks steps up by
 * editType.
 */
package com.calvinia.muscle.editor.model;

/**
 * One entry of the video editor's undo history. editType tells which panel recorded it.
 */
public class EditStep {
    public int editType;

    public EditStep(int editType) {
        this.editType = editType;
    }
}
