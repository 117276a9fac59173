package cn.jpush.im.android.conversation;

import android.content.ContentValues;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.ConversationImpl;

import java.util.Collection;
import java.util.List;

/** TODO(db): the one entry to conversations: the cache in front of ConversationStore. */
public final class ConversationManager {
    public static synchronized ConversationManager getInstance() { throw new UnsupportedOperationException("TODO"); }

    /** The conversation, or null when there is none. */
    public ConversationImpl getConversation(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    /** The conversation, created (with the given title and time) when there is none. */
    public ConversationImpl getOrCreateConversationWithTime(ConversationType type, String targetId, String appKey, String title, long time) { throw new UnsupportedOperationException("TODO"); }

    public ConversationImpl loadSingleConversation(String username, String appKey) { throw new UnsupportedOperationException("TODO"); }

    /** The group's conversation, or null when there is none. */
    public ConversationImpl getOrCreateGroupConversation(long gid) { throw new UnsupportedOperationException("TODO"); }

    /** The group's conversation, created when there is none. */
    public ConversationImpl getGroupConversation(long gid) { throw new UnsupportedOperationException("TODO"); }

    public List<ConversationImpl> getAllConversations() { throw new UnsupportedOperationException("TODO"); }

    public AsyncResult<Boolean> deleteConversation(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public void updateLatestMessage(ConversationType type, String targetId, String appKey, Message message) { throw new UnsupportedOperationException("TODO"); }

    public int getUnreadCount(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public boolean updateUnreadCount(ConversationType type, String targetId, String appKey, int count, boolean notify) { throw new UnsupportedOperationException("TODO"); }

    public void clearUnreadCount(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) { throw new UnsupportedOperationException("TODO"); }

    public void setConversationTitle(ConversationType type, String targetId, String appKey, String title) { throw new UnsupportedOperationException("TODO"); }

    public void setConversationAvatar(ConversationType type, String targetId, String appKey, String avatarPath) { throw new UnsupportedOperationException("TODO"); }

    public void updateGroupInfo(long gid, ContentValues values) { throw new UnsupportedOperationException("TODO"); }

    public void updateUserValues(String username, String appKey, ContentValues values) { throw new UnsupportedOperationException("TODO"); }

    public void resetGroupAtCount() { throw new UnsupportedOperationException("TODO"); }

    public void resetGroupUnread() { throw new UnsupportedOperationException("TODO"); }

    public void addGroupMembers(long gid, Collection<Long> memberIds) { throw new UnsupportedOperationException("TODO"); }

    public void addGroupMembersByIds(long gid, Collection<Long> memberIds) { throw new UnsupportedOperationException("TODO"); }

    public void removeGroupMembersByIds(long gid, Collection<Long> memberIds) { throw new UnsupportedOperationException("TODO"); }

    public void removeGroupMembers(long gid, Collection<Long> silencedIds) { throw new UnsupportedOperationException("TODO"); }

    public void checkGroupMembers(long gid, Collection<Long> silencedIds) { throw new UnsupportedOperationException("TODO"); }

    public void setGroupMuteList(long gid, Collection<Long> silencedIds) { throw new UnsupportedOperationException("TODO"); }

    public void updateGroupMembers(long gid, Collection<Long> keeperIds) { throw new UnsupportedOperationException("TODO"); }

    public void addGroupMuteMembers(long gid, Collection<Long> keeperIds) { throw new UnsupportedOperationException("TODO"); }

    public void removeGroupMuteMembers(long gid, Collection<Long> keeperIds) { throw new UnsupportedOperationException("TODO"); }

    public void clearCache() { throw new UnsupportedOperationException("TODO"); }
}
