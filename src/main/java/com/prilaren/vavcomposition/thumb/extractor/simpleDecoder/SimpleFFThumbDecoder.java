/*
 * Wraps a native video decoder, addressed by a long handle, to grab thumbnail frames as bitmaps.
 * init creates the native object from the path and configures it. seekTo and the key-frame queries
 * then position it, and getCurFrame has ThumbFrameCapturer allocate a bitmap from the decode
 * width, height and color config and fill it through decodeCurFrame. A handle of 0 means
 * uninitialized; release frees the native object and resets the handle, and finalize calls
 * release. The accessors pass the handle straight through, so calling them before init or after
 * release hands 0 to native code.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;
import android.util.Log;

import lib.core.media.data.info.MediaSource;
import app.media.MediaType2;

/**
 * 获取Bitmap的位图数据
 */
public class SimpleFFThumbDecoder implements ThumbDecoder {

    private final String path;
    private final MediaSource source;
    /**
     * Every failure path in init, and release, sets this back to 0, so isInitialized reflects
     * whether a native object is live.
     */
    private long handle = 0;

    public SimpleFFThumbDecoder(String path) {
        this.path = path;
        this.source = new MediaSource(MediaType2.VIDEO, path, null, 0);
    }

    public boolean init(int reqReadSize, Bitmap.Config config) {
        if (isInitialized()) {
            // init requires a fresh or released decoder; a second call throws instead of
            // overwriting a live handle.
            throw new IllegalStateException("has initialized.");
        }
        handle = nativeCreate(path);

        if (handle == 0) {
            return false;
        }

        // The color check calls into native code with the handle, so it can only run after
        // nativeCreate; on a rejected size or config the native object is destroyed and the handle
        // cleared.
        if (reqReadSize <= 0 || !isColorConfigSupported(config)) {
            nativeDestroy(handle);
            handle = 0;
            return false;
        }

        boolean ret = nativeInit(handle, reqReadSize, config);
        if (!ret) {
            // A failed native init also destroys the object, so a false return always leaves the
            // decoder uninitialized.
            nativeDestroy(handle);
            handle = 0;
        }
        return ret;
    }

    public int getWidth() {
        return nativeGetDecodeWidth(handle);
    }

    public int getHeight() {
        return nativeGetDecodeHeight(handle);
    }

    public long getCurPosition() {
        return nativeCurPosition(handle);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            // super.finalize runs first; if it throws an Exception, release is skipped and the
            // error is logged.
            release();
        } catch (Exception e) {
            Log.e("SimpleFFThumbDecoder", "finalize: ", e);
        }
    }

    public long getLastKeyFrameTime() {
        return nativeGetLastKeyFrameTime(handle);
    }

    public Bitmap.Config getColorConfig() {
        return nativeGetDecodeColorConfig(handle);
    }

    public boolean reachEnd() {
        return nativeReachEnd(handle);
    }

    public boolean isInitialized() {
        return handle != 0;
    }

    @Override
    public float getSampleScale(long seekPos) {
        // Returns the source's sampleScale whatever seekPos is; the source is built once in the
        // constructor as a VIDEO entry for the path.
        return source.sampleScale;
    }

    public long getAvgKeyFrameGap() {
        return nativeGetAvgKeyFrameGap(handle);
    }

    public boolean isColorConfigSupported(Bitmap.Config config) {
        return nativeIsColorConfigSupported(handle, config);
    }

    /**
     * Once the handle is 0, further calls return at once; nativeRelease runs before nativeDestroy.
     */
    public void release() {
        if (!isInitialized()) {
            return;
        }
        nativeRelease(handle);
        nativeDestroy(handle);
        handle = 0;
    }

    public long seekTo(long seekPos, int precisionMode) {
        return nativeSeekTo(handle, seekPos, precisionMode);
    }

    /**
     * ThumbFrameCapturer passes a bitmap allocated from getWidth, getHeight and getColorConfig of
     * this decoder.
     */
    public void decodeCurFrame(Bitmap bitmap) {
        nativeDecodeCurFrame(handle, bitmap);
    }

    public long getNextKeyFrameTime(long seekPos) {
        return nativeGetNextKeyFrameTime(handle, seekPos);
    }

    @Override
    public Bitmap getCurFrame() {
        return ThumbFrameCapturer.captureCurFrame(this);
    }

    private native long nativeCreate(String path);

    private native void nativeDestroy(long handle);

    private native long nativeCurPosition(long handle);

    private native long nativeGetLastKeyFrameTime(long handle);

    private native int nativeGetDecodeWidth(long handle);

    private native int nativeGetDecodeHeight(long handle);

    private native Bitmap.Config nativeGetDecodeColorConfig(long handle);

    private native boolean nativeIsColorConfigSupported(long handle, Bitmap.Config config);

    private native boolean nativeReachEnd(long handle);

    private native boolean nativeInit(long handle, int reqReadSize, Bitmap.Config config);

    private native void nativeRelease(long handle);

    private native long nativeSeekTo(long handle, long seekPos, int precisionMode);

    private native long nativeGetNextKeyFrameTime(long handle, long seekPos);

    private native long nativeGetAvgKeyFrameGap(long handle);

    private native void nativeDecodeCurFrame(long handle, Bitmap bitmap);
}
