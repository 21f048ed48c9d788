/*
 * Chooses working resolutions from device capability, reading DeviceInfo and PerformanceLevel at
 * call time. editSize picks a maximum frame from RAM, performance tier and free memory, then fits
 * the source into it. scaledSize caps the long side at 4096 and shrinks by a factor chosen from
 * RAM and pixel count. maxTextureSize returns a texture limit per tier.
 */
package com.calvinia.muscle.editor.config;

import android.util.Size;

import com.calvinia.muscle.editor.util.DeviceInfo;

public class SizeCalculator {

    /**
     * Fits inside the bounds keeping the aspect ratio and never enlarges. For portrait or square
     * input the bounds are swapped. Example: 3000x2000 into 1920x1080 first gives 1920 by
     * round(1920/1.5) = 1280; 1280 exceeds 1080, so the width becomes round(1080*1.5) = 1620,
     * giving 1620x1080.
     */
    private static Size fitSize(int width, int height, int maxWidth, int maxHeight) {
        float ratio = width * 1f / height;
        if (!(ratio > 1)) {
            int temp = maxWidth;
            maxWidth = maxHeight;
            maxHeight = temp;
        }

        int finalWidth = width;
        int finalHeight = height;
        if (finalWidth > maxWidth) {
            finalWidth = maxWidth;
            finalHeight = Math.round(maxWidth / ratio);
        }
        finalWidth = finalHeight > maxHeight ? Math.round(maxHeight * ratio) : finalWidth;
        finalHeight = Math.min(maxHeight, finalHeight);
        return new Size(finalWidth, finalHeight);
    }

    public static Size editSize(int width, int height) {
        int ram = DeviceInfo.getTotalRamGb();
        boolean isHigh = PerformanceLevel.isHighLevel();
        boolean isLow = !isHigh && PerformanceLevel.isLowLevel();
        boolean isMedium = !isHigh && !isLow;
        long availableJavaMemory = DeviceInfo.getAvailableJavaMemoryMb();
        float availableRam = DeviceInfo.getAvailableRamGb();
        // noGood means at most 400 MB of free heap or at most 1.5 GB of free RAM. notBad is the
        // milder case with more than 140 MB and 0.8 GB left; only bad lowers the limit.
        boolean noGood = availableJavaMemory <= 400 || availableRam <= 1.5f;
        boolean notBad = noGood && (availableJavaMemory > 140 && availableRam > 0.8f);
        boolean bad = noGood && !notBad;
        boolean sm7070 = PerformanceLevel.isSm7070();
        int maxWidth = 2560;
        int maxHeight = 1440;
        int highThreshold = 8;
        if (ram >= highThreshold && isHigh) {
            maxWidth = 4096;
            maxHeight = 2460;
        }
        // Later checks override earlier ones. A high-tier 8 GB device still drops to 1920x1080
        // when memory is bad, and any device under 4 GB ends at 1280x720.
        if (isMedium || ram < 6 || bad || sm7070) {
            maxWidth = 1920;
            maxHeight = 1080;
        }
        if (ram < 4) {
            maxWidth = 1280;
            maxHeight = 720;
        }
        return fitSize(width, height, maxWidth, maxHeight);
    }

    public static Size scaledSize(int width, int height) {
        // A long side above 4096 is first capped to 4096, but the tier table still uses the
        // uncapped pixel count. Example: 6000x4000 on 8 GB gives ratio 4096/6000, threshold 2400
        // and scale 0.9, so about 3686x2457.
        int maxWidth = Math.max(width, height) > 4096 ? 4096 : -1;
        float ratio = 1f;
        if (maxWidth > 0) {
            ratio = maxWidth * 1f / Math.max(width, height);
        }
        // 按原始尺寸的像素数（以万为单位）分档
        int threshold = width * height / 10000;
        int memory = DeviceInfo.getTotalRamGb();
        float scale;
        if (memory <= 2) {
            if (threshold < 1000) {
                scale = 0.7f;
            } else if (threshold < 2000) {
                scale = 0.6f;
            } else if (threshold < 3000) {
                scale = 0.5f;
            } else {
                scale = 0.4f;
            }
        } else if (memory <= 3) {
            if (threshold < 500) {
                scale = 1f;
            } else if (threshold < 1500) {
                scale = 0.7f;
            } else if (threshold < 2500) {
                scale = 0.6f;
            } else {
                scale = 0.5f;
            }
        } else if (memory == 4) {
            if (threshold < 500) {
                scale = 1f;
            } else if (threshold < 1500) {
                scale = 0.8f;
            } else if (threshold < 2500) {
                scale = 0.7f;
            } else {
                scale = 0.6f;
            }
        } else if (memory <= 6) {
            if (threshold < 1000) {
                scale = 1f;
            } else if (threshold < 2000) {
                scale = 0.9f;
            } else if (threshold < 3000) {
                scale = 0.8f;
            } else {
                scale = 0.75f;
            }
        } else {
            if (threshold < 1500) {
                scale = 1f;
            } else if (threshold < 2500) {
                scale = 0.9f;
            } else {
                scale = 0.7f;
            }
        }

        ratio = scale * ratio;
        return new Size((int) (width * ratio), (int) (height * ratio));
    }

    public static int maxTextureSize() {
        int ram = DeviceInfo.getTotalRamGb();
        boolean isHigh = PerformanceLevel.isHighLevel();
        boolean isLow = !isHigh && PerformanceLevel.isLowLevel();
        int maxTextureSize = 1920;
        if (isHigh && ram >= 8) {
            maxTextureSize = 4096;
        } else if (isLow && ram > 4) {
            maxTextureSize = 3840;
        } else if (ram > 2) {
            maxTextureSize = 2560;
        }
        return maxTextureSize;
    }

}
