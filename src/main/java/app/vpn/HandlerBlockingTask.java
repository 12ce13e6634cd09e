package app.vpn;

import android.os.Handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Task that is executed on a particular {@link android.os.Handler} and waits for completion.
 * <p>
 * Inherit from this class and define your task in
 * {@link #call()}. When done, use an instance of this task to schedule it on a Handler such that it
 * runs in the handler's thread and the calling thread is blocked until the task ends.
 * <p>
 * The call will return the result of your task, or throw an {@link java.lang.RuntimeException} with
 * the cause matching the {@link java.lang.Throwable}
 * thrown by your task.
 */
public abstract class HandlerBlockingTask<V> implements Callable<V> {

    /**
     * Run this task on a handler and block until it completes.
     *
     * @param handler for the {@link android.os.Looper} that should execute the task.
     * @return the result of the task
     */
    public final V runOnHandler(Handler handler) {
        try {
            return awaitOnHandler(handler);
        } catch (ExecutionException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    private V awaitOnHandler(Handler handler) throws ExecutionException {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("Handler must not be for current thread");
        }
        boolean interrupted = false;
        FutureTask<V> future = new FutureTask<>(this);
        handler.post(future);
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException iex) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

}
