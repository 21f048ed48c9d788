/*
 * A fixed array of drawable ids read by index. Its only entry is the cover drawable, so every page
 * shows that image.
 */
package com.calvinia.muscle.editor.helper;

import com.calvinia.muscle.editor.R;

/**
 * The pictures paged through on the Pro screen. The showcase artwork is not part of this
 * project's resources, so the placeholder cover stands in for it; the list must not be empty.
 */
public class ImageResources {
    public static final int[] IMAGES = {R.drawable.ph_cover};
}
