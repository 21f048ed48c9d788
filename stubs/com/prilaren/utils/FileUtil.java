// Stand-in for the utils library's file helpers. Failures are reported by the return value
// (false, null or -1), never thrown.
package com.prilaren.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class FileUtil {
    private FileUtil() {
    }

    /** Size in bytes of a file path or content/file URI, or -1 when it cannot be read. */
    public static long getFileSize(Context context, String pathOrUri) {
        if (pathOrUri == null) return -1;
        if (pathOrUri.startsWith("content://")) {
            try (AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(pathOrUri), "r")) {
                return fd == null ? -1 : fd.getLength();
            } catch (Exception e) {
                return -1;
            }
        }
        File file = new File(pathOrUri.startsWith("file://") ? Uri.parse(pathOrUri).getPath() : pathOrUri);
        return file.isFile() ? file.length() : -1;
    }

    /** The export is estimated by the size of its source video. */
    public static long estimateVideoSize(Context context, String path) {
        return Math.max(0, getFileSize(context, path));
    }

    public static boolean copyFile(File src, File dst) {
        if (src == null || dst == null || !src.isFile()) return false;
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            dst.delete();
            return false;
        }
    }

    /** The file's text as UTF-8, or null when it cannot be read. */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) != -1) off += n;
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readString(String path) {
        return readFile(path);
    }

    public static String readText(String path) {
        return readFile(path);
    }

    /** Writes the text as UTF-8, replacing the file and creating its folder if needed. */
    public static boolean writeString(String content, String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(File file) {
        return file != null && (!file.exists() || file.delete());
    }

    /** Deletes the folder and everything in it. */
    public static boolean deleteDir(String path) {
        return path != null && deleteRecursively(new File(path));
    }

    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        return !file.exists() || file.delete();
    }
}
