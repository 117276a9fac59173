package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.chatroom.ConversationImpl;

import java.util.List;

/** TODO(db): the conversations in memory, by type, target id and app key. */
public final class ConversationCache {
    public static synchronized ConversationCache getInstance() { throw new UnsupportedOperationException("TODO"); }

    public ConversationImpl get(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public void put(ConversationImpl conversation) { throw new UnsupportedOperationException("TODO"); }

    public void remove(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public List<ConversationImpl> values() { throw new UnsupportedOperationException("TODO"); }

    public void clear() { throw new UnsupportedOperationException("TODO"); }
}
