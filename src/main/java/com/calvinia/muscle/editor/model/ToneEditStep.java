/*
 * Pairs an edit type, passed on to EditStep, with a tone edit; the constructor stores the given
 * object as it is, without copying it.
 */
package com.calvinia.muscle.editor.model;

/**
 * A step of the tone panel, holding a copy of the tone edit.
 */
public class ToneEditStep extends EditStep {
    public ToneEditInfo toneEditInfo;

    public ToneEditStep(int editType, ToneEditInfo toneEditInfo) {
        super(editType);
        this.toneEditInfo = toneEditInfo;
    }
}
