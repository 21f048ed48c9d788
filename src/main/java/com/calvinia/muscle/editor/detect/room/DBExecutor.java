/*
 * Queues each task onto one daemon thread, so tasks run one after another in call order and never
 * on the caller's thread. The database is built inside the first task that runs.
 */
package com.calvinia.muscle.editor.detect.room;

import androidx.core.util.Consumer;
import androidx.room.Room;

import com.calvinia.muscle.editor.App;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs detection-cache database work one task at a time on its own thread, in submission order.
 * The database is opened on first use.
 */
public class DBExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "detect-db");
        thread.setDaemon(true);
        return thread;
    });
    private static DetectDatabase database;

    public static void execute(Consumer<DetectDatabase> task) {
        EXECUTOR.execute(() -> {
            try {
                // Only the executor thread reads or sets this field, so the single-thread queue
                // alone keeps the database from being built twice.
                if (database == null) {
                    database = Room.databaseBuilder(App.appContext, DetectDatabase.class, DetectDatabase.NAME).build();
                }
                task.accept(database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
