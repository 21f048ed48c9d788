/*
 * Holds a static dispatch method taking a FrameSink and a timestamp; its body is empty.
 */
package com.calvinia.muscle.editor.detect.render;

public final class FrameDispatch {

    public static void dispatch(final FrameSink target, final long timestamp) {

    }
}
