/*
 * Undo step holding a panel's segments along with the selected menu and person; the constructor
 * keeps the list reference as given and copies nothing itself.
 */
package com.calvinia.muscle.editor.model;

import java.util.List;

/**
 * A step that keeps copies of a panel's segments, with the menu that was selected and the body
 * or face (person) that was being edited.
 */
public class SegmentStep<T extends BaseEditInfo> extends EditStep {
    public int menuId;
    public List<EditSegment<T>> segments;
    public int person;

    public SegmentStep(int editType, int menuId, List<EditSegment<T>> segments, int person) {
        super(editType);
        this.menuId = menuId;
        this.segments = segments;
        this.person = person;
    }
}
