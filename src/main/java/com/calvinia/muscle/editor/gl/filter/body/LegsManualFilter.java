package com.calvinia.muscle.editor.gl.filter.body;

/**
 * Slims legs inside the lasso rect the user drew, as ManualSlimFilter does for any area.
 */
public class LegsManualFilter extends ManualSlimFilter {
}
