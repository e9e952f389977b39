/*
 * Base class for named tasks. Each task belongs to at most one TaskQueue and carries a
 * nextExecuteAt time, which starts at -1; subclasses supply computeNextExecuteAt.
 */
package app.task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class Task {

    private TaskQueue queue;

    private final String name;

    private final boolean daemon;

    private long nextExecuteAt;

    public Task(String name, boolean daemon) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.daemon = daemon;
        this.nextExecuteAt = -1L;
    }

    // Bit 1 of the mask means "daemon" was omitted and defaults to true
    public Task(String name, boolean daemon, int i, DefaultConstructorMarker defaultConstructorMarker) {
        // For example, a mask of 2 gives daemon true whatever value was passed; a mask of 0 keeps
        // the passed value.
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

    public final TaskQueue getQueue() {
        return this.queue;
    }

    /**
     * Setting the same queue again does nothing; a task already in another queue throws. No call
     * ever clears the queue.
     */
    public final void setQueue(TaskQueue queue) {
        Intrinsics.checkNotNullParameter(queue, "queue");
        TaskQueue current = this.queue;
        if (current == queue) return;
        if (current == null) {
            this.queue = queue;
        } else {
            throw new IllegalStateException("task is in multiple queues");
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
