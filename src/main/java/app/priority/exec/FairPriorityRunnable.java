/*
 * Wraps a Runnable with a priority, a commit time and an optional debug name. run delegates to the
 * wrapped runnable and does nothing when it is null. compareTo orders the same way as
 * FairPriorityFutureTask: by ascending priority, then with the earlier commit comparing greater.
 */
package app.priority.exec;

public final class FairPriorityRunnable implements PrioritizedRunnable, Comparable<FairPriorityRunnable> {
    private final Runnable real;
    private final int priority;
    private final long commitTimeMs;
    private final /*Nullable*/ String debugName;

    public FairPriorityRunnable(Runnable real, int priority, long commitTimeMs) {
        this(real, priority, commitTimeMs, null);
    }

    public FairPriorityRunnable(Runnable real, int priority, long commitTimeMs, String debugName) {
        this.real = real;
        this.priority = priority;
        this.commitTimeMs = commitTimeMs;
        this.debugName = debugName;
    }

    @Override
    public int compareTo(FairPriorityRunnable o) {
        int order;

        //INT_MAX is higher priority
        if ((order = Integer.compare(priority, o.priority)) != 0) {
            return order;
        }

        //Queue semantics. offered first means higher priority.
        return -Long.compare(commitTimeMs, o.commitTimeMs);
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public void run() {
        if (real != null) {
            real.run();
        }
    }

    @Override
    public String toString() {
        return "FairPriorityRunnableWrapper{" +
                "real=" + real +
                ", priority=" + priority +
                ", commitTimeMs=" + commitTimeMs +
                ", debugName='" + debugName + '\'' +
                '}';
    }
}
