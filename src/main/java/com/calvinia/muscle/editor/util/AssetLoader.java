/*
 * Reads files from the app's assets into bytes, text or bitmaps through the single shared
 * instance. init must run first: it stores the Context and turns the decrypt flag on, and until
 * then context is null, so every load fails inside its try block. Each public loader reads the
 * whole asset into memory and passes the bytes through decrypt() when the flag is set. It then
 * returns the bytes, decodes a bitmap from them or builds a UTF-8 string.
 */
package com.calvinia.muscle.editor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.prilaren.jni.exceptionhandle.ExceptionHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Used to load assets.
 */
public class AssetLoader {
    private boolean decrypt;
    private Context context;

    public static AssetLoader instance = new AssetLoader();

    private AssetLoader() {
    }

    /**
     * After this call every load passes the raw asset bytes through decrypt(), because the flag is
     * set to true here.
     */
    public void init(Context context) {
        this.context = context;
        decrypt = true;
    }

    public Bitmap loadBitmap(String path) {
        return decodeBitmap(path, decrypt);
    }

    public String loadText(String path) {
        return readText(path, decrypt);
    }

    /**
     * Any exception, including a missing asset or a call before init, yields null; BitmapFactory
     * can also return null for bytes it cannot decode.
     */
    private Bitmap decodeBitmap(String assetName, boolean decrypt) {
        try {
            InputStream is = context.getAssets().open(assetName);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            baos.close();
            buffer = baos.toByteArray();
            if (decrypt)
                buffer = decrypt(buffer);
            return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns an empty string, not null, when the bytes are null, empty or cannot be converted.
     */
    private String readText(String assetName, boolean decrypt) {
        String result = "";
        try {
            byte[] buffer = readBytes(assetName, decrypt);
            if (buffer == null || buffer.length == 0) {
                return result;
            }
            result = new String(buffer, "utf-8");
        } catch (Exception ignore) {
        }
        return result;
    }

    private byte[] readBytes(String assetName, boolean decrypt) {
        byte[] result;
        try {
            InputStream is = context.getAssets().open(assetName);

            ByteArrayOutputStream baos = new ByteArrayOutputStream(1000);
            byte[] buffer = new byte[1000];
            int len;
            while ((len = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            is.close();
            baos.close();
            result = baos.toByteArray();
            if (decrypt)
                result = decrypt(result);
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Load bytes in asset file.
     */
    public byte[] loadBytes(String assetName) {
        return readBytes(assetName, decrypt);
    }

    /**
     * Static and synchronized, so calls from several threads reach ExceptionHelper.ll111l1llll one
     * at a time.
     */
    private static synchronized byte[] decrypt(byte[] data) {
        return ExceptionHelper.ll111l1llll(data);
    }
}
