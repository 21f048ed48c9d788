/*
 * Checks the order in which the pool runs work that waits in its queue. Higher priority runs
 * first, equal priorities run in the order they were submitted, and a plain Runnable with no
 * priority runs after all prioritised work.
 */
package app.priority.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.priority.Prioritized;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PriorityThreadPoolTest {

    /**
     * A Callable that also reports a fixed priority and adds its name to the shared list when it
     * runs.
     */
    private static final class Task implements Callable<Void>, Prioritized {
        private final String name;
        private final int priority;
        private final List<String> order;

        Task(String name, int priority, List<String> order) {
            this.name = name;
            this.priority = priority;
            this.order = order;
        }

        @Override
        public Void call() {
            order.add(name);
            return null;
        }

        @Override
        public int priority() {
            return priority;
        }
    }

    @Test
    public void queuedTasksRunByPriorityThenInSubmitOrder() throws Exception {
        PriorityThreadPool pool = new PriorityThreadPool(1, 1, 1, TimeUnit.SECONDS, Thread::new);
        CountDownLatch gate = new CountDownLatch(1);
        List<String> order = Collections.synchronizedList(new ArrayList<>());
        // The test relies on this first task taking the only worker and blocking on the gate, so
        // everything submitted after it waits in the queue until countDown.
        pool.submit(() -> {
            gate.await();
            return null;
        });
        pool.execute(() -> order.add("plain"));
        pool.submit(new Task("low", 1, order));
        // The sleeps give the submissions distinct clock times.
        Thread.sleep(5);
        pool.submit(new Task("high", 5, order));
        Thread.sleep(5);
        pool.execute(new FairPriorityRunnable(() -> order.add("runnable4"), 4, System.currentTimeMillis()));
        pool.submit(new Task("mid", 3, order));
        Thread.sleep(5);
        pool.submit(new Task("high-later", 5, order));
        gate.countDown();
        pool.shutdown();
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        // Expected order: both priority-5 tasks in submit order, then the priority-4 runnable,
        // then 3, then 1, and the plain runnable last.
        assertEquals(Arrays.asList("high", "high-later", "runnable4", "mid", "low", "plain"), order);
    }
}
