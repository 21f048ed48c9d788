/*
 * Marks itself released once; release has no other effect.
 */
package com.calvinia.muscle.editor.teardown.modules;

public class FlagReleaser {
    private volatile boolean released = false;

    public void release() {
        if (released) {
            return;
        }
        released = true;
    }
}
