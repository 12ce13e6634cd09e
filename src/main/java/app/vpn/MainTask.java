/*
 * Subclasses supply call(). runOnHandler runs that call on a Handler's looper thread and blocks
 * the caller until it finishes, then returns its result or rethrows its failure. When the caller
 * is already on that looper, call() runs directly with no posting. Unchecked exceptions pass
 * through unchanged; any other throwable from the task comes back wrapped in a RuntimeException.
 */
package app.vpn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A call that runs on the thread of a given handler while the caller waits for its result.
 */
public abstract class MainTask implements Callable<Object> {
    /**
     * Narrows Callable.call so it declares no checked exception, which lets the direct call below
     * need no try block.
     */
    @Override
    public abstract Object call();

    /**
     * Runs call() on the handler's thread and returns its result. On that thread itself the call
     * runs at once, since waiting for a posted task there would never end.
     */
    public final Object runOnHandler(Handler handler) {
        if (Looper.myLooper() == handler.getLooper()) {
            return call();
        }
        // The FutureTask carries the result, or the exception call threw, back to the waiting
        // thread.
        FutureTask<Object> task = new FutureTask<>(this);
        handler.post(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            // get cleared the interrupt flag, so it is set again before throwing; code further up
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            // A RuntimeException from call is rethrown as is, so callers see the same type as from
            // a direct call. Anything else, such as an Error, is wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
