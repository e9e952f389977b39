package app.task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Task {

    /**
     * Set at most once; see setQueue.
     */
    private d_2 queue;

    private final String name;

    private final boolean daemon;

    private long nextExecuteAt;

    public Task(String name, boolean daemon) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.daemon = daemon;
        // Stays -1 until setNextExecuteAt stores a value.
        this.nextExecuteAt = -1L;
    }

    // Bit 1 of the mask means "daemon" was omitted and defaults to true
    public Task(String name, boolean daemon, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(name, (i & 2) != 0 ? true : daemon);
    }

    public final boolean isDaemon() {
        return this.daemon;
    }

    public final String getName() {
        return this.name;
    }

    public final long getNextExecuteAt() {
        return this.nextExecuteAt;
    }

    public final d_2 getQueue() {
        return this.queue;
    }

    /**
     * Setting the same queue again does nothing. A task already in another queue throws, so a task
     * belongs to one queue only.
     */
    public final void setQueue(d_2 queue) {
        Intrinsics.checkNotNullParameter(queue, "queue");
        d_2 current = this.queue;
        if (current == queue) return;
        boolean unassigned = current == null;
        if (unassigned) {
            this.queue = queue;
        } else {
            throw new IllegalStateException("task is in multiple queues".toString());
        }
    }

    public abstract long computeNextExecuteAt();

    public final void setNextExecuteAt(long nextExecuteAt) {
        this.nextExecuteAt = nextExecuteAt;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
