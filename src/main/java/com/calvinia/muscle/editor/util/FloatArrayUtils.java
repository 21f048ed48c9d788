/*
 * Converts float arrays to and from raw bytes, four per value, in ByteBuffer's default big-endian
 * order; a null input yields an empty array.
 */
package com.calvinia.muscle.editor.util;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class FloatArrayUtils {

    /**
     * 将 float 数组转换为字节数组
     */
    public static byte[] floatsToBytes(float[] floatArray) {
        if (floatArray == null) {
            return new byte[0];
        }

        int floatBytes = 4;
        ByteBuffer byteBuffer = ByteBuffer.allocate(floatArray.length * floatBytes);

        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(floatArray);

        byte[] byteArray = new byte[floatArray.length * floatBytes];
        // The FloatBuffer view writes through to byteBuffer without moving its position, so get
        // copies all 4·n bytes starting at index 0.
        byteBuffer.get(byteArray);

        return byteArray;
    }

    /**
     * 将字节数组转换为 float 数组
     */
    public static float[] bytesToFloats(byte[] byteArray) {
        if (byteArray == null) {
            return new float[0];
        }

        // Trailing bytes beyond a multiple of four are dropped: 10 bytes give 2 floats.
        float[] floatArray = new float[byteArray.length / 4];

        ByteBuffer byteBuffer = ByteBuffer.wrap(byteArray);
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.get(floatArray);

        return floatArray;
    }
}
