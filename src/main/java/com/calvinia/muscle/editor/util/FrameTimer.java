/*
 * Holds process-wide frame pacing state: a lazily fixed frame interval, throttles that accept a
 * call only after enough time has passed since the last accepted one, and two independent parity
 * toggles.
 */
package com.calvinia.muscle.editor.util;

import com.calvinia.muscle.editor.config.PerformanceLevel;

/**
 * 帧时间
 */
public class FrameTimer {
    // 帧间隔时间，单位 ms
    private static long frameIntervalMillis = -1L;

    /**
     * 获取帧间隔时间
     *
     * @return 单位 ms
     */
    public static long getFrameIntervalMillis() {
        // -1 marks unset; the first call fixes the value: 1000/40 = 25 ms at high performance
        // level, otherwise integer 1000/24 = 41 ms.
        if (frameIntervalMillis == -1L) {
            frameIntervalMillis = PerformanceLevel.isHighLevel() ? 1000 / 40 : 1000 / 24;
        }
        return frameIntervalMillis;
    }

    /**
     * Reports throttled while under 41 ms have passed since the last accepted tick, otherwise
     * stamps the current time; synchronized keeps the check and the update atomic across threads.
     */
    public static synchronized boolean isTickThrottled() {
        long t = System.currentTimeMillis();
        if (t - lastTickMillis < 41L) {
            return true;
        } else {
            lastTickMillis = t;
            return false;
        }
    }

    /**
     * Shares lastTickMillis with the fixed-interval overload, so an accepted call to either
     * restarts the window for both.
     */
    public static synchronized boolean isTickThrottled(long interval) {
        long t = System.currentTimeMillis();
        if (t - lastTickMillis < interval) {
            return true;
        } else {
            lastTickMillis = t;
            return false;
        }
    }

    /**
     * Keeps its own timestamp, so draws and ticks throttle independently.
     */
    public static synchronized boolean isDrawThrottled() {
        long t = System.currentTimeMillis();
        if (t - lastDrawMillis < 41L) {
            return true;
        } else {
            lastDrawMillis = t;
            return false;
        }
    }

    private static long lastTickMillis = 0L;
    private static long lastDrawMillis = 0L;

    private static int firstToggle = 0;

    /**
     * 每调用两次返回一次 true
     */
    public static boolean toggleFirst() {
        // The counter alternates 1, 0: the first call returns false, the second true, and so on;
        // toggleSecond keeps a separate counter.
        firstToggle++;
        firstToggle %= 2;
        return firstToggle == 0;
    }

    private static int secondToggle = 0;

    /**
     * 每调用两次返回一次 true
     */
    public static boolean toggleSecond() {
        secondToggle++;
        secondToggle %= 2;
        return secondToggle == 0;
    }
}
