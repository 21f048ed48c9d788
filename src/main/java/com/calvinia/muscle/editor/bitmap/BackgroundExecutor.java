/*
 * Wraps one shared single-thread executor behind a static execute call.
 */
package com.calvinia.muscle.editor.bitmap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One background thread for detection and release work, so such tasks run in submission order
 * off the caller's thread.
 */
public class BackgroundExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "detect-background");
        // Daemon, so this thread alone does not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
