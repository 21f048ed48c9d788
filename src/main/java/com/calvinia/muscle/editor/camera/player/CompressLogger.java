package com.calvinia.muscle.editor.camera.player;

import com.calvinia.muscle.editor.camera.render.PreviewRenderer;

/**
 * The pipeline of a plain re-encode (the crop screen's compression): the decoded frame is drawn
 * unchanged at the output size.
 */
public class CompressLogger extends PreviewRenderer {
}
