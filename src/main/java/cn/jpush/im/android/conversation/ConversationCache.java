/*
 * Keys each conversation by a three-element list of type, target id and app key. Such lists
 * compare and hash by their elements, so they work as map keys. Lookups, puts and removes all
 * build the key the same way, and getInstance lazily creates the one shared instance.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.chatroom.ConversationImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The conversations in memory, by type, target id and, for single conversations, app key. Thread-safe. */
public final class ConversationCache {
    private static ConversationCache instance;
    private final Map<List<Object>, ConversationImpl> conversations = new ConcurrentHashMap<List<Object>, ConversationImpl>();

    private ConversationCache() {
    }

    public static synchronized ConversationCache getInstance() {
        if (instance == null) {
            instance = new ConversationCache();
        }
        return instance;
    }

    // Groups and chat rooms are known by their id alone.
    private static List<Object> key(ConversationType type, String targetId, String appKey) {
        // Every non-single type gets "" here, and so does a single conversation with a null app
        // key, so put and get agree however the caller passes the key.
        final String keyAppKey = type != ConversationType.single ? "" : appKey == null ? "" : appKey;
        return Arrays.<Object>asList(type, String.valueOf(targetId), keyAppKey);
    }

    public ConversationImpl get(ConversationType type, String targetId, String appKey) {
        return conversations.get(key(type, targetId, appKey));
    }

    public void put(ConversationImpl conversation) {
        final ConversationType type = conversation.getType();
        conversations.put(key(type, conversation.getTargetId(), type == ConversationType.single ? conversation.getTargetAppKey() : null), conversation);
    }

    public void remove(ConversationType type, String targetId, String appKey) {
        conversations.remove(key(type, targetId, appKey));
    }

    public List<ConversationImpl> values() {
        // Returns a copy, so callers such as getAllConversations may add to it without changing
        // the cache.
        return new ArrayList<ConversationImpl>(conversations.values());
    }

    public void clear() {
        conversations.clear();
    }
}
