package cn.jpush.im.android.message.download;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.chatroom.MessageImpl;

import java.io.File;

/** TODO(server): downloads a message's media through the server into the app's files, then calls back. */
public class MessageQueue {
    public static File localFile(String mediaId) { throw new UnsupportedOperationException("TODO"); }

    public void downloadImage(MessageImpl message, int width, int height, String mediaId, DownloadCompletionCallback callback, boolean isBatchFile) { throw new UnsupportedOperationException("TODO"); }

    public void downloadVoice(MessageImpl message, String mediaId, DownloadCompletionCallback callback, boolean isBatchFile) { throw new UnsupportedOperationException("TODO"); }

    public void downloadFile(MessageImpl message, String mediaId, DownloadCompletionCallback callback) { throw new UnsupportedOperationException("TODO"); }
}
