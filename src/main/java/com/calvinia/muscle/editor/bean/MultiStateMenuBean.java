/*
 * Keeps the inherited iconId in step with a three-way state, so panels that draw iconId show the
 * icon for the current state.
 */
package com.calvinia.muscle.editor.bean;

/**
 * A menu whose icon follows one of three states: inactive, active and changed.
 */
public class MultiStateMenuBean extends MenuBean {
    private static final int STATE_INACTIVE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_CHANGED = 2;

    private int state;
    private final int[] stateIcons;

    public MultiStateMenuBean(int id, String name, String innerName, int inactiveIcon,
                              int activeIcon, int changedIcon) {
        // The inherited iconId starts as the inactive icon, matching the default state 0.
        super(id, name, inactiveIcon, innerName);
        // The array order must match the STATE_ constants, because setState uses the state as the
        // index: setChanged picks changedIcon at index 2.
        this.stateIcons = new int[]{inactiveIcon, activeIcon, changedIcon};
    }

    public void setInActive() {
        setState(STATE_INACTIVE);
    }

    public void setActive() {
        setState(STATE_ACTIVE);
    }

    public void setChanged() {
        setState(STATE_CHANGED);
    }

    private void setState(int state) {
        this.state = state;
        this.iconId = stateIcons[state];
    }
}
