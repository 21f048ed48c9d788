/*
 * Wraps a round's edit info together with its id, and is generic over the info type so callers
 * read the info without casts.
 */
package com.calvinia.muscle.editor.model.image;

/**
 * One round of a photo edit: the edit a panel made between opening and confirming, with the id
 * it was made under.
 */
public class EditRound<T extends RoundBaseInfo> {
    public int id;
    public T editInfo;

    public EditRound(int id) {
        this.id = id;
    }

    /**
     * A copy with a deep copy of the edit info, so a step keeps what it recorded.
     */
    @SuppressWarnings("unchecked")
    public EditRound<T> instanceCopy() {
        EditRound<T> copy = new EditRound<>(id);
        // The cast is unchecked because instanceCopy is declared to return RoundBaseInfo, while
        // the subclasses override it to return their own type.
        copy.editInfo = editInfo != null ? (T) editInfo.instanceCopy() : null;
        return copy;
    }
}
