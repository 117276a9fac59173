/*
 * Reads and writes conversations through the in-memory ConversationCache and the persistent
 * ConversationStore. A lookup normalizes the app key and tries the cache. On a miss it loads from
 * the store, then stamps the owner name on what it finds and caches it. Updates change the cached
 * object first and then the store, and do nothing when no conversation exists. Group and user
 * refreshes touch only objects already held by cached conversations, copying reloaded rows into
 * them. Group id sets are replaced, not edited in place, under a lock on the group.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.message.PermissionChecker;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The one entry to conversations: the cache in front of ConversationStore. Reads come from the cached
 * conversation when there is one; writes go to the cached object and to the store. Within a session the cache is
 * the source of truth.
 */
public final class ConversationManager {
    // The id sets of a group, and what to do with them.
    private static final int MEMBERS = 0;
    private static final int SILENCED = 1;
    private static final int KEEPERS = 2;
    private static final int SET = 0;
    private static final int ADD = 1;
    private static final int REMOVE = 2;
    private static ConversationManager instance;
    private final ConversationCache cache = ConversationCache.getInstance();

    private ConversationManager() {
    }

    public static synchronized ConversationManager getInstance() {
        if (instance == null) {
            instance = new ConversationManager();
        }
        return instance;
    }

    /** The conversation, or null when there is none. */
    public ConversationImpl getConversation(ConversationType type, String targetId, String appKey) {
        // Normalizes before touching the cache. A single conversation asked for with a null or
        // empty app key is then the same entry as one asked for with the app's own key.
        final String key = appKeyOf(type, appKey);
        final ConversationImpl cached = cache.get(type, targetId, key);
        if (cached != null) {
            return cached;
        }
        final ConversationImpl stored = ConversationStore.queryConversation(type, targetId, key);
        // Caching the stored copy means later reads return this same object, so changes made to it
        // are seen by every holder.
        return stored == null ? null : remember(stored);
    }

    /** The conversation, created (with the given title and time) when there is none. */
    public synchronized ConversationImpl getOrCreateConversationWithTime(ConversationType type, String targetId, String appKey, String title, long time) {
        // The method is synchronized, so two callers of it cannot both miss the lookup and both
        // create the conversation. The title and time are used only when a conversation is
        // created.
        final String key = appKeyOf(type, appKey);
        final ConversationImpl existing = getConversation(type, targetId, key);
        if (existing != null) {
            return existing;
        }
        final ConversationImpl created = ConversationStore.getOrCreate(type, targetId, key, title, time, true);
        return created == null ? null : remember(created);
    }

    public ConversationImpl loadSingleConversation(String username, String appKey) {
        return getConversation(ConversationType.single, username, appKey);
    }

    /** The group's conversation, or null when there is none. */
    public ConversationImpl getOrCreateGroupConversation(long gid) {
        // Looks up only and never creates, returning null when neither the cache nor the store has
        // the group. Groups are keyed without an app key.
        return getConversation(ConversationType.group, String.valueOf(gid), "");
    }

    /** The group's conversation, created when there is none. */
    public ConversationImpl getGroupConversation(long gid) {
        // On a miss, creates the group conversation with no title and the time
        // PermissionChecker.currentTimeMillis gives.
        return getOrCreateConversationWithTime(ConversationType.group, String.valueOf(gid), "", null, PermissionChecker.currentTimeMillis());
    }

    public List<ConversationImpl> getAllConversations() {
        // Starts from a snapshot of the cache and adds only the stored conversations it lacks, so
        // a cached object wins over its stored row. The store is read in full on each call.
        final List<ConversationImpl> all = cache.values();
        for (ConversationImpl stored : ConversationStore.loadAll(new ArrayList<ConversationImpl>())) {
            if (cache.get(stored.getType(), stored.getTargetId(), stored.getTargetAppKey()) == null) {
                all.add(remember(stored));
            }
        }
        return all;
    }

    public AsyncResult<Boolean> deleteConversation(ConversationType type, String targetId, String appKey) {
        final String key = appKeyOf(type, appKey);
        // The conversation is looked up before it leaves the cache because the store delete needs
        // its owner app key. This lookup may load it from the store, only for the removal that
        // follows to drop it again.
        final ConversationImpl conversation = getConversation(type, targetId, key);
        cache.remove(type, targetId, key);
        return ConversationStore.deleteConversation(type, targetId, key, conversation == null ? null : conversation.getOwnerAppKey());
    }

    /** Sets the latest message, or clears it when message is null (keeping the date). */
    public void updateLatestMessage(ConversationType type, String targetId, String appKey, Message message) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation == null) {
            return;
        }
        final MessageContent content = message == null ? null : message.getContent();
        conversation.setLatestMessage(message);
        // With no message, the latest type resets to text and the latest text to empty, while the
        // last-message date stays.
        conversation.setLatestType(message == null ? ContentType.text : message.getContentType());
        // Only text and prompt contents give a preview; every other content type leaves the latest
        // text empty.
        conversation.setLatestText(content instanceof TextContent ? ((TextContent) content).getText()
                : content instanceof PromptContent ? ((PromptContent) content).getPromptText() : "");
        if (message != null) {
            conversation.setLastMsgDate(message.getCreateTime());
        }
        ConversationStore.updateWithMessage(type, targetId, key, message);
    }

    public int getUnreadCount(ConversationType type, String targetId, String appKey) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl cached = cache.get(type, targetId, key);
        // Reads the cache without loading into it; a conversation not yet cached is answered by
        // the store.
        return cached != null ? cached.getUnReadMsgCnt() : ConversationStore.getUnreadCount(type, targetId, key);
    }

    /** Whether the conversation exists; notify posts an unread-count refresh event. */
    public boolean updateUnreadCount(ConversationType type, String targetId, String appKey, int count, boolean notify) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation == null) {
            return false;
        }
        conversation.setUnReadMsgCnt(count);
        ConversationStore.updateUnreadCount(type, targetId, key, count);
        if (notify) {
            // Posted only after both the cached object and the store hold the new count, so
            // subscribers that read the conversation see it.
            EventBus.getDefault().post(new ConversationRefreshEvent(conversation, ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED));
        }
        return true;
    }

    public void clearUnreadCount(ConversationType type, String targetId, String appKey) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation != null) {
            // Zeroes both the cached and the stored count, and posts no event, unlike
            // updateUnreadCount with notify.
            conversation.setUnReadMsgCnt(0);
            ConversationStore.clearUnreadCount(type, targetId, key);
        }
    }

    /** Whether the conversation exists. */
    public boolean updateExtra(ConversationType type, String targetId, String appKey, String extra) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation == null) {
            return false;
        }
        conversation.setConversationExtra(extra);
        ConversationStore.updateExtra(type, targetId, key, extra);
        return true;
    }

    public void setConversationTitle(ConversationType type, String targetId, String appKey, String title) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation != null) {
            conversation.setTitle(title);
            ConversationStore.setTitle(type, targetId, key, title);
        }
    }

    public void setConversationAvatar(ConversationType type, String targetId, String appKey, String avatarPath) {
        final String key = appKeyOf(type, appKey);
        final ConversationImpl conversation = getConversation(type, targetId, key);
        if (conversation != null) {
            conversation.setAvatarPath(avatarPath);
            ConversationStore.setAvatarPath(type, targetId, key, avatarPath);
        }
    }

    /** Refreshes the cached group's info from the group table (the values' keys are that table's columns). */
    public void updateGroupInfo(long gid, ContentValues values) {
        // Only a group already attached to a cached conversation is refreshed; otherwise the group
        // table is not read.
        final GroupBean target = cachedGroup(gid);
        final GroupBean stored = target == null ? null : GroupDao.getGroup(gid);
        if (stored != null) {
            // Copies into the existing object instead of replacing it, so conversations and
            // callers holding it see the new info. The row's id sets replace the cached ones.
            target.copyFrom(stored);
        }
    }

    /** Refreshes the cached single conversation's user from the user table. */
    public void updateUserValues(String username, String appKey, ContentValues values) {
        final String key = appKeyOf(ConversationType.single, appKey);
        final ConversationImpl conversation = cache.get(ConversationType.single, username, key);
        // Only a cached single conversation whose target info is already a GroupMember is
        // refreshed, and only then is the user store read.
        final Object target = conversation == null ? null : conversation.getCachedTargetInfo();
        final GroupMember stored = target instanceof GroupMember ? UserStore.getInstance().getUserByName(username, key) : null;
        if (stored != null) {
            ((GroupMember) target).updateFrom(stored, true, true, true);
        }
    }

    /** After every group was unblocked in the group table. */
    public void resetGroupAtCount() {
        // Touches only groups held by cached conversations.
        for (GroupBean group : cachedGroups()) {
            group.setGroupBlocked(0);
        }
    }

    /** After every group's no-disturb was cleared in the group table. */
    public void resetGroupUnread() {
        for (GroupBean group : cachedGroups()) {
            group.setNoDisturb(0);
        }
        // notifyNoDisturbChanged is called only after every cached group shows no-disturb off.
        IMContext.notifyNoDisturbChanged();
    }

    public void setGroupMembers(long gid, Collection<Long> memberIds) {
        changeIds(gid, MEMBERS, SET, memberIds);
    }

    public void addGroupMembersByIds(long gid, Collection<Long> memberIds) {
        changeIds(gid, MEMBERS, ADD, memberIds);
    }

    public void removeGroupMembersByIds(long gid, Collection<Long> memberIds) {
        changeIds(gid, MEMBERS, REMOVE, memberIds);
    }

    public void setSilencedMembers(long gid, Collection<Long> silencedIds) {
        changeIds(gid, SILENCED, SET, silencedIds);
    }

    public void addSilencedMembers(long gid, Collection<Long> silencedIds) {
        changeIds(gid, SILENCED, ADD, silencedIds);
    }

    public void removeSilencedMembers(long gid, Collection<Long> silencedIds) {
        changeIds(gid, SILENCED, REMOVE, silencedIds);
    }

    public void setKeepers(long gid, Collection<Long> keeperIds) {
        changeIds(gid, KEEPERS, SET, keeperIds);
    }

    public void addKeepers(long gid, Collection<Long> keeperIds) {
        changeIds(gid, KEEPERS, ADD, keeperIds);
    }

    public void removeKeepers(long gid, Collection<Long> keeperIds) {
        changeIds(gid, KEEPERS, REMOVE, keeperIds);
    }

    public void clearCache() {
        // Drops every cached conversation, so the next lookup reloads from the store. Objects
        // handed out earlier are then no longer the ones this manager updates.
        cache.clear();
    }

    // Single conversations without an app key are with the app's own users.
    private static String appKeyOf(ConversationType type, String appKey) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to
        // JCoreInterface.getAppKey. Other types keep the key as given, and the cache ignores it
        // for them.
        return type == ConversationType.single && TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
    }

    private ConversationImpl remember(ConversationImpl conversation) {
        // Stamps the current username as owner on each conversation this manager caches, whether
        // it was loaded, created or listed.
        conversation.setOwnerName(AppContext.getMyUsername());
        cache.put(conversation);
        return conversation;
    }

    // The group info of the cached group conversation, when it is loaded; never fetched here.
    private GroupBean cachedGroup(long gid) {
        // A null app key is fine here because the cache ignores the app key in group keys.
        final ConversationImpl conversation = cache.get(ConversationType.group, String.valueOf(gid), null);
        final Object target = conversation == null ? null : conversation.getCachedTargetInfo();
        return target instanceof GroupBean ? (GroupBean) target : null;
    }

    private List<GroupBean> cachedGroups() {
        final List<GroupBean> groups = new ArrayList<GroupBean>();
        for (ConversationImpl conversation : cache.values()) {
            if (conversation.getCachedTargetInfo() instanceof GroupBean) {
                groups.add((GroupBean) conversation.getCachedTargetInfo());
            }
        }
        return groups;
    }

    // Sets, adds to or removes from one id set of the cached group, copying it so that readers keep a stable set.
    private void changeIds(long gid, int which, int change, Collection<Long> ids) {
        // Worked example with members {1, 2, 3}: REMOVE [2, 5] gives {1, 3}, ADD [3, 4] gives {1,
        // 2, 3, 4}, and SET [7] gives {7}. The LinkedHashSet keeps the old order and appends new
        // ids.
        final GroupBean group = cachedGroup(gid);
        // An uncached group or a null id list changes nothing, while an empty list with SET
        // empties the set.
        if (group == null || ids == null) {
            return;
        }
        // Locking the group serializes changes to its sets, so two concurrent adds cannot each
        // copy the old set and lose each other's ids.
        synchronized (group) {
            final Set<Long> current = which == MEMBERS ? group.getMemberIds() : which == SILENCED ? group.getSilencedIds() : group.getKeeperIds();
            final Set<Long> next = new LinkedHashSet<Long>();
            if (change != SET && current != null) {
                next.addAll(current);
            }
            if (change == REMOVE) {
                next.removeAll(ids);
            } else {
                next.addAll(ids);
            }
            // Publishes a fresh set instead of editing the old one, so a reader already iterating
            // the previous set is unaffected.
            if (which == MEMBERS) {
                group.setGroupMemberIds(next);
            } else if (which == SILENCED) {
                group.setSilencedIds(next);
            } else {
                group.setKeeperIds(next);
            }
        }
    }
}
