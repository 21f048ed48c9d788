/*
 * Schedules GL-thread tasks and reports the output size for a filter pipeline.
 */
package com.calvinia.muscle.editor.filter;

import android.util.Size;

public interface FilterHost {

    void runOnGl(Runnable runnable);

    void runOnGlFirst(Runnable runnable);

    void runOnGlLast(Runnable runnable);

    Size getOutputSize();
}
