/*
 * Holds a coroutine context together with an Object array whose length is the constructor's count,
 * and a position starting at 0.
 */
package queue;

import app.support.AppHelper;
import kotlin.coroutines.CoroutineContext;

public final class ContextBuffer {
    public final CoroutineContext context;
    public Object[] buffer;
    public int position;

    public ContextBuffer(CoroutineContext coroutineContext, int i) {
        AppHelper.checkParameterNotNull(coroutineContext, "context");
        this.context = coroutineContext;
        this.buffer = new Object[i];
    }
}
