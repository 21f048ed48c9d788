/*
 * Adds no behaviour to MenuBean; its type alone marks the entry, so code can tell it apart with
 * instanceof.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A menu entry that is shown but never selected by a tap.
 */
public class NotClickableMenu extends MenuBean {
    public NotClickableMenu(int id, String name, int iconId, boolean pro, String innerName) {
        super(id, name, iconId, pro, innerName);
    }
}
