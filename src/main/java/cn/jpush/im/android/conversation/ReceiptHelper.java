package cn.jpush.im.android.conversation;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.ConversationImpl;

import java.util.Collection;
import java.util.Set;

/** TODO(db): the server ids of the messages each owner has received. */
public final class ReceiptHelper {
    private ReceiptHelper() {
    }

    public static Set<Long> loadMessageIds(String owner) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Long> saveMessageId(long serverMessageId, long time, String owner) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Void> saveMessageIds(ConversationImpl conversation, Collection messages, String owner) { throw new UnsupportedOperationException("TODO"); }
}
