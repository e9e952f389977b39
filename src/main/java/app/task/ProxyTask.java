/*
 * A Task that runs a supplied function each time it is asked for its next execution time.
 */
package app.task;

import kotlin.jvm.functions.Function0;

public final class ProxyTask extends Task {

    public ProxyTask(Function0 delegate, String tag, boolean enabled, String name, boolean daemon) {
        super(name, daemon);

        this.delegate = delegate;
        this.tag = tag;
        this.enabled = enabled;
    }

    final Function0 delegate;
    final String tag;
    final boolean enabled;

    @Override
    public long computeNextExecuteAt() {
        this.delegate.invoke();
        // The same value Task starts nextExecuteAt with.
        return -1L;
    }
}
