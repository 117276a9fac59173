package cn.jpush.im.android.async;

/** The work that follows an {@link AsyncResult}. */
public interface Continuation<TTaskResult, TContinuationResult> {
    TContinuationResult then(AsyncResult<TTaskResult> task) throws Exception;
}
