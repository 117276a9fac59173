/*
 * Turns BasicCallback's results into one onComplete call that also carries a file. The
 * two-argument gotResult always passes a null file, and onResult passes the first result cast to
 * File.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.api.BasicCallback;

import java.io.File;

/** Called back when a download ends, with the file it wrote (null on failure). */
public abstract class DownloadCompletionCallback extends BasicCallback {
    protected DownloadCompletionCallback() {
        super();
    }

    protected DownloadCompletionCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        onComplete(responseCode, responseMessage, null);
    }

    @Override
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        // first(results) is cast to File, so the producer must put the file first.
        onComplete(responseCode, responseMessage, (File) first(results));
    }
}
