/*
 * Drives four native segmentation models through SegmentHelper, each guarded by its own lock and
 * ready flag. On first use, a process call takes the model's lock, loads its two config assets and
 * calls nativeInit. It then runs the native pass into the caller's bitmap. The matching release
 * method disposes the model under the same lock and clears the flag, so the next process call
 * initialises it again. Init, processing and disposal of one model share a lock, so a release
 * cannot run in the middle of a pass on that model.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.Bitmap;

import core.media.format.PixelFormat;

import com.prilaren.jni.segment.SegmentHelper;

public class SegmentationManager {
    private static final Object skinLock = new Object();
    private static final Object acneLock = new Object();
    private static final Object extraLock = new Object();
    private static final Object humanLock = new Object();

    /**
     * volatile so that a flag cleared on one thread is seen by others; every change to a flag
     * happens while its matching lock is held.
     */
    private static volatile boolean skinReady;
    private static volatile boolean acneReady;
    private static volatile boolean extraReady;
    private static volatile boolean humanReady;

    public static void processHuman(byte[] data, int w, int h, Bitmap out, int[] rotatedGesturesColumn, boolean deviceRotated) {
        // Returns without touching the native model when the output bitmap fails
        // ImageUtils.isBitmapUsable.
        if (!ImageUtils.isBitmapUsable(out)) {
            return;
        }
        synchronized (humanLock) {
            if (!humanReady) {
                initHuman();
            }
            PixelFormat outFormat = PixelFormat.PIXEL_RGB;
            // A rotated device switches the output format from RGB to BGRA; the other overload
            // lets the caller choose the format.
            if(deviceRotated)
                outFormat = PixelFormat.PIXEL_BGRA;
            SegmentHelper.nativeProcessHuman2(data, w, h, out, out.getWidth(), out.getHeight(),
                    rotatedGesturesColumn, outFormat.getCode(), 320, -1, 7, deviceRotated);
        }
    }

    /**
     * Release all segments.
     */
    public static void releaseAll() {
        releaseSkin();
        releaseAcne();
        releaseExtra();
        releaseHuman();
    }

    public static void releaseExtra() {
        synchronized (extraLock) {
            // nativeDispose runs only when the model was initialised, so a second release in a row
            // does nothing.
            if (extraReady) {
                extraReady = false;
                SegmentHelper.nativeDispose(6);
            }
        }
    }

    public static void releaseHuman() {
        synchronized (humanLock) {
            if (humanReady) {
                humanReady = false;
                SegmentHelper.nativeDispose(2);
            }
        }
    }

    public static void releaseSkin() {
        synchronized (skinLock) {
            if (skinReady) {
                skinReady = false;
                SegmentHelper.nativeDispose(7);
            }
        }
    }

    private static void initAcne() {
        // Both configs come through AssetLoader, so AssetLoader.init must have run; a failed load
        // hands null to nativeInit.
        byte[] parentCfg = AssetLoader.instance.loadBytes("segment/e434411.dat");
        byte[] childCfg = AssetLoader.instance.loadBytes("segment/8c49d2081.dat");
        SegmentHelper.nativeInit(parentCfg, childCfg, 8, 2);
        // Set only after nativeInit returns, so an exception there leaves the flag false and the
        // next call tries again.
        acneReady = true;
    }

    private static void initHuman() {
        byte[] parentCfg = AssetLoader.instance.loadBytes("segment/cefc3c5.dat");
        byte[] childCfg = AssetLoader.instance.loadBytes("segment/95b6bb3d9.dat");
        SegmentHelper.nativeInit(parentCfg, childCfg, 2, 7);

        humanReady = true;
    }

    private static void initSkin() {
        byte[] parentCfg = AssetLoader.instance.loadBytes("skin/a7a74b3.dat");
        byte[] childCfg = AssetLoader.instance.loadBytes("skin/d2ce98316.dat");
        SegmentHelper.nativeInit(parentCfg, childCfg, 7, 1);

        skinReady = true;
    }

    public static void processHuman(byte[] data, int w, int h, Bitmap out, int[] rotatedGesturesColumn, PixelFormat outFormat, boolean deviceRotated) {
        if (!ImageUtils.isBitmapUsable(out)) {
            return;
        }
        synchronized (humanLock) {
            if (!humanReady) {
                initHuman();
            }
            SegmentHelper.nativeProcessHuman2(data, w, h, out, out.getWidth(), out.getHeight(),
                    rotatedGesturesColumn, outFormat.getCode(), 320, -1, 7, deviceRotated);
        }
    }

    public static void processSkin(byte[] data, int w, int h, Bitmap out) {
        if (!ImageUtils.isBitmapUsable(out)) {
            return;
        }
        synchronized (skinLock) {
            if (!skinReady) {
                initSkin();
            }
            SegmentHelper.nativeProcessSkin2(data, w, h, out, out.getWidth(), out.getHeight(),
                    PixelFormat.PIXEL_RGB.getCode(), 224, 1);
        }
    }

    public static void getContours(Bitmap bmp, int threshold, int border, float[] out) {
        // Takes no lock and initialises no model; the bitmap is read as RGBA.
        SegmentHelper.nativeGetContours2(bmp, threshold, border, PixelFormat.PIXEL_RGBA.getCode(), out);
    }

    //////////////////////////////acne
    public static Bitmap processAcne(Bitmap action) {
        // Allocated before the usability check, so an unusable input still returns a blank 640x640
        // ARGB_8888 bitmap rather than null.
        Bitmap bmp = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        if (!ImageUtils.isBitmapUsable(action)) {
            return bmp;
        }
        synchronized (acneLock) {
            if (!acneReady) {
                initAcne();
            }
            SegmentHelper.nativeProcessAcne(action, action.getWidth(), action.getHeight(), bmp, bmp.getWidth(), bmp.getHeight(),
                    PixelFormat.PIXEL_RGBA.getCode(), 320, -1, 2, false);
            return bmp;
        }
    }

    public static void releaseAcne() {
        synchronized (acneLock) {
            if (acneReady) {
                acneReady = false;
                SegmentHelper.nativeDispose(8);
            }
        }
    }

}
