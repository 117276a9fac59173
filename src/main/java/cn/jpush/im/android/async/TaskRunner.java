/*
 * Wraps one single-thread executor whose daemon thread, named im-worker, does not keep the process
 * alive. submit hands a Callable to it and returns its Future; AsyncResult.call submits through
 * it.
 */
package cn.jpush.im.android.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/** The library's background executor: one thread, so that work submitted in order runs in order. */
public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "im-worker");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskRunner() {
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return EXECUTOR.submit(task);
    }
}
