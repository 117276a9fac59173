package cn.jpush.im.android.helpers;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.api.BasicCallback;

/** TODO(server): conversation calls that go through the server. */
public final class ConversationHelper {
    private ConversationHelper() {
    }

    public static void reportReadMessages(ConversationImpl conversation, int count, String session) { throw new UnsupportedOperationException("TODO"); }

    public static void retractMessage(long serverMessageId, String session, ConversationImpl conversation, Message message, BasicCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void resetAll() { throw new UnsupportedOperationException("TODO"); }
}
