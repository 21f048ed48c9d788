/*
 * Thread pool whose work queue is a PriorityBlockingQueue ordered by PriorityComparator, so
 * waiting tasks are taken highest priority first and, within a priority, earliest commit first.
 * newTaskFor wraps submitted Callables and Runnables in FairPriorityFutureTask. Each wrapper is
 * stamped with the current time, and with the submitted object's priority when it is Prioritized
 * or 0 otherwise. Runnables given straight to execute enter the queue unwrapped.
 */
package app.priority.exec;

import app.priority.Prioritized;

import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Tasks that are {@link Prioritized} use their own priority; <p>
 * Others use the default priority = 0;
 */
public class PriorityThreadPool extends ThreadPoolExecutor {
    public PriorityThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, createQueue(), threadFactory);
    }

    private static PriorityBlockingQueue<Runnable> createQueue() {
        return new PriorityTaskQueue<>(11, new PriorityComparator());
    }

    @Override
    protected <T> FairPriorityFutureTask<T> newTaskFor(Callable<T> callable) {
        return callable instanceof Prioritized
                ? new FairPriorityFutureTask<>(callable, System.currentTimeMillis(), ((Prioritized) callable).priority())
                : new FairPriorityFutureTask<>(callable, System.currentTimeMillis(), 0);
    }

    @Override
    protected <T> FairPriorityFutureTask<T> newTaskFor(Runnable runnable, T value) {
        return newTaskForRunnable(runnable, value);
    }

    /**
     * newTaskFor(Runnable, T) delegates here; because this method is protected, a subclass
     * override changes how submitted Runnables are wrapped.
     */
    protected <T> FairPriorityFutureTask<T> newTaskForRunnable(Runnable runnable, T value) {
        return runnable instanceof Prioritized
                ? new FairPriorityFutureTask<>(runnable, value, System.currentTimeMillis(), ((Prioritized) runnable).priority())
                : new FairPriorityFutureTask<>(runnable, value, System.currentTimeMillis(), 0);
    }

    private static final class PriorityComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable o1, Runnable o2) {
            int p1 = o1 instanceof Prioritized ? ((Prioritized) o1).priority() : 0;
            int p2 = o2 instanceof Prioritized ? ((Prioritized) o2).priority() : 0;

            //INT_MAX is higher priority
            int order;
            // The comparison is negated so the larger priority sorts first: p1 5 and p2 2 give
            // Integer.compare 1, which negates to -1, so o1 is taken before o2.
            if ((order = -Integer.compare(p1, p2)) != 0) {
                return order;
            }

            //Queue semantics. offered first means higher priority.
            long t1 = o1 instanceof FairPriorityFutureTask ? ((FairPriorityFutureTask<?>) o1).getCommitTimeMs() : 0;
            long t2 = o2 instanceof FairPriorityFutureTask ? ((FairPriorityFutureTask<?>) o2).getCommitTimeMs() : 0;

            return Long.compare(t1, t2);
        }
    }

    /**
     * Each override only calls the superclass and returns its result, so ordering and blocking
     * behave as in PriorityBlockingQueue.
     */
    private static final class PriorityTaskQueue<E> extends PriorityBlockingQueue<E> {
        public PriorityTaskQueue(int initialCapacity, Comparator<? super E> comparator) {
            super(initialCapacity, comparator);
        }

        @Override
        public boolean offer(E e) {
            return super.offer(e);
        }

        @Override
        public E poll() {
            E poll = super.poll();
            return poll;
        }

        @Override
        public E take() throws InterruptedException {
            E take = super.take();
            return take;
        }

        @Override
        public E poll(long timeout, TimeUnit unit) throws InterruptedException {
            E poll = super.poll(timeout, unit);
            return poll;
        }
    }
}
