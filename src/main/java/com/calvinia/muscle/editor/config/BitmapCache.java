/*
 * Decodes and saves sticker bitmaps off the caller's thread, and empties the sticker_cache folder
 * under the app cache directory. Each async method hands its work to ThreadUtils.runBackground and
 * reports through BitmapCallback from inside that task, passing the path with the bitmap, or with
 * null when decoding throws.
 */
package com.calvinia.muscle.editor.config;

import android.graphics.Bitmap;

import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.ImageUtils;
import com.calvinia.muscle.editor.util.ThreadUtils;

import java.io.File;

public class BitmapCache {
    /**
     * Built once, from App.appContext, when the class is first used, so the application context
     * must already exist at that point.
     */
    private static final String cacheDir = App.appContext.getCacheDir() + File.separator + "sticker_cache";

    public static void loadBitmapAsync(final String path, final BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            try {
                Bitmap bitmap = ImageUtils.decodeFile(path);
                if (callback != null) {
                    callback.onBitmapReady(path, bitmap);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onBitmapReady(path, null);
                }
            }
        });
    }

    public static void saveBitmapAsync(final Bitmap bitmap, final BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            // The name is the current millisecond count plus .png, so saved bitmaps are told apart
            // by when they were saved.
            String name = System.currentTimeMillis() + ".png";
            String path = cacheDir + File.separator + name;
            ImageUtils.saveBitmap(bitmap, path);
            if (callback != null) {
                callback.onBitmapReady(path, bitmap);
            }
        });
    }

    public static void clearCache() {
        ThreadUtils.runBackground(() -> deleteFiles(cacheDir));
    }

    /**
     * Removes only the direct entries of the folder and keeps the folder itself; a missing folder
     * or a failed listing returns without doing anything.
     */
    private static void deleteFiles(String path) {
        File file = new File(path);
        if (!file.exists()) return;
        String[] files = file.list();
        if (files == null) return;
        for (String f : files) {
            File child = new File(file, f);
            if (child.exists()) {
                child.delete();
            }
        }
    }

    public interface BitmapCallback {
        void onBitmapReady(String path, Bitmap bitmap);
    }
}
