/*
 * Gives static access to the app's assets through App.appContext. readFile and its aliases load a
 * whole asset as text; exists checks one folder listing; copyAssetDir walks a folder tree
 * recursively and hands each file to copyAssetFile.
 */
package com.calvinia.muscle.editor.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.calvinia.muscle.editor.App;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the bundled config files from the app's assets as plain UTF-8 text and copies asset
 * folders (filters, models) to the app's files. A missing asset reads as "".
 */
public class AssetFileReader {
    private static final String TAG = "AssetFileReader";

    private static AssetManager assets() {
        return App.appContext.getAssets();
    }

    public static String readFile(String assetPath) {
        // The stream is closed on every path, including when a read fails.
        try (InputStream is = assets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two buffers still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Any read error, not only a missing asset, yields an empty string, so callers cannot
            // tell a failure apart from an empty file.
            Log.w(TAG, "no asset " + assetPath);
            return "";
        }
    }

    public static String readAsString(String assetPath) {
        return readFile(assetPath);
    }

    public static String readAssetText(String assetPath) {
        return readFile(assetPath);
    }

    /**
     * True when the asset folder dir holds a file called name.
     */
    public static boolean exists(String dir, String name) {
        try {
            // Only the direct entries of dir are compared, so name must be a plain entry name, not
            // a nested path.
            String[] names = assets().list(dir);
            if (names != null) {
                for (String n : names) {
                    if (n.equals(name)) {
                        return true;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // An error while listing also counts as not found.
        return false;
    }

    /**
     * Copies the asset folder assetDir, with its sub folders, into destDir. Files already there
     * with the same length are left alone, so a second call copies nothing.
     */
    public static void copyAssetDir(String assetDir, String destDir) {
        String[] names;
        try {
            names = assets().list(assetDir);
        } catch (IOException e) {
            return;
        }
        // A plain file or a missing folder lists as empty, so in those cases nothing is created or
        // copied.
        if (names == null || names.length == 0) {
            return;
        }
        File dest = new File(destDir);
        if (!dest.exists()) {
            dest.mkdirs();
        }
        for (String name : names) {
            String assetPath = assetDir + "/" + name;
            File target = new File(dest, name);
            String[] children = null;
            try {
                // A name that lists children is treated as a folder and recursed into; anything
                // else is copied as a file.
                children = assets().list(assetPath);
            } catch (IOException ignored) {
            }
            if (children != null && children.length > 0) {
                copyAssetDir(assetPath, target.getPath());
            } else {
                copyAssetFile(assetPath, target);
            }
        }
    }

    private static void copyAssetFile(String assetPath, File target) {
        // A listing may name files of sub folders ("covers/a.png"), so the folder is made here.
        target.getParentFile().mkdirs();
        try (InputStream is = assets().open(assetPath)) {
            // Files are matched by byte count only, so an existing file of the same size is kept
            // even if its content differs.
            if (target.exists() && target.length() == is.available()) {
                return;
            }
            // A file that is missing or differs in size is overwritten from the start.
            try (OutputStream os = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            // A failure is only logged; the caller's loop goes on with the remaining entries.
            Log.w(TAG, "copy failed " + assetPath, e);
        }
    }
}
