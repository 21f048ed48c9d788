/*
 * Runs single-or-multi classification on a frame's pixels with one of two backends picked by a
 * shared static flag. Backend 0 uses NativeDetector with a fixed 337x337 input converted to
 * normalized floats, while any other value passes the raw bytes to GpuDetector at InputSize's
 * dimensions. detect is synchronized, initializes the selected model on each call and returns null
 * on failure, reinitializing the model on CPU when the exception calls for it.
 */
package com.calvinia.muscle.editor.bitmap.detect;

import android.util.Log;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.bitmap.detect.gpudetect.GpuDetector;
import com.calvinia.muscle.editor.bitmap.detect.gpudetect.InputSize;
import com.calvinia.muscle.editor.bitmap.detect.nativedetect.NativeDetector;
import com.calvinia.muscle.editor.util.DebugLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class DetectEngine {
    /**
     * volatile so a value set from one thread is seen by detection running on another.
     */
    private static volatile int backend = 0;

    public static void setBackend(int backend) {
        DetectEngine.backend = backend;
    }

    public static void setThreads(int threads) {
        NativeDetector.setThreads(threads);
    }

    private static void initModel() {
        if (backend == 0) {
            NativeDetector.init(App.appContext);
        } else {
            GpuDetector.init(App.appContext);
        }
    }

    private static void reinitModelCpu() {
        Log.d("TAG", "reInitDetectModelWithCPU: ");
        if (backend == 0) {
            NativeDetector.reinitWithCpu(App.appContext);
        } else {
            GpuDetector.reinitWithCpu(App.appContext);
        }
    }

    public static int getInputWidth() {
        // Callers size their pixel reads from these, so they must match the sizes asserted in
        // detectNative and detectAlt.
        return backend == 0 ? 337 : InputSize.width;
    }

    public static int getInputHeight() {
        return backend == 0 ? 337 : InputSize.height;
    }

    public static synchronized float[] detect(ByteBuffer pixelBuffer, int inputHeight, int inputWidth) {
        try {
            initModel();
            // output: single or multi
            return backend == 0 ? detectNative(pixelBuffer, inputHeight, inputWidth) : detectAlt(pixelBuffer, inputHeight, inputWidth);
        } catch (Exception e) {
            e.printStackTrace();
            // When the exception qualifies for CPU fallback, the current backend's model is
            // reinitialized on CPU; this frame still returns null.
            if (NativeDetector.shouldFallbackToCpu(e)) {
                reinitModelCpu();
            }
            return null;
        }
    }

    private static float[] detectNative(ByteBuffer pixelBuffer, int inputHeight, int inputWidth) {
        DebugLog.assertTrue(inputHeight == 337 && inputWidth == 337);
        return NativeDetector.detect(toFloatBuffer(pixelBuffer, inputHeight, inputWidth), inputHeight, inputWidth);
    }

    private static float[] detectAlt(ByteBuffer pixelBuffer, int inputHeight, int inputWidth) {
        DebugLog.assertTrue(inputHeight == InputSize.height && inputWidth == InputSize.width);
        // output: single or multi
        return GpuDetector.detect(pixelBuffer, inputHeight, inputWidth);
    }

    private static FloatBuffer toFloatBuffer(ByteBuffer bitmapData, int inputHeight, int inputWidth) {
        // Reads R, G, B from each 4-byte pixel and maps each to (v - 125) / 125, so 0 becomes
        // -1.0, 125 becomes 0 and 255 about 1.04.
        int pixelCount = inputHeight * inputWidth;
        int index = 0;
        float[] inputData = new float[pixelCount * 3];
        ((Buffer) bitmapData).position(0);
        for (int i = 0; i < bitmapData.array().length / 4; i++) {
            if (i < pixelCount) {
                short r = (short) (bitmapData.get(i * 4) & 0xff);
                short g = (short) (bitmapData.get(i * 4 + 1) & 0xff);
                short b = (short) (bitmapData.get(i * 4 + 2) & 0xff);
                inputData[index++] = (r - 125f) / 125f;//R
                inputData[index++] = (g - 125f) / 125f;//G
                inputData[index++] = (b - 125f) / 125f;//B
            }
        }
        // A direct, native-order buffer of 4 bytes per float; for 337x337 that is 340707 floats,
        // or 1362828 bytes.
        ByteBuffer inputBuffer = ByteBuffer.allocateDirect(4 * inputWidth * inputHeight * 3).order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = inputBuffer.asFloatBuffer();
        ((Buffer) floatBuffer).position(0);
        floatBuffer.put(inputData);
        ((Buffer) floatBuffer).rewind();
        return floatBuffer;
    }
}
