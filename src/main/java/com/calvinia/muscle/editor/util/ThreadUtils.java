/*
 * Routes work to two shared targets: one Handler on the main looper, and one cached pool of daemon
 * background threads. The main-thread group runs work inline when already on the main thread; post
 * and the delayed variants always queue.
 */
package com.calvinia.muscle.editor.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on the main thread (through one Handler on the main looper) or on a shared pool of
 * background threads. The many names are kept because callers use them; each group does the same.
 */
public class ThreadUtils {
    /**
     * Bound to the main looper, so anything posted runs on the main thread whichever thread posts
     * it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The cached pool starts new threads as needed and reuses idle ones, with no upper limit.
     * Daemon threads never keep the process alive.
     */
    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "app-worker");
        t.setDaemon(true);
        return t;
    });

    public static boolean isMainThread() {
        // The test compares loopers, so a background thread with its own looper still counts as
        // not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---- background ----

    public static void execute(Runnable r) {
        // All four background names use the same pool, so tasks have no ordering guarantee between
        // them.
        pool.execute(r);
    }

    public static void runBackground(Runnable r) {
        pool.execute(r);
    }

    public static void runInBackground(Runnable r) {
        pool.execute(r);
    }

    public static void runAsync(Runnable r) {
        pool.execute(r);
    }

    // ---- main thread: runs at once when already on it, otherwise posted ----

    public static void runOnUi(Runnable r) {
        // On the main thread this runs synchronously before returning, so the caller sees its
        // effects immediately.
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void runOnMain(Runnable r) {
        runOnUi(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUi(r);
    }

    public static void runOnUiThread(Runnable r) {
        runOnUi(r);
    }

    /**
     * Always posted, so it runs after the current main-thread work even when called from there.
     */
    public static void post(Runnable r) {
        mainHandler.post(r);
    }

    // ---- main thread, delayed ----

    public static void postDelayed(Runnable r, long delayMs) {
        // The delay is counted in milliseconds from now, and the task then runs on the main
        // thread.
        mainHandler.postDelayed(r, delayMs);
    }

    public static void runDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    public static void runOnUiDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    public static void runOnMainDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    public static void runOnUiThreadDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    /**
     * Unlike the one-argument runOnUiThread, this overload always posts, even with a delay of 0.
     */
    public static void runOnUiThread(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }
}
