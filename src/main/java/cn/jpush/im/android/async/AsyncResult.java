/*
 * Represents work whose outcome arrives later, as a result or an exception, and lets follow-up
 * work be chained onto it. call runs a Callable on TaskRunner's worker thread and completes there,
 * while forResult completes at once. continueWith and continueWithTask each return a new
 * AsyncResult, which whenCompleted fills once this one completes, so chains pass from task to
 * task. Only the first complete counts; state sits under one lock, but queued continuations run
 * outside it.
 */
package cn.jpush.im.android.async;

import cn.jpush.im.android.message.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The result of a piece of work that may still be running. Continuations run once it completes, on the
 * thread that completes it (or at once, on the caller's thread, when it has already completed).
 */
public class AsyncResult<TResult> {
    private static final String TAG = "AsyncResult";

    private final Object lock = new Object();
    private boolean completed;
    private TResult result;
    private Exception error;
    /**
     * Holds the queued runnables until completion, when complete swaps the list to null.
     * whenCompleted checks the completed flag under the same lock, so nothing is added after the
     * swap.
     */
    private List<Runnable> continuations = new ArrayList<Runnable>();

    public static <TResult> AsyncResult<TResult> forResult(TResult value) {
        AsyncResult<TResult> task = new AsyncResult<TResult>();
        task.complete(value, null);
        return task;
    }

    /** Runs the callable on the background executor. */
    public static <TResult> AsyncResult<TResult> call(final Callable<TResult> callable) {
        final AsyncResult<TResult> task = new AsyncResult<TResult>();
        TaskRunner.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    task.complete(callable.call(), null);
                } catch (Exception e) {
                    // A throwing callable still completes the task, with a null result and the
                    // exception, so its continuations fire.
                    task.complete(null, e);
                }
                return null;
            }
        });
        return task;
    }

    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    public Exception getError() {
        synchronized (lock) {
            return error;
        }
    }

    /**
     * The continuation runs whether this task succeeded or failed, so it must check getError
     * itself. If it throws, the exception is logged and becomes the error of the returned result.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> continueWith(
            final Continuation<TResult, TContinuationResult> continuation) {
        final AsyncResult<TContinuationResult> next = new AsyncResult<TContinuationResult>();
        whenCompleted(new Runnable() {
            @Override
            public void run() {
                try {
                    next.complete(continuation.then(AsyncResult.this), null);
                } catch (Exception e) {
                    Logger.error(TAG, "continuation failed", e);
                    next.complete(null, e);
                }
            }
        });
        return next;
    }

    public <TContinuationResult> AsyncResult<TContinuationResult> continueWithTask(
            final Continuation<TResult, AsyncResult<TContinuationResult>> continuation) {
        final AsyncResult<TContinuationResult> next = new AsyncResult<TContinuationResult>();
        whenCompleted(new Runnable() {
            @Override
            public void run() {
                try {
                    AsyncResult<TContinuationResult> inner = continuation.then(AsyncResult.this);
                    // A continuation that returns no task completes the chain at once, with a null
                    // result and no error.
                    if (inner == null) {
                        next.complete(null, null);
                        return;
                    }
                    inner.whenCompleted(new Runnable() {
                        @Override
                        public void run() {
                            // The outer result mirrors the inner task's result and error once the
                            // inner task completes.
                            next.complete(inner.getResult(), inner.getError());
                        }
                    });
                } catch (Exception e) {
                    Logger.error(TAG, "continuation failed", e);
                    next.complete(null, e);
                }
            }
        });
        return next;
    }

    private void whenCompleted(Runnable runnable) {
        synchronized (lock) {
            if (!completed) {
                continuations.add(runnable);
                return;
            }
        }
        runnable.run();
    }

    private void complete(TResult value, Exception failure) {
        List<Runnable> pending;
        synchronized (lock) {
            // A second completion, for example a late exception, is dropped, and the first value
            // and error stay.
            if (completed) {
                return;
            }
            completed = true;
            result = value;
            error = failure;
            pending = continuations;
            continuations = null;
        }
        // Runs the queued continuations in the order they were added, on the completing thread,
        // after the lock is released.
        for (Runnable runnable : pending) {
            runnable.run();
        }
    }
}
