package app.task;

public final class ProxyTask extends Task {

    public ProxyTask(o0.a_2 delegate, String tag, boolean enabled, String name, boolean daemon) {
        super(name, daemon);

        this.delegate = delegate;
        this.tag = tag;
        this.enabled = enabled;
    }

    final o0.a_2 delegate;
    final String tag;
    final boolean enabled;

    @Override
    public long computeNextExecuteAt() {
        this.delegate.d();
        return -1L;
    }
}
