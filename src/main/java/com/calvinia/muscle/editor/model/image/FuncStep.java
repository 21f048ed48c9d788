/*
 * Records one panel-local step as an edit type, a raw round and a person index.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * A step of a photo panel's own history while it is open: a copy of its round and the body or
 * face (person) being edited.
 */
public class FuncStep {
    public int editType;
    public EditRound round;
    public int person;

    public FuncStep(int editType, EditRound round, int person) {
        this.editType = editType;
        this.round = round;
        this.person = person;
    }

    @SuppressWarnings("unchecked")
    public <T extends RoundBaseInfo> EditRound<T> castEditRound() {
        // The caller chooses T. Because of erasure, a wrong choice does not fail here; it fails as
        // a ClassCastException where editInfo is later used.
        return (EditRound<T>) round;
    }
}
