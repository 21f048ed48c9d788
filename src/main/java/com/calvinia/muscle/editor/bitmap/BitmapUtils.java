/*
 * Prepares bitmaps for the face landmark detector and derives a coverage ratio from its output.
 * computeCoverage scales the image so its long side is 720 pixels using fitSize, then
 * extractFeatures copies the pixels, strips the fourth byte of each pixel via toRgbBytes and
 * passes the RGB bytes to the detector. Both public entry points recycle the bitmap they receive,
 * so callers must not use it afterwards.
 */
package com.calvinia.muscle.editor.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Size;

import com.calvinia.muscle.editor.bitmap.landmark.FaceLandmarkDetector;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class BitmapUtils {

    public static float[] extractFeatures(Bitmap bitmap, int rotation) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Copies all pixels into a heap buffer of width*height*4 bytes before recycling the
        // bitmap, so the buffer becomes the only remaining pixel source.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(buffer);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        byte[] rgbBytes = toRgbBytes(buffer, width, height);
        FaceLandmarkDetector.init();
        return FaceLandmarkDetector.detect(rgbBytes, width, height, 1);
    }


    public static float computeCoverage(Bitmap bitmap, int rotation) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0.0f;
        }
        try {
            // 1. 缩放到检测分辨率
            Size fitSize = fitSize(bitmap.getWidth(), bitmap.getHeight(), rotation);
            Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dstRect = new Rect(0, 0, fitSize.getWidth(), fitSize.getHeight());
            Bitmap scaled = Bitmap.createBitmap(fitSize.getWidth(), fitSize.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            // 2.提取人体框和关键点数据
            int width = scaled.getWidth();
            // Dimensions are read from scaled before extractFeatures, which recycles scaled.
            int height = scaled.getHeight();
            float[] features = extractFeatures(scaled, rotation);
            // 3.根据提取的人体框数据计算覆盖率
            if (features == null || features[0] < 1.0f || features.length < 212) {
                return 0.0f;
            }
            // Multiplies two coordinate differences from the feature array and divides by the
            // scaled area; with a 720x405 scaled image and differences of 360 and 202.5, the
            // result is 72900 / 291600 = 0.25.
            return ((features[3] - features[1]) * (features[4] - features[2])) / (width * height);
        } catch (Exception e) {
            e.printStackTrace();
            return 0.0f;
        }
    }

    /**
     * Assumes 4 bytes per pixel with R, G, B first and drops the fourth; a 2x1 image's 8 input
     * bytes become 6 output bytes. The pixelCount guard stops writing once width*height pixels are
     * done.
     */
    private static byte[] toRgbBytes(ByteBuffer byteBuffer, int width, int height) {
        ((Buffer) byteBuffer).position(0);
        byte[] rgb = new byte[width * height * 3];
        int index = 0;
        for (int pixel = 0; pixel < byteBuffer.array().length / 4; pixel++) {
            int pixelCount = width * height;
            if (pixel < pixelCount) {
                short r = (short) byteBuffer.get(pixel * 4);
                short g = (short) byteBuffer.get((pixel * 4) + 1);
                short b = (short) byteBuffer.get((pixel * 4) + 2);
                int gIndex = index + 1;
                rgb[index] = (byte) (r & 255);
                int bIndex = gIndex + 1;
                rgb[gIndex] = (byte) (g & 255);
                rgb[bIndex] = (byte) (b & 255);
                index = bIndex + 1;
            }
        }
        return rgb;
    }

    /**
     * The long side becomes 720 and the other keeps the aspect ratio, truncated: 1920x1080 gives
     * 720x405, 1080x1920 gives 405x720, and a square goes to the else branch as 720x720. A
     * rotation of 90 or 270 swaps the result, so 1920x1080 at 90 becomes 405x720.
     */
    public static Size fitSize(int width, int height, int rotation) {
        int fitWidth = 720;
        int fitHeight;
        if (width > height) {
            fitHeight = (int) (720 / ((float) width / height));
        } else {
            fitWidth = (int) (720 * ((float) width / height));
            fitHeight = 720;
        }
        if (rotation == 90 || rotation == 270) {
            int swap = fitWidth;
            fitWidth = fitHeight;
            fitHeight = swap;
        }
        return new Size(fitWidth, fitHeight);
    }
}
