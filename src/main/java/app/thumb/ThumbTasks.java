/*
 * Holds the range-update task that ThumbManager's priority pool runs for a client, carrying its
 * own priority.
 */
package app.thumb;

import android.util.Log;

import app.priority.Prioritized;

import java.util.concurrent.Callable;

final class ThumbTasks {
    private ThumbTasks() {
    }

    /**
     * One update of a client's range, run on the manager's priority pool. Being stopped mid-way
     * (the client was released or updated again) ends the task quietly.
     */
    static final class ThumbUpdateTask implements Callable<Void>, Prioritized {
        private final ThumbClient client;
        private final long start;
        private final long end;
        private final long gap;
        private final long expectExtractGap;
        /**
         * Returned by priority(), through which the Prioritized interface exposes it to the pool.
         */
        private final int priority;

        ThumbUpdateTask(ThumbClient client, long start, long end, long gap, long expectExtractGap, int priority) {
            this.client = client;
            this.start = start;
            this.end = end;
            this.gap = gap;
            this.expectExtractGap = expectExtractGap;
            this.priority = priority;
        }

        /**
         * Failures stay inside the task. An abandoned client ends quietly; other runtime errors
         * and LinkageError, such as a missing native library, are logged. Nothing is rethrown, and
         * the Void result is always null.
         */
        @Override
        public Void call() {
            try {
                client.alignThumbRange.updateRangeAndGap(start, end, gap, expectExtractGap);
            } catch (ThumbClient.AbandonedException ignored) {
                // stopped while working
            } catch (RuntimeException | LinkageError e) {
                // e.g. a file no extractor can open; the listener then gets nothing
                Log.e("ThumbUpdateTask", "update failed: " + client, e);
            }
            return null;
        }

        @Override
        public int priority() {
            return priority;
        }
    }
}
