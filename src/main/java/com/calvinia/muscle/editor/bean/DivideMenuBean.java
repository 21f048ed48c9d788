/*
 * Makes a divider entry with id -1 and a drawing style, which is 0 by default.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A divider between groups of a menu list, never selected. Style 0 draws a thin line, style 1 a
 * small circle.
 */
public class DivideMenuBean extends MenuBean {
    public int style;

    public DivideMenuBean() {
        this(0);
    }

    public DivideMenuBean(int style) {
        this.id = -1;
        this.style = style;
    }
}
