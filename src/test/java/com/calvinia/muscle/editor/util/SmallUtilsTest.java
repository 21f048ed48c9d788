package com.calvinia.muscle.editor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallUtilsTest {

    @Test
    public void hexColorDropsTheAlphaOfOpaqueColorsOnly() {
        assertEquals("#FF0000", ColorUtils.toHexColor(0xFFFF0000));
        assertEquals("#00FF00", ColorUtils.toHexColor(0x0000FF00));
        assertEquals("#7F00FF00", ColorUtils.toHexColor(0x7F00FF00));
    }

    @Test
    public void bitrateIsClampedAndTheSizeEstimateCountsVideoAndAudio() {
        assertEquals(11059200, BitrateUtils.calcBitrate(30, 1280, 720));
        assertEquals(4000000, BitrateUtils.calcBitrate(30, 320, 240));
        assertEquals(20000000, BitrateUtils.calcBitrate(60, 3840, 2160));
        // 20,000,000 video and 2^20 audio per second, for 8 s, over 8
        double mb = BitrateUtils.estimateFileSizeMb(3840, 2160, 60, 8_000_000L, 1_048_576L);
        assertEquals(20000000 / 1048576.0 + 1, mb, 1e-3);
    }

    @Test
    public void throttleRefusesAgainWithinTheGateAndCheckWithinCountsFromTheLastMiss() {
        assertTrue(ActionThrottle.tryAcquire(-1));
        assertFalse(ActionThrottle.tryAcquire(60_000));
        ActionThrottle.resetCheckTimer();
        assertFalse(ActionThrottle.checkWithin(60_000));
        assertTrue(ActionThrottle.checkWithin(60_000));
    }
}
