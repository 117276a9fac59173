/*
 * Media content that can fetch its file as soon as its message is received.
 * needAutoDownloadWhenReceived is true only when the server holds a media id.
 * autoDownloadWhenMsgReceived downloads through MessageQueue; on success it records the local path
 * and writes the content back into the stored message of an existing conversation. The caller's
 * callback then gets the result, whether the download succeeded or failed.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.message.download.MessageQueue;

import java.io.File;
import java.io.FileNotFoundException;

/** Media content that fetches its own file when its message arrives, and keeps the file's local path. */
public abstract class CompoundContent extends MediaContent {
    protected CompoundContent(ContentType contentType) {
        super(contentType);
    }

    protected CompoundContent(ContentType contentType, File file) throws FileNotFoundException {
        super(contentType, file);
    }

    /** Media the server holds can be fetched as soon as the message arrives. */
    public boolean needAutoDownloadWhenReceived() {
        // A null media id means the server has no copy yet, as with content built from a local
        // file that has not been sent.
        return mediaID != null;
    }

    public void autoDownloadWhenMsgReceived(final MessageImpl message, final DownloadCompletionCallback callback) {
        new MessageQueue().downloadFile(message, mediaID, new DownloadCompletionCallback(false) {
            @Override
            public void onComplete(int responseCode, String responseMessage, File file) {
                // Only code 0 updates the path and the stored message, and on that code file is
                // used without a null check.
                if (responseCode == 0) {
                    setLocalPath(file.getAbsolutePath());
                    // Only an existing conversation is looked up, by the message's target type, id
                    // and app key; when none is found, only the path is updated.
                    ConversationImpl conversation = ConversationManager.getInstance().getConversation(
                            message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                    if (conversation != null) {
                        conversation.updateMessageContent(message, CompoundContent.this);
                    }
                }
                // The caller's callback runs for both success and failure.
                callback.dispatch(responseCode, responseMessage, file);
            }
        });
    }
}
