package com.calvinia.muscle.editor.model.image;

/**
 * A record of one stroke painted on a sticker's mask; the sticker views keep a list of them and
 * clear it when the mask is reset.
 */
public class MaskDrawInfo {
}
