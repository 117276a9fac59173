/*
 * Adds a typed result to BasicCallback. onResult passes the first result, cast to T, to the
 * three-argument gotResult, and the two-argument gotResult forwards with a null result.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

/** Called back with the outcome of a request and what it returned. */
public abstract class RequestCallback<T> extends BasicCallback {
    protected RequestCallback() {
        super();
    }

    protected RequestCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, T result);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        // The cast is unchecked, so a wrong type fails only where the subclass uses the result.
        gotResult(responseCode, responseMessage, (T) first(results));
    }
}
