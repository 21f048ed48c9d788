/*
 * Frame decoder used for thumbnails: init, then seek or query key-frame times, decode into a
 * supplied bitmap or get a new one, and finally release.
 */
package com.prilaren.vavcomposition.thumb.extractor.simpleDecoder;

import android.graphics.Bitmap;

public interface ThumbDecoder {
    boolean init(int width, Bitmap.Config config);

    int getWidth();

    int getHeight();

    long getCurPosition();

    Bitmap getCurFrame();

    long getLastKeyFrameTime();

    Bitmap.Config getColorConfig();

    boolean reachEnd();

    boolean isInitialized();

    long getAvgKeyFrameGap();

    void release();

    long seekTo(long position, int mode);

    void decodeCurFrame(Bitmap bitmap);

    long getNextKeyFrameTime(long position);

    float getSampleScale(long time);
}
