package queue;

import app.support.AppHelper;

public final class ContextBuffer {
    public final c4.f_2 context;
    public Object[] buffer;
    public int position;

    /**
     * The buffer has a fixed length of i, and position starts at 0.
     */
    public ContextBuffer(c4.f_2 coroutineContext, int i) {
        AppHelper.checkParameterNotNull(coroutineContext, "context");
        this.context = coroutineContext;
        this.buffer = new Object[i];
    }
}
