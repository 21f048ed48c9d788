/*
 * FutureTask that carries a priority and a commit time. compareTo ranks by priority first; for
 * equal priorities the earlier commit compares greater. PriorityThreadPool builds these in
 * newTaskFor, and its queue comparator reads getCommitTimeMs.
 */
package app.priority.exec;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FairPriorityFutureTask<V> extends FutureTask<V> implements PrioritizedRunnable, Comparable<FairPriorityFutureTask<V>> {
    private final long commitTimeMs;
    private final int priority;

    public FairPriorityFutureTask(Runnable runnable, V result, long commitTimeMs, int priority) {
        super(runnable, result);
        this.commitTimeMs = commitTimeMs;
        this.priority = priority;
    }

    public FairPriorityFutureTask(Callable<V> callable, long commitTimeMs, int priority) {
        super(callable);
        this.commitTimeMs = commitTimeMs;
        this.priority = priority;
    }

    @Override
    public int compareTo(FairPriorityFutureTask<V> o) {
        int order;

        //INT_MAX is higher priority
        if ((order = Integer.compare(priority, o.priority)) != 0) {
            return order;
        }

        //Queue semantics. offered first means higher priority.
        return -Long.compare(commitTimeMs, o.commitTimeMs);
    }

    public long getCommitTimeMs() {
        return commitTimeMs;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public String toString() {
        return "FairPriorityFutureTask{" +
                "commitTimeMs=" + commitTimeMs +
                ", priority=" + priority +
                '}';
    }
}
