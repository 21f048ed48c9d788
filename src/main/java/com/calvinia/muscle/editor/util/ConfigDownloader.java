/*
 * Runs one download per call on a fixed pool of three threads. Progress and the final state go to
 * the listener from that pool thread. fetch chooses a source from the address form, streams it
 * into a .tmp sibling of the target, and renames that file over the target; the outcome of that
 * rename becomes SUCCESS or FAIL.
 */
package com.calvinia.muscle.editor.util;

import android.net.Uri;
import android.util.Log;

import com.calvinia.muscle.editor.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one resource into a local file on a background thread. The address may be a local path,
 * a file:///android_asset/ URI (what the resource stand-in hands out) or any URL Java can open.
 * The file is written under a temporary name and renamed when complete, so a partial file never
 * looks downloaded.
 * The listener is called on the download thread: ING with the bytes so far, then SUCCESS or FAIL.
 */
public class ConfigDownloader {
    private static final String TAG = "ConfigDownloader";
    private static final String ANDROID_ASSET = "file:///android_asset/";
    /**
     * Created eagerly, so every caller shares the same three-thread pool.
     */
    private static final ConfigDownloader instance = new ConfigDownloader();

    /**
     * At most three downloads run at once; any further downloads wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static ConfigDownloader getInstance() {
        return instance;
    }

    public void download(String tag, String url, File target, DownloadListener listener) {
        // The call returns immediately, and all the work and every listener call happen on a pool
        // thread.
        executor.execute(() -> {
            boolean ok = fetch(tag, url, target, listener);
            if (listener != null) {
                // This final call always comes after any ING calls. On failure, current is 0 and
                // total is the length of whatever file is at target, or 0 when there is none.
                listener.onDownloadUpdate(tag, target.length(), ok ? target.length() : 0L,
                        ok ? DownloadState.SUCCESS : DownloadState.FAIL);
            }
        });
    }

    private boolean fetch(String tag, String url, File target, DownloadListener listener) {
        // A bad address or a null target fails at once, without creating folders or files.
        if (url == null || url.isEmpty() || target == null) {
            return false;
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // Bytes go to this sibling file, so the target only changes at the final rename.
        File temp = new File(target.getPath() + ".tmp");
        // The total stays -1 for assets, and for URLs whose server sends no length, so listeners
        // must accept an unknown total.
        long total = -1L;
        try {
            InputStream in;
            // An address starting with "/" is read as a local file path, and its length is known
            // in advance.
            if (url.startsWith("/")) {
                File src = new File(url);
                total = src.length();
                in = new FileInputStream(src);
            } else if (url.startsWith(ANDROID_ASSET)) {
                in = App.appContext.getAssets().open(Uri.decode(url.substring(ANDROID_ASSET.length())));
            } else {
                URLConnection connection = new URL(url).openConnection();
                // Connecting and each read give up after 15 seconds; the timeout raises an
                // IOException, which ends in FAIL.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                total = connection.getContentLengthLong();
                in = connection.getInputStream();
            }
            long current = 0L;
            // Both streams are closed before the rename, even when a read or write fails.
            try (InputStream is = in; OutputStream os = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    current += len;
                    if (listener != null) {
                        // ING is reported after every chunk of up to 16 KB, so listeners are
                        // called often on large files.
                        listener.onDownloadUpdate(tag, total, current, DownloadState.ING);
                    }
                }
            }
            // The old target is deleted first, so the rename does not depend on whether it can
            // overwrite.
            if (target.exists()) {
                target.delete();
            }
            // If the rename fails, the result is FAIL, and by then the old target has already been
            // removed.
            return temp.renameTo(target);
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url + " (" + e.getMessage() + ")");
            // The partial temporary file is removed so the next attempt starts clean.
            temp.delete();
            return false;
        }
    }

    public interface DownloadListener {
        void onDownloadUpdate(String tag, long total, long current, DownloadState state);

        /**
         * This is an alias that forwards to onDownloadUpdate; implementers only need to provide
         * that method.
         */
        default void onUpdate(String tag, long total, long current, DownloadState state) {
            onDownloadUpdate(tag, total, current, state);
        }
    }
}
