/*
 * A menu entry that switches between two names and two icons through its state field.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A menu entry with two options: state 0 shows name and iconId, state 1 secondName and secondIcon.
 */
public class AttachableMenu extends MenuBean {
    public String secondName;
    public int secondIcon;
    public int state;

    /**
     * The constructor doesn't set state, so a new entry starts in state 0, the first option.
     */
    public AttachableMenu(int id, String name, int iconId, String secondName, int secondIcon,
                          boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
        this.secondName = secondName;
        this.secondIcon = secondIcon;
    }
}
