package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.chatroom.MessageImpl;

/** Content with parts to fetch from the server; it fetches them itself, and keeps their local paths. */
public abstract class CompoundContent extends MessageContent {
    protected CompoundContent(ContentType contentType) {
        super(contentType);
    }

    public abstract boolean needAutoDownloadWhenReceived();

    public abstract void autoDownloadWhenMsgReceived(MessageImpl message, DownloadCompletionCallback callback);
}
