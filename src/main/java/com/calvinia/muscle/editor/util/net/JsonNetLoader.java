/*
 * load reads the whole address on a pool thread through read, parses it with fastjson, and reports
 * the result through fail or a posted onSuccess. Every outcome, success or failure, reaches the
 * callback exactly once on the main thread.
 */
package com.calvinia.muscle.editor.util.net;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.calvinia.muscle.editor.App;
import com.calvinia.muscle.editor.util.ThreadUtils;
import com.calvinia.muscle.editor.util.net.error.JsonLoadError;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Loads a JSON document from an address (a local path, a file:///android_asset/ URI as the resource
 * stand-in gives, or a URL) on a background thread and parses it into the given class. The callback
 * runs on the main thread: onSuccess with the object, or onFailure when the address can't be read or
 * parsed.
 */
public class JsonNetLoader {
    private static final String TAG = "JsonNetLoader";
    private static final String ANDROID_ASSET = "file:///android_asset/";

    public static <T> void load(String url, Class<T> type, Callback<T> callback) {
        // All reading and parsing happen off the main thread, so a network address never blocks
        // the caller.
        ThreadUtils.runBackground(() -> {
            String text;
            try {
                text = read(url);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "cannot read " + url + " (" + e.getMessage() + ")");
                fail(callback, new JsonLoadError("cannot read " + url, e));
                return;
            }
            T result;
            try {
                result = JSON.parseObject(text, type);
            } catch (RuntimeException e) {
                fail(callback, new JsonLoadError("bad json at " + url, e));
                return;
            }
            // Parsed text can yield null, for example from an empty document; that case counts as
            // a failure, so onSuccess never gets null.
            if (result == null) {
                fail(callback, new JsonLoadError("empty json at " + url, null));
                return;
            }
            // The callback is always posted, even when load was called on the main thread, so it
            // never runs inside the load call. It must not be null.
            ThreadUtils.post(() -> callback.onSuccess(result));
        });
    }

    private static <T> void fail(Callback<T> callback, JsonLoadError error) {
        ThreadUtils.post(() -> callback.onFailure(error));
    }

    private static String read(String url) throws IOException {
        // An empty address is treated like an unreadable one and ends in onFailure with "cannot
        // read".
        if (url == null || url.isEmpty()) {
            throw new IOException("no address");
        }
        InputStream in;
        // An address starting with "/" is read as a local file path.
        if (url.startsWith("/")) {
            in = new FileInputStream(url);
        } else if (url.startsWith(ANDROID_ASSET)) {
            in = App.appContext.getAssets().open(Uri.decode(url.substring(ANDROID_ASSET.length())));
        } else {
            URLConnection connection = new URL(url).openConnection();
            // Connecting and each read give up after 15 seconds with an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        // The whole document is held in memory before parsing, and the stream is closed even if a
        // read fails.
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding happens once, after all bytes have been read, so characters split across
            // buffers stay intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public interface Callback<T> {
        void onFailure(JsonLoadError error);

        void onSuccess(T result);
    }
}
