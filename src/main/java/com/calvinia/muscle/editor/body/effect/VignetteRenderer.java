/*
 * Holds no state or settings of its own. The constructor only passes the FilterContext to
 * AbstractFilter, and every frame and every release goes through the base class.
 */
package com.calvinia.muscle.editor.body.effect;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;

/**
 * Pipeline stage of the preview renderer. It is created and released with the other stages and
 * takes no settings, so it passes each frame through unchanged (AbstractFilter.applyFilter).
 */
public class VignetteRenderer extends AbstractFilter {

    public VignetteRenderer(FilterContext context) {
        super(context);
    }
}
