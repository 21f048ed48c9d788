/*
 * Answers one capability question from the running SDK level alone: true on Lollipop (API 21) and
 * later, without checking the actual decoder.
 */
package com.calvinia.muscle.editor.core;

import android.os.Build;

/**
 * Device capability checks.
 */
public class DeviceCompat {

    /**
     * Whether the video decoder takes the stream's own size. Decoders before Lollipop may refuse
     * large frames, so callers fall back to configuring smaller sizes.
     */
    public static boolean isFullSizeDecodeSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
