/*
 * Collects a path, merged request options and one listener, then builds and starts the Glide
 * request inside into. reset clears Glide's memory cache on the main thread.
 */
package com.calvinia.muscle.editor.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.calvinia.muscle.editor.App;

/**
 * Loads a picture from a path or URI into an ImageView through Glide. Options and listeners are
 * collected first and applied when into is called with the target view.
 */
public class ImageLoader {
    /**
     * This is passed to Glide as is; the path is never checked.
     */
    private final String path;
    private RequestOptions options;
    private RequestListener<Drawable> listener;

    private ImageLoader(String path) {
        this.path = path;
    }

    public static ImageLoader of(String path) {
        return new ImageLoader(path);
    }

    public static ImageLoader load(String path) {
        return new ImageLoader(path);
    }

    public static ImageLoader from(String path) {
        return new ImageLoader(path);
    }

    public ImageLoader apply(RequestOptions options) {
        // The first options are stored as given; each later call merges its options over them, and
        // later values win.
        this.options = this.options == null ? options : this.options.apply(options);
        return this;
    }

    public ImageLoader listener(RequestListener<Drawable> listener) {
        // Only one listener is kept; a second call replaces the first.
        this.listener = listener;
        return this;
    }

    public ImageLoader addListener(RequestListener<Drawable> listener) {
        return listener(listener);
    }

    public void into(ImageView view) {
        // A null view makes this a no-op: nothing loads, and the listener is never called.
        if (view == null) {
            return;
        }
        // Glide.with(view) ties the request to the lifecycle of the view's host, so the load stops
        // when the host is destroyed.
        RequestBuilder<Drawable> request = Glide.with(view).load(path);
        if (options != null) {
            request = request.apply(options);
        }
        if (listener != null) {
            request = request.listener(listener);
        }
        // Loading into the view cancels any earlier Glide request on the same view.
        request.into(view);
    }

    /**
     * Drops the pictures held in memory, so an edit that starts over shows fresh files. Only the
     * main thread may clear Glide's memory cache, so other threads post it there.
     */
    public static void reset() {
        // Disk-cached files are not removed, only the pictures held in memory.
        ThreadUtils.runOnUi(() -> Glide.get(App.appContext).clearMemory());
    }
}
