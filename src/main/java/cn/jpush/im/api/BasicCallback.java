package cn.jpush.im.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Called back with the outcome of a call: 0 for success, an error code otherwise. By default the result is
 * delivered on the main thread; the library's own callbacks pass false to take it on the thread that has it.
 */
public abstract class BasicCallback {
    private final boolean isRunInUIThread;

    protected BasicCallback() {
        this(true);
    }

    protected BasicCallback(boolean isRunInUIThread) {
        this.isRunInUIThread = isRunInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage);

    /** Delivers the outcome; subclasses hand the results on to their own gotResult. */
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        gotResult(responseCode, responseMessage);
    }

    public final void dispatch(final int responseCode, final String responseMessage, final Object... results) {
        if (isRunInUIThread && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onResult(responseCode, responseMessage, results);
                }
            });
        } else {
            onResult(responseCode, responseMessage, results);
        }
    }

    /** The first result, or null when there is none. */
    protected static Object first(Object[] results) {
        return results != null && results.length > 0 ? results[0] : null;
    }
}
