/*
 * Builds file paths for captured and cached media. Public photos and videos go under a folder in
 * the external DCIM directory, while cache files live in a media_cache folder inside the app's
 * private files directory. Each new-path method creates its folder if missing and names the file
 * with a millisecond timestamp; only paths are returned, and no files are created. clearCache
 * empties the cache folder.
 */
package com.calvinia.muscle.editor.config;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import com.calvinia.muscle.editor.App;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MediaFiles {

    private static final String externalRoot = Environment.getExternalStorageDirectory().getPath();
    public static final String dcimDir = externalRoot + File.separator + "DCIM" + File.separator + "manlook";
    /**
     * App.appContext must already be set when this class is first used, since this path is read
     * during class initialization.
     */
    public static final String filesDir = App.appContext.getFilesDir().getPath();
    private static final String cacheDir = MediaFiles.filesDir + File.separator + "media_cache";

    /**
     * 清空缓存目录下的文件
     */
    public static void clearCache() {
        clearDir(cacheDir);
    }

    /**
     * 生成一个图片类型的文件路径
     */
    public static String newPhotoPath() {
        File dir = new File(dcimDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dcimDir + File.separator + timestamp() + ".jpg";
    }

    /**
     * 生成一个视频类型的文件路径
     */
    public static String newVideoPath() {
        File dir = new File(dcimDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dcimDir + File.separator + timestamp() + ".mp4";
    }

    /**
     * 在缓存目录下生成一个图片类型的文件路径
     */
    public static String newCachePhotoPath() {
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cacheDir + File.separator + timestamp() + ".jpg";
    }

    /**
     * 在缓存目录下生成一个视频类型的文件路径
     */
    public static String newCacheVideoPath() {
        return MediaFiles.cacheVideoPath(null);
    }

    /**
     * 在缓存目录下生成一个webp类型的文件路径
     */
    public static String newCacheWebpPath() {
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return cacheDir + File.separator + timestamp() + ".webp";
    }

    @SuppressLint("SimpleDateFormat")
    private static String timestamp() {
        // Seventeen digits down to milliseconds; two calls in the same millisecond return the same
        // name.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Calendar.getInstance().getTime());
    }

    /**
     * Deletes only direct children; File.delete fails on a non-empty subdirectory, so such folders
     * stay. A missing folder or a null listing makes this do nothing.
     */
    private static void clearDir(String dirPath) {
        File file = new File(dirPath);
        if (!file.exists()) {
            return;
        }
        String[] files = file.list();
        if (files == null) {
            return;
        }
        for (String s : files) {
            File subFile = new File(file, s);
            if (subFile.exists()) {
                subFile.delete();
            }
        }
    }

    /**
     * A non-empty name is used as given, with no extension added; a null or empty name falls back
     * to a timestamped .mp4 name.
     */
    public static String cacheVideoPath(String name) {
        File dir = new File(cacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (!TextUtils.isEmpty(name)) {
            return cacheDir + File.separator + name;
        }

        return cacheDir + File.separator + timestamp() + ".mp4";
    }
}
