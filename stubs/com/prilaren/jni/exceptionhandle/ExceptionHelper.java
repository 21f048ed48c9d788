// Stand-in for the native asset unpacking routine of the app's JNI library. No native library and
// no decoder exist here: the bytes are returned exactly as stored.
package com.prilaren.jni.exceptionhandle;

public final class ExceptionHelper {
    private ExceptionHelper() {
    }

    public static byte[] ll111l1llll(byte[] data) {
        return data;
    }
}
