/*
 * Groups one frame's detection output: body entries and face landmarks.
 */
package com.calvinia.muscle.editor.landmark.model;

import com.calvinia.muscle.editor.gl.filter.RenderParams.Config.Entry;

public class FrameResult {

    public Entry[] bodies;

    public LandmarkBase[] faces;

}
