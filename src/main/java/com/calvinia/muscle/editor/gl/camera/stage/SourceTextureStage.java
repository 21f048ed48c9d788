/*
 * Declares only a constructor that passes the context to AbstractFilter, so how it handles a frame
 * comes entirely from the base class.
 */
package com.calvinia.muscle.editor.gl.camera.stage;

import com.calvinia.muscle.editor.filter.AbstractFilter;
import com.calvinia.muscle.editor.filter.FilterContext;

/**
 * The unedited source frame of a video pipeline: passes its input on.
 */
public class SourceTextureStage extends AbstractFilter {

    public SourceTextureStage(FilterContext context) {
        super(context);
    }
}
