package com.calvinia.muscle.editor.util;

/**
 * 动作节流阀
 * 用于避免过度频繁地触发动作
 */
public class ActionThrottle {
    /**
     * This state is static and unsynchronized and is shared by every caller in the process.
     */
    private static long lastAcceptMillis = 0L;
    private static long lastCheckMillis = 0L;

    /**
     * 重置再次检查的计时器
     */
    public static void resetCheckTimer() {
        // With -1, the next checkWithin normally returns false and restarts the window.
        lastCheckMillis = -1L;
    }

    /**
     * 请求通过阀门
     * 指定阀门时间，请求通过将在上次通过网关后的阀门时间过后成功
     * 反之，可能无法通过
     *
     * @param gateTime 阀门时间，单位为 ms
     * @return 是否通过阀门
     */
    public static boolean tryAcquire(long gateTime) {
        long currentMillis = System.currentTimeMillis();
        // The comparison is strict, so a request exactly gateTime later is refused. Because of
        // abs, a clock moved backwards by more than gateTime also passes.
        if (Math.abs(currentMillis - lastAcceptMillis) > gateTime) {
            lastAcceptMillis = currentMillis;
            return true;
        }
        return false;
    }

    /**
     * 请求通过默认阀门
     *
     * @return 是否通过阀门
     */
    public static boolean tryAcquireDefault() {
        return tryAcquire(100L);
    }

    /**
     * 检查上次通过后是否是在重复时间前
     * 如果 {@code timeWindow} 时间过去后再次检查，可能返回 false
     *
     * @param timeWindow 时间窗口，单位为 ms
     * @return 如果是在重复时间前，则返回 true
     */
    public static boolean checkWithin(long timeWindow) {
        long currentMillis = System.currentTimeMillis();
        // A true result does not move lastCheckMillis, so the window counts from the last false
        // result.
        if (Math.abs(currentMillis - lastCheckMillis) < timeWindow) {
            return true;
        } else {
            lastCheckMillis = currentMillis;
            return false;
        }
    }

    public static boolean checkWithinDefault() {
        return checkWithin(100L);
    }
}
