/*
 * Estimates the bitrate and output file size of an exported video.
 */
package com.calvinia.muscle.editor.util;

public class BitrateUtils {
    //estimate final output file size (MB)
    public static double estimateFileSizeMb(int outputWidth, int outputHeight, int fps, long durationUs, long audioBytesPerSecond) {
        int videoBytesPerSecond = calcBitrate(fps, outputWidth, outputHeight);
        return ((videoBytesPerSecond * 1F / 1.048576E06) + audioBytesPerSecond / 1.048576E06) * (durationUs / 1E6) / 8;
    }

    //calculate bitrate
    public static int calcBitrate(int fps, int w, int h) {
        // Clamped to 4,000,000..20,000,000, e.g. 30 fps at 1280x720 gives 30*0.4*921600 =
        // 11,059,200.
        return Math.min(20000000, Math.max(4000000, (int) (fps * 0.4F * w * h)));
    }
}
