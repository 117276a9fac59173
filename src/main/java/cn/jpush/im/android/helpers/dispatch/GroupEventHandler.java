/*
 * Applies server event notifications to local state. syncEvents walks a batch, skips events that
 * fail the permission check or that EventSyncRecorder already holds, and branches on the event
 * type. Account events post LoginStateChangeEvent and related events and end the session; contact
 * events resolve the sender's username and post a ContactNotifyEvent; retraction events turn the
 * stored message into a prompt. Group events first resolve their target uids to names. A handler
 * then rewrites the group row through GroupDao, mirrors the change into the ConversationManager
 * cache once the row update succeeds, and inserts an event message into the group conversation.
 * Each event that reaches the switch is marked synced, and the batch callback runs once at the
 * end.
 */
package cn.jpush.im.android.helpers.dispatch;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupEventContent;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.conversation.UserStore;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.ConversationHelper;
import cn.jpush.im.android.helpers.SessionCleaner;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.android.protocol.model.MessageProto.EventNotification;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The five group handlers that take the instance lock (updateSilence, handleMemberExit,
 * updateKeepers, handleMemberRemoved, handleMemberAdd) exclude one another on this instance. Two
 * events for the same group therefore cannot interleave their read-modify-write of the stored id
 * sets. The static helpers dispatchMemberAdded and handleMessageRetract take no lock.
 */
public class GroupEventHandler extends EventHandler {
    /**
     * Shared lookup table, addressed only by index throughout the handler. The same entry is
     * reused for one role: strings[1] is the integer column whose non-zero value suppresses event
     * messages, strings[3] and strings[4] are passed to every receiveMessage/postMessageEvent
     * pair, and strings[2], strings[7] and strings[9] are the keeper, silenced and member id
     * columns.
     */
    static final String[] strings;
    static final String logTag;
    /**
     * Read only by the friend-request branch (cases 5 and 6), one entry for each of its two log
     * lines.
     */
    private static final String[] contactLogStrings;
    /**
     * Read only inside the resolveUserIds callback of the group branch, to log the resolved names
     * and a failed resolution.
     */
    private static final String[] resolveLogStrings;

    static {
        // Each table is decoded once, when the class loads, with its own five-value key. The
        // tables therefore do not share positions or keys, and an index into one means nothing in
        // another.
        strings = decodeAll(new String[] {
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        }, 108, 99, 59, 48, 105);
        logTag = GroupEventHandler.class.getSimpleName();
        contactLogStrings = decodeAll(new String[] {"", ""}, 31, 81, 93, 21, 105);
        resolveLogStrings = decodeAll(new String[] {"", "", "", ""}, 35, 73, 73, 104, 80);
    }

    /**
     * Returns a new array of the same length and order, so entry i of the result always comes from
     * encoded[i]; the input array is left untouched.
     */
    private static String[] decodeAll(String[] encoded, int mask0, int mask1, int mask2, int mask3, int mask4) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index], mask0, mask1, mask2, mask3, mask4);
        }
        return decoded;
    }

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String value, int mask0, int mask1, int mask2, int mask3, int mask4) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The key cycles every five characters, so for example the character at position 7
            // uses mask2 (7 % 5 = 2) and position 10 uses mask0.
            switch (index % 5) {
                case 0:
                    mask = mask0;
                    break;
                case 1:
                    mask = mask1;
                    break;
                case 2:
                    mask = mask2;
                    break;
                case 3:
                    mask = mask3;
                    break;
                default:
                    mask = mask4;
                    break;
            }
            // XOR is its own inverse, so running the same five masks over the output again gives
            // back the input.
            chars[index] = (char) (mask ^ chars[index]);
        }
        // Interning makes equal decoded strings share one instance across all three tables.
        return new String(chars).intern();
    }

    // Contact events: a friend request (5), its answer (6), the friend list changed (7).
    static boolean isContactType(int type) {
        return 5 <= type && type <= 7;
    }

    // System events: logged out (1), password changed (2), a list or the user's info changed (37 to 40),
    // a message retracted (55).
    static boolean isSystemType(int type) {
        return type == 1 || type == 2 || (37 <= type && type <= 40) || type == 55;
    }

    /**
     * Converts the owner id text with SqlUtils.toLongId and writes it to the owner column only
     * when the result is non-zero, so a result of 0 leaves the stored owner unchanged. The id is
     * returned even when it is 0, and handleMemberExit uses it to strip the new owner from the
     * keeper set.
     */
    private static long storeNewOwnerId(ContentValues values, String ownerIdText) {
        long ownerId = SqlUtils.toLongId(ownerIdText);
        if(0 != ownerId) {
            values.put(strings[5], ownerId);
        }
        return ownerId;
    }

    /**
     * Member sets are updated on disk first and in the cache only when updateGroupById reports
     * success, so the cache never holds ids the row lacks. With replaceMembers true, memberSet is
     * taken as the complete membership and replaces the cached set; with it false, only memberIds
     * are added to the cache. A null memberSet skips storage entirely, but the event message is
     * still considered.
     */
    private static void dispatchMemberAdded(long operatorId, long gid, long eventId, long eventTime,
            List<Long> memberIds, List<String> newMembersStr, Set<Long> memberSet, boolean replaceMembers
            , String strIds) {
        if (memberSet != null) {
            ContentValues values = new ContentValues();
            // The whole set is written as one id string, which overwrites the previous column
            // value rather than appending to it.
            values.put(strings[9], ExtrasUtil.toIdString(memberSet));
            if (GroupDao.updateGroupById(gid, values)) {
                if (replaceMembers) {
                    ConversationManager.getInstance().setGroupMembers(gid, memberSet);
                } else {
                    ConversationManager.getInstance().addGroupMembersByIds(gid, memberIds);
                }
            } else {
                Logger.warn(logTag, strings[12]);
            }
        }
        // create may return null; both conversation checks below test for that, so a null content
        // means no message is inserted and nothing is posted.
        GroupEventContent contentObj = GroupEventContent.create(gid, operatorId
                , EventNotificationContent.EventNotificationType.group_member_added, memberIds, newMembersStr, memberSet);

        ConversationImpl conversation = ConversationManager.getInstance()
                .getOrCreateGroupConversation(gid);
        // The flag is read from the group row; any value other than 0 suppresses the member-added
        // message, whoever was added.
        int flag = GroupDao.queryIntColumn(gid, strings[1]);
        if (null == conversation && 0 == flag && null != contentObj) {
            // Falls back to a plain lookup when getOrCreateGroupConversation returns null, under
            // the same conditions as the posting check below.
            conversation = ConversationManager.getInstance().getGroupConversation(gid);
        }
        if (null != conversation && 0 == flag && null != contentObj) {
            // strIds, the event's extra text, travels on the content object so the message carries
            // the same id list the server sent.
            contentObj.setExtra(strIds);
            // The event's own time and id are used as the message time and id, so the inserted
            // message sorts by server event time.
            Message eventMsg = conversation.receiveMessage(contentObj,"", strings[4], "", eventTime, eventId,"");
            MessageNotifier.getInstance().postMessageEvent(0,
                    strings[3], eventMsg);
        }
    }

    /**
     * Applies a silence change. An extra of 1 adds memberIds to the stored silenced set and 2
     * removes them. For example, stored {3, 5} with memberIds [5, 8] becomes {3, 5, 8} for extra 1
     * and {3} for extra 2. Any other extra rewrites the set unchanged and leaves eventType null
     * for create. The cache follows only after the row update succeeds.
     */
    private synchronized void updateSilence(long operatorId, final long gid, long eventId,
            List<Long> memberIds, List<String> newMembersStr, long eventTime, int extra) {
        GroupEventContent contentObj = null;
        Set<Long> silencedIds = GroupDao.getSilencedIds(gid);
        if (silencedIds != null) {
            ContentValues values = new ContentValues();
            if (extra == 1) {
                silencedIds.addAll(memberIds);
            } else if (extra == 2) {
                silencedIds.removeAll(memberIds);
            }
            values.put(strings[7], ExtrasUtil.toIdString(silencedIds));
            if (GroupDao.updateGroupById(gid, values)) {
                if (extra == 1) {
                    ConversationManager.getInstance().addSilencedMembers(gid, memberIds);
                } else if (extra == 2) {
                    ConversationManager.getInstance().removeSilencedMembers(gid, memberIds);
                }
            }
        }
        // A target who is the current user makes the message go through even when the group's flag
        // is non-zero, so users still see their own silencing.
        boolean isCurrentUser = memberIds.contains(AppContext.getMyUid());
        ConversationImpl conversation = ConversationManager.getInstance()
                .getOrCreateGroupConversation(gid);
        int flag = GroupDao.queryIntColumn(gid, strings[1]);
        // Unlike updateKeepers, a missing stored silenced set does not stop the event message;
        // only the storage step is skipped.
        if (null == conversation && (0 == flag || isCurrentUser)) {
            conversation = ConversationManager.getInstance().getGroupConversation(gid);
        }
        if (null != conversation && (0 == flag || isCurrentUser)) {
            EventNotificationContent.EventNotificationType eventType = null;
            if (extra == 1) {
                eventType = EventNotificationContent.EventNotificationType.group_member_keep_silence;
            } else if (extra == 2) {
                eventType = EventNotificationContent.EventNotificationType
                        .group_member_keep_silence_cancel;
            }
            contentObj = GroupEventContent.create(gid, operatorId, eventType, memberIds, newMembersStr, null);
            if (null != contentObj) {
                Message eventMsg = conversation.receiveMessage(contentObj,"", strings[4], "", eventTime, eventId,"");
                MessageNotifier.getInstance().postMessageEvent(0,
                        strings[3], eventMsg);
            }
        } else {
            Logger.debug(logTag, strings[6]);
        }

    }

    /**
     * Handles members leaving. Their ids are removed from the member, silenced and keeper sets,
     * and all changes go into one ContentValues, so a single updateGroupById either writes
     * everything or nothing. ownerIdText is the event description and names the owner after the
     * exit. For example, members {1, 2, 3}, keepers {2, 3}, memberIds [1] and an owner text giving
     * 2 end as members {2, 3}, keepers {3} and owner 2.
     */
    private synchronized void handleMemberExit(long operatorId, long gid, long eventId, List<Long> memberIds,
                                               List<String> newMembersStr, long eventTime, String ownerIdText) {
        GroupEventContent contentObj = null;
        Set<Long> memberSet = GroupDao.getGroupMemberIds(gid);
        if (null != memberSet) {
            memberSet.removeAll(memberIds);
            ContentValues values = new ContentValues();
            values.put(strings[9], ExtrasUtil.toIdString(memberSet));
            Set<Long> silencedIds = GroupDao.getSilencedIds(gid);
            if (null != silencedIds) {
                silencedIds.removeAll(memberIds);
                values.put(strings[7], ExtrasUtil.toIdString(silencedIds));
            }
            long newOwnerId = storeNewOwnerId(values, ownerIdText);
            Set<Long> keeperIds = GroupDao.getKeeperIds(gid);
            if(null != keeperIds) {
                keeperIds.removeAll(memberIds);
                // The new owner is dropped from the keeper set, so the same id is never both owner
                // and keeper.
                keeperIds.remove(newOwnerId);
                values.put(strings[2], ExtrasUtil.toIdString(keeperIds));
            }
            if (GroupDao.updateGroupById(gid, values)) {
                ConversationManager.getInstance().removeGroupMembersByIds(gid, memberIds);
                if (null != silencedIds) {
                    ConversationManager.getInstance().removeSilencedMembers(gid, memberIds);
                }
                if(null != keeperIds) {
                    // The cache removal list is the new owner followed by the leaving ids,
                    // matching what was removed from the stored keeper set.
                    List<Long> fullList = new ArrayList<Long>();
                    fullList.add(newOwnerId);
                    fullList.addAll(memberIds);
                    ConversationManager.getInstance().removeKeepers(gid, fullList);
                }
            } else {
                Logger.warn(logTag, strings[8]);
            }
        }

        boolean isCurrentUser = memberIds.contains(AppContext.getMyUid());
        // The flag is read before the reset below. Reading it afterwards would always give 0 when
        // the current user leaves, and the posting decision would lose the group's earlier value.
        int flag = GroupDao.queryIntColumn(gid, strings[1]);
        if (isCurrentUser) {
            // When the current user is among those leaving, the columns strings[1] and strings[10]
            // are reset to 0 for this group through updateGroup.
            ContentValues values = new ContentValues();
            values.put(strings[1], 0);
            values.put(strings[10], 0);
            GroupDao.updateGroup(gid, values);
        }

        ConversationImpl conversation = ConversationManager.getInstance()
                .getOrCreateGroupConversation(gid);
        if (null == conversation && 0 == flag && !isCurrentUser) {
            conversation = ConversationManager.getInstance().getGroupConversation(gid);
        }
        // The exit message is posted when the flag is 0 or the current user left, so a user sees
        // their own departure even from a group whose flag is set.
        if (null != conversation && (0 == flag || isCurrentUser)) {
            contentObj = GroupEventContent.create(gid, operatorId
                    , EventNotificationContent.EventNotificationType.group_member_exit, memberIds, newMembersStr, null);
            if (null != contentObj) {
                Message eventMsg =
                        conversation.receiveMessage(contentObj,"", strings[4], "", eventTime, eventId,"");
                MessageNotifier.getInstance().postMessageEvent(0,
                        strings[3], eventMsg);
            }
        } else {
            Logger.debug(logTag, strings[11]);
        }
    }

    /**
     * Same add/remove scheme as updateSilence, applied to the keeper set: an extra of 1 adds
     * memberIds, 2 removes them. Here the whole message step sits inside the stored-set check, so
     * a group with no stored keeper set gets neither a row update nor an event message.
     */
    private synchronized void updateKeepers(long operatorId, final long gid, long eventId,
            List<Long> memberIds, List<String> newMembersStr, long eventTime, int extra) {
        GroupEventContent contentObj = null;
        Set<Long> keeperIds = GroupDao.getKeeperIds(gid);
        if (keeperIds != null) {
            ContentValues values = new ContentValues();
            if (extra == 1) {
                keeperIds.addAll(memberIds);
            } else if (extra == 2) {
                keeperIds.removeAll(memberIds);
            }
            values.put(strings[2], ExtrasUtil.toIdString(keeperIds));
            if (GroupDao.updateGroupById(gid, values)) {
                if (extra == 1) {
                    ConversationManager.getInstance().addKeepers(gid, memberIds);
                } else if (extra == 2) {
                    ConversationManager.getInstance().removeKeepers(gid, memberIds);
                }
            }

            // Being one of the targets lets the current user's message through regardless of the
            // group flag.
            boolean isCurrentUser = memberIds.contains(AppContext.getMyUid());
            ConversationImpl conversation = ConversationManager.getInstance()
                    .getOrCreateGroupConversation(gid);
            int flag = GroupDao.queryIntColumn(gid, strings[1]);
            if (null == conversation && (0 == flag || isCurrentUser)) {
                conversation = ConversationManager.getInstance().getGroupConversation(gid);
            }
            if (null != conversation && (0 == flag || isCurrentUser)) {
                EventNotificationContent.EventNotificationType eventType = null;
                if (extra == 1) {
                    eventType = EventNotificationContent.EventNotificationType.group_keeper_added;
                } else if (extra == 2) {
                    eventType = EventNotificationContent.EventNotificationType
                            .group_keeper_removed;
                }
                contentObj = GroupEventContent.create(gid, operatorId, eventType, memberIds, newMembersStr, null);
                if (null != contentObj) {
                    Message eventMsg = conversation.receiveMessage(contentObj,"", strings[4], "", eventTime, eventId,"");
                    MessageNotifier.getInstance().postMessageEvent(0,
                            strings[3], eventMsg);
                }
            } else {
                Logger.debug(logTag, strings[24]);
            }
        }
    }

    /**
     * Handles members removed by another user. The member, silenced and keeper sets are pruned as
     * in handleMemberExit. The owner text is stored, but its id is not taken out of the keeper
     * set, and only memberIds are removed from the cached keepers.
     */
    private synchronized void handleMemberRemoved(long operatorId, long gid, long eventId,
            List<Long> memberIds, List<String> newMembersStr, long eventTime, String ownerIdText) {
        GroupEventContent contentObj = null;
        Set<Long> memberSet = GroupDao.getGroupMemberIds(gid);
        if (null != memberSet) {
            memberSet.removeAll(memberIds);
            ContentValues values = new ContentValues();
            values.put(strings[9], ExtrasUtil.toIdString(memberSet));
            Set<Long> silencedIds = GroupDao.getSilencedIds(gid);
            if (null != silencedIds) {
                silencedIds.removeAll(memberIds);
                values.put(strings[7], ExtrasUtil.toIdString(silencedIds));
            }
            Set<Long> keeperIds = GroupDao.getKeeperIds(gid);
            if(null != keeperIds) {
                keeperIds.removeAll(memberIds);
                values.put(strings[2], ExtrasUtil.toIdString(keeperIds));
            }
            storeNewOwnerId(values, ownerIdText);
            if (GroupDao.updateGroupById(gid, values)) {
                ConversationManager.getInstance().removeGroupMembersByIds(gid, memberIds);
                if (null != silencedIds) {
                    ConversationManager.getInstance().removeSilencedMembers(gid, memberIds);
                }
                if (null != keeperIds) {
                    ConversationManager.getInstance().removeKeepers(gid, memberIds);
                }
            }
        }

        boolean isCurrentUser = memberIds.contains(AppContext.getMyUid());
        // Read before the reset that follows, for the same reason as in handleMemberExit: the
        // posting check needs the group's value from before the current user was removed.
        int flag = GroupDao.queryIntColumn(gid, strings[1]);
        if (isCurrentUser) {
            ContentValues values = new ContentValues();
            values.put(strings[1], 0);
            values.put(strings[10], 0);
            GroupDao.updateGroup(gid, values);
        }

        ConversationImpl conversation = ConversationManager.getInstance()
                .getOrCreateGroupConversation(gid);
        // Here the fallback lookup is also allowed when the current user was removed, matching the
        // posting condition on the next check.
        if (null == conversation && (0 == flag || isCurrentUser)) {
            conversation = ConversationManager.getInstance().getGroupConversation(gid);
        }
        if (null != conversation && (0 == flag || isCurrentUser)) {
            contentObj = GroupEventContent.create(gid, operatorId
                    , EventNotificationContent.EventNotificationType.group_member_removed, memberIds, newMembersStr, null);
            if (null != contentObj) {
                Message eventMsg =
                        conversation.receiveMessage(contentObj,"", strings[4], "", eventTime, eventId,"");
                MessageNotifier.getInstance().postMessageEvent(0,
                        strings[3], eventMsg);
            }
        } else {
            Logger.debug(logTag, strings[14]);
        }
    }

    /**
     * Replaces a retracted message with a prompt. A group id of 0 means a one-to-one retraction,
     * so the conversation is looked up by the target user's name and app key; otherwise the group
     * conversation is used. The prompt text is strings[18] when the current user sent the
     * retraction, and otherwise the operator's display name followed by strings[17].
     */
    static void handleMessageRetract(EventNotification item, GroupMember operator, GroupMember target) {

        long gid = item.getGroupId();
        long msgId =  item.getMsgId();
        ConversationImpl conversationImpl = null;
        if(gid == 0) {
            conversationImpl = ConversationManager.getInstance().loadSingleConversation(target.getUserName()
                    , target.getAppKey());
        } else {
            conversationImpl = ConversationManager.getInstance().getOrCreateGroupConversation(gid);

        }
        // Without a conversation there is nothing to update, and the message id is not recorded
        // either, because the method returns before the last line.
        if(null == conversationImpl) {
            Logger.warn(logTag, strings[16]);
            return;
        }

        MessageImpl msg = (MessageImpl) conversationImpl.getMessage(msgId);
        if(null != msg) {
            String tip;
            if(AppContext.getMyUid() == item.getFromUid()) {
                tip = strings[18];
            } else {
                String fromStr = operator.getDisplayName(true);
                tip = fromStr + strings[17];
            }
            PromptContent content = new PromptContent(tip, PromptContent.PromptType.message_retract);

            Logger.info(logTag, strings[19] + content.getPromptText());
            // The content is swapped in place on the stored message; the MessageRetractEvent then
            // carries that same message object.
            conversationImpl.updateMessageContent(msg, content);
            EventBus.getDefault().post(new MessageRetractEvent(conversationImpl, msg));
            //如果被撤回的消息等于最新消息，需要更新会话列表
            if(msgId == conversationImpl.getLatestMessage().getServerMessageId()) {
                MessageNotifier.getInstance().showNotificationFor(msg);
                ConversationManager.getInstance().updateLatestMessage(conversationImpl.getType(),
                        conversationImpl.getTargetId(), conversationImpl.getTargetAppKey(), msg);
            }

        } else {
            Logger.info(logTag, strings[20]);
        }

        // Runs whether or not the message was found locally, so the retracted id is recorded as
        // received with the event's time.
        conversationImpl.addReceivedMessageId(msgId, item.getEventTime());
    }

    /**
     * Handles members added. When the current user is among them, GetGroupInfoTask fetches the
     * group, and on status 0 the server's member set replaces the cached one. On failure, the
     * stored set plus the new ids is used, or an empty set when nothing is stored. Otherwise the
     * new ids are merged into the stored set and added to the cache. A myId of 0 always takes the
     * local path. The parameters are final because the anonymous callback reads them.
     */
    final synchronized void handleMemberAdd(final long operatorId, final long gid,
                                            final long eventId, final List<Long> memberIds,
                                            final List<String> memberNames, final long eventTime,
                                            final String strIds) {

        long myId = AppContext.getMyUid();
        if (0 != myId && memberIds.contains(myId)) {
            Logger.info(GroupEventHandler.logTag, strings[15]);
            new GetGroupInfoTask(gid, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int status, String desc, GroupInfo groupInfo) {
                    Set<Long> memberSet;
                    if (status == 0) {
                        // The cast relies on the task returning a GroupBean; its member ids become
                        // the full membership, hence replaceMembers true below.
                        memberSet = ((GroupBean) groupInfo).getMemberIds();
                    } else {
                        memberSet = GroupDao.getGroupMemberIds(gid);
                        if (null != memberSet && !memberSet.isEmpty()) {
                            memberSet.addAll(memberIds);
                        } else {
                            // With no stored members, an empty set is passed, so
                            // dispatchMemberAdded still writes the row and replaces the cached
                            // members.
                            memberSet = new LinkedHashSet<Long>();
                        }
                    }
                    dispatchMemberAdded(operatorId, gid, eventId, eventTime, memberIds, memberNames
                            , memberSet, true, strIds);
                }
            }, true, false).execute();
        } else {
            // A null stored set is passed on as null, which makes dispatchMemberAdded skip
            // storage. An empty set is passed unchanged, so the column is rewritten empty while
            // the cache still gains memberIds.
            Set<Long> memberSet = GroupDao.getGroupMemberIds(gid);
            if (null != memberSet && !memberSet.isEmpty()) {
                memberSet.addAll(memberIds);
            }
            dispatchMemberAdded(operatorId, gid, eventId, eventTime, memberIds, memberNames
                    , memberSet, false, strIds);
        }
    }
    
	@Override
	protected final void recordEvents(String source, List<EventNotification> events, int count) {
	}

	@Override
	protected final void syncEvents(final List<EventNotification> events, BasicCallback callback) {
		for(final EventNotification item : events) {
            // The permission check runs for every event. A failing event is skipped before
            // markEventSynced, so it is not recorded as synced.
            if (!PermissionChecker.check(strings[38])) {
                Logger.warn(logTag, strings[31]);
                continue;
            }

            // The dedup key uses the group id only for the group event types; every other type is
            // keyed under 0, so their event ids share one space.
            long gid = 0;
            int eventType = item.getEventType();
            boolean isGroupEvent = eventType == 8 ||
                    eventType == 10 ||
                    eventType == 11 ||
                    eventType == 9 ||
                    eventType == 12 ||
                    eventType == 65 ||
                    eventType == 80 ||
                    eventType == 82;
            if(isGroupEvent) {
                gid = item.getGroupId();
            }

            Logger.verbose(logTag, strings[34] + item.getEventId());
            // Already-synced events are skipped whole, so replaying a batch does not post the same
            // events twice.
            if (EventSyncRecorder.getInstance().isEventSynced(gid, item.getEventId())) {
                Logger.debug(logTag, strings[25] + item.getEventId());
                continue;
            }
            switch (item.getEventType()) {
                case 1: {
                    // myInfo is fetched before logout or the session reset, so the posted events
                    // still carry the user's info.
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    long operatorId = item.getFromUid();
                    // An operator id of 0 takes the disabled/deleted branch. An extra of 1 reports
                    // the account as disabled; any other extra reports it deleted and also posts
                    // UserDeletedEvent. This branch clears the session and resets conversation
                    // state directly instead of calling logout.
                    if(0 == operatorId) {
                        Logger.debug(logTag, strings[28]);
                        if(item.getExtra() == 1) {
                            EventBus.getDefault().post(new LoginStateChangeEvent(myInfo
                                    , LoginStateChangeEvent.Reason.user_disabled));
                        } else {
                            EventBus.getDefault().post(new UserDeletedEvent(myInfo));
                            EventBus.getDefault().post(new LoginStateChangeEvent(myInfo
                                    , LoginStateChangeEvent.Reason.user_deleted));
                        }
                        SessionCleaner.clearSession();
                        ConversationHelper.resetAll();

                    } else {
                        // A non-zero operator is a logout: UserLogoutEvent and the user_logout
                        // state are posted before JMessageClient.logout runs.
                        Logger.debug(logTag, strings[37]);
                        EventBus.getDefault().post(new UserLogoutEvent(myInfo));
                        EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_logout));
                        JMessageClient.logout();
                    }
                    break;
                }
                // A password change posts the state event first and then logs out.
                case 2: {
                    UserInfo myInfo = JMessageClient.getMyInfo();
                    Logger.verbose(logTag, strings[35]);
                    EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_password_change));
                    JMessageClient.logout();

                    break;
                }
                case 5:
                case 6:
                    Logger.info(logTag, strings[33] + item.getFromUid()
                            + strings[36] + item.getGroupId()
                            + strings[32] + item.getToUidList()
                            + strings[27] + item.getExtra()
                            + strings[26] + item.getReturnCode());
                    // Only the sender's uid is resolved. The ContactNotifyEvent is built and
                    // posted even when resolution fails, just without a username.
                    UserIdHelper.resolveUserIds(Collections.singletonList(item.getFromUid()), new UserIdHelper.ResolveCallback() {
                        @Override
                        public final void gotResult(int status, String desc, List<String> ret) {
                            // For an answer event (type 6) the friend flag, note text and note
                            // name of the sender are cleared first. The check below can then set
                            // the flag again. For example, type 6 with extra 2 and return code 0
                            // clears the flag and then sets it to true.
                            if(6 == item.getEventType()) {
                                Logger.info(logTag, contactLogStrings[1]);
                               UserStore.getInstance()
                                       .updateFriendFlag(item.getFromUid(), false);
                                UserStore.getInstance()
                                        .updateNoteText(item.getFromUid(), "");
                                UserStore.getInstance()
                                        .updateNoteName(item.getFromUid(), "");
                            }

                            // An extra of 2 with return code 0 marks the sender as a friend, for
                            // either contact type.
                            if(2 == item.getExtra()
                                    && item.getReturnCode() == 0) {
                                Logger.info(logTag, contactLogStrings[0]);
                                UserStore.getInstance()
                                        .updateFriendFlag(item.getFromUid(), true);
                            }

                            String appKey = UserIdHelper.getAppKey(item.getFromUid());
                            ContactNotifyEvent.Builder builder = new ContactNotifyEvent.Builder();
                            builder.setcTime(item.getEventTime())
                                    .setDesc(item.getDescription().toStringUtf8())
                                    .setEventId(item.getEventId())
                                    .setEventType(item.getEventType())
                                    .setExtra(item.getExtra())
                                    .setGid(item.getGroupId())
                                    .setReturnCode(item.getReturnCode());
                            if(null != ret && !ret.isEmpty()
                                    && !TextUtils.isEmpty(ret.get(0))) {
                                builder.setFromUsername(ret.get(0));
                            }
                            // An empty app key for the sender falls back to this client's own app
                            // key from JCoreInterface.
                            if(!TextUtils.isEmpty(appKey)) {
                                builder.setfromUserAppKey(appKey);
                            } else {
                                builder.setfromUserAppKey(JCoreInterface.getAppKey());
                            }
                            EventBus.getDefault().post(builder.build());

                        }
                    });
                    break;
                case 7:
                    // The whole friend list is fetched again, and the event is posted only on
                    // status 0; unlike cases 5 and 6 it carries no group id or sender name.
                    new GetFriendListTask(new GetUserInfoListCallback(false) {
                        @Override
                        public final void gotResult(int status, String desc, List<UserInfo> friendList) {
                            if (status == 0) {
                                ContactNotifyEvent.Builder builder = new ContactNotifyEvent.Builder();
                                builder.setcTime(item.getEventTime())
                                        .setDesc(item.getDescription().toStringUtf8())
                                        .setEventId(item.getEventId())
                                        .setEventType(item.getEventType())
                                        .setExtra(item.getExtra())
                                        .setReturnCode(item.getReturnCode());
                                ContactNotifyEvent contactNotifyEvent = builder.build();
                                EventBus.getDefault().post(contactNotifyEvent);
                            }
                        }
                    }, false).execute();
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 65:
                case 80:
                case 82:

                    // All target uids are resolved to names before any group handler runs, and
                    // targetNames is passed along as the display names for the event message.
                    UserIdHelper.resolveUserIds(item.getToUidList(), new UserIdHelper.ResolveCallback() {
                        @Override
                        public final void gotResult(int status, String desc, final List<String> targetNames) {
                            Logger.info(logTag, resolveLogStrings[3] + item.getToUidList() + resolveLogStrings[0] + targetNames
                                    + resolveLogStrings[1] + item.getEventType());
                            // A failed resolution or null names drop the group change entirely.
                            // The event is still marked synced after the switch, because marking
                            // does not wait for this callback.
                            if (status == 0 && targetNames != null) {
                                switch (item.getEventType()) {
                                    case 9: {
                                        // A sender of 0 means the group was dissolved. The group
                                        // row is not touched; only a dissolve message with
                                        // operator 0 is added, and it ignores the flag check used
                                        // elsewhere.
                                        if (item.getFromUid() == 0) {
                                            GroupEventContent contentObj = null;

                                            long longOptId = 0;
                                            long gid = item.getGroupId();
                                            long eventId = item.getEventId();
                                            long eventTime = item.getEventTime();
                                            ConversationImpl conversation = ConversationManager.getInstance().getOrCreateGroupConversation(gid);
                                            if (null == conversation) {
                                                conversation = ConversationManager.getInstance().getGroupConversation(gid);
                                            }
                                            if (null != conversation) {
                                                contentObj = new GroupEventContent(gid, longOptId,
                                                        EventNotificationContent.EventNotificationType.group_dissolved
                                                        , null, null, true, null);
                                                Message eventMsg =
                                                        conversation.receiveMessage(contentObj, "", strings[4], "", eventTime, eventId, "");
                                                MessageNotifier.getInstance().postMessageEvent(0,
                                                        strings[3], eventMsg);

                                            } else {
                                                Logger.debug(logTag, strings[13]);
                                            }
                                        } else {
                                            // Any other sender is a member leaving; the
                                            // description text carries the new owner id for
                                            // handleMemberExit.
                                            handleMemberExit(item.getFromUid(), item.getGroupId()
                                                    , item.getEventId(), item.getToUidList(), targetNames
                                                    , item.getEventTime(), item.getDescription().toStringUtf8());
                                        }
                                        break;
                                    }
                                    case 10:
                                        // The approval event is sent before the member update, and
                                        // the extra text becomes the id string stored on the
                                        // member-added message.
                                        GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(item);
                                        handleMemberAdd(item.getFromUid(), item.getGroupId()
                                                , item.getEventId(), item.getToUidList(), targetNames
                                                , item.getEventTime(), item.getExtraText().toStringUtf8());
                                        break;
                                    case 11:
                                        // The description is passed as the owner id text, so an
                                        // owner handover that happens during removal is stored
                                        // too.
                                        handleMemberRemoved(item.getFromUid(), item.getGroupId()
                                                , item.getEventId(), item.getToUidList()
                                                , targetNames, item.getEventTime()
                                                , item.getDescription().toStringUtf8());
                                        break;

                                    case 12: {
                                        long gid = item.getGroupId();
                                        boolean isCurrentUser = item.getToUidList().contains(AppContext.getMyUid());
                                        ConversationImpl conversation = ConversationManager.getInstance().getOrCreateGroupConversation(gid);
                                        // The flag is read before the parsed update writes
                                        // anything, so the posting check uses the row as it was.
                                        int flag = GroupDao.queryIntColumn(gid, strings[1]);
                                        // The description is parsed into an update entity. Only a
                                        // max-member-count change or a group type change is
                                        // applied locally, by writing the parsed integer to its
                                        // column. Any other type, an unknown type or an unparsable
                                        // description triggers a full group info refetch with no
                                        // callback.
                                        JsonModels.UpdateEntity entity = SqlUtils.parseUpdateEntity(item.getDescription().toStringUtf8());
                                        EventNotificationContent.EventNotificationType eventType = EventNotificationContent.EventNotificationType.group_info_updated;
                                        String result = "";
                                        if(null != entity) {
                                            result = entity.result;
                                            JsonModels.UpdateEntity.Type type = JsonModels.UpdateEntity.Type.getTypeFromValue(entity.type);
                                            if(null != type) {
                                                switch (type) {
                                                    case group_max_member_count_changed:
                                                        eventType = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
                                                        try {
                                                            ContentValues values = new ContentValues();
                                                            // Integer.parseInt on a non-numeric result throws
                                                            // NumberFormatException. It is logged, the row is
                                                            // left as is, and the event message is still
                                                            // produced with the raw result text.
                                                            values.put(strings[22], Integer.parseInt(result));
                                                            GroupDao.updateGroupById(gid, values);
                                                        } catch (NumberFormatException e) {
                                                            Logger.info(logTag, strings[21]);
                                                        }
                                                        break;
                                                    case group_type_changed:
                                                        eventType = EventNotificationContent.EventNotificationType.group_type_changed;
                                                        try {
                                                            ContentValues values = new ContentValues();
                                                            values.put(strings[23], Integer.parseInt(result));
                                                            GroupDao.updateGroupById(gid, values);
                                                        } catch (NumberFormatException e) {
                                                            Logger.info(logTag, strings[21]);
                                                        }
                                                        break;
                                                    default:
                                                        new GetGroupInfoTask(gid, null, false, false).execute();
                                                }
                                            } else {
                                                new GetGroupInfoTask(gid, null, false, false).execute();
                                            }
                                        } else {
                                            new GetGroupInfoTask(gid, null, false, false).execute();
                                        }

                                        // The fallback lookup is not used for a max-member-count
                                        // change, so that change only gets a message when
                                        // getOrCreateGroupConversation returned one.
                                        if (null == conversation && (0 == flag || isCurrentUser) && eventType != EventNotificationContent.EventNotificationType.group_max_member_count_changed) {
                                            conversation = ConversationManager.getInstance().getGroupConversation(gid);
                                        }
                                        if (null != conversation && (0 == flag || isCurrentUser)) {
                                            GroupEventContent contentObj = new GroupEventContent(gid, item.getFromUid()
                                                    ,eventType
                                                    ,isCurrentUser, result);
                                            Message eventMsg = conversation.receiveMessage(contentObj,"", strings[4]
                                                    , "", item.getEventTime(), item.getEventId(),"");
                                            MessageNotifier.getInstance()
                                                    .postMessageEvent(0, strings[3], eventMsg);
                                        }
                                        break;
                                    }

                                    case 65:
                                        // The event's extra is passed through unchanged;
                                        // updateSilence reads 1 as add and 2 as remove.
                                        updateSilence(item.getFromUid(), item.getGroupId()
                                                , item.getEventId(), item.getToUidList(), targetNames
                                                , item.getEventTime(), item.getExtra());
                                        break;

                                    case 80:
                                        // Same extra meaning as case 65, applied to the keeper
                                        // list.
                                        updateKeepers(item.getFromUid(), item.getGroupId()
                                                , item.getEventId(), item.getToUidList(), targetNames
                                                , item.getEventTime(), item.getExtra());
                                        break;

                                    // Owner change: the first target uid is the new owner. It is
                                    // written as the owner column directly and removed from the
                                    // keeper set.
                                    case 82: {
                                        final long optId = item.getFromUid();
                                        final long gid = item.getGroupId();
                                        final long eventId = item.getEventId();
                                        final long eventTime = item.getEventTime();
                                        final List<Long> memberIds = item.getToUidList();
                                        // An empty target list skips the row update but still
                                        // reaches the message step below, with an empty id list
                                        // for create.
                                        if (!memberIds.isEmpty()) {
                                            ContentValues values = new ContentValues();
                                            values.put(strings[5], memberIds.get(0));
                                            Set<Long> keeperIds = GroupDao.getKeeperIds(gid);
                                            if(null != keeperIds) {
                                                keeperIds.removeAll(memberIds);
                                                values.put(strings[2], ExtrasUtil.toIdString(keeperIds));
                                            }
                                            // The cache drops the keepers only when the row write
                                            // succeeded and a stored keeper set existed.
                                            if(GroupDao.updateGroupById(gid, values) && null != keeperIds) {
                                                ConversationManager.getInstance()
                                                        .removeKeepers(gid, memberIds);
                                            }
                                        }
                                        boolean isCurrentUser = memberIds.contains(AppContext.getMyUid());
                                        ConversationImpl conversation = ConversationManager.getInstance().getOrCreateGroupConversation(gid);
                                        int flag = GroupDao.queryIntColumn(gid, strings[1]);
                                        if (null == conversation && (0 == flag || isCurrentUser)) {
                                            conversation = ConversationManager.getInstance().getGroupConversation(gid);
                                        }
                                        if (null != conversation && (0 == flag || isCurrentUser)) {
                                            GroupEventContent eventContent = GroupEventContent.create(gid, optId, EventNotificationContent.
                                                    EventNotificationType.group_owner_changed, memberIds, targetNames, null);
                                            if (null != eventContent) {
                                                Message eventMsg =
                                                        conversation.receiveMessage(eventContent, "", strings[4], "", eventTime, eventId, "");
                                                MessageNotifier.getInstance().postMessageEvent(0,
                                                        strings[3], eventMsg);
                                            }

                                        } else {
                                            Logger.debug(logTag, strings[0]);
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } else {
                                Logger.warn(logTag, resolveLogStrings[2]);
                            }
                        }
                    });

                    break;
                // Cases 37 to 40 refresh server-held lists or the user's own info. The callbacks
                // are null or empty, so the handler uses none of the results.
                case 37:
                    JMessageClient.getNoDisturblist(null);
                    break;
                case 38:
                    JMessageClient.getBlacklist(null);
                    break;
                case 39:
                    JMessageClient.getBlockedGroupsList(null);
                    break;
                case 40:
                    JMessageClient.getUserInfo(AppContext.getMyUsername(), new GetUserInfoCallback(false) {
                        @Override
                        public final void gotResult(int status, String desc, UserInfo userInfo) {
                        }
                    });
                    break;

                // A retraction is keyed to the other party of a one-to-one chat. When the sender
                // is the current user, the first target uid is used instead, so the lookup finds
                // the peer's conversation.
                case 55: {
                    long peerUid = item.getFromUid();

                    List<Long> ids = item.getToUidList();
                    if(peerUid == AppContext.getMyUid()
                            && null != ids && !ids.isEmpty()) {
                        peerUid = ids.get(0);
                    }
                    // Users are looked up in the local store first. Only a missing target triggers
                    // a network fetch.
                    final GroupMember fromUser = UserStore.getInstance().getUser(item.getFromUid());
                    final GroupMember messageFor = UserStore.getInstance().getUser(peerUid);
                    if (null == messageFor) {
                        Logger.debug(logTag, strings[30]);
                        new GetUserInfoTask(peerUid, new GetUserInfoCallback(false) {
                            @Override
                            public final void gotResult(int status, String desc, UserInfo userInfo) {
                                // On a successful fetch the fetched user is the target, and also
                                // the operator when the sender was not cached. On failure the
                                // retraction is dropped, though the event is still marked synced.
                                if (status == 0 && userInfo instanceof GroupMember) {
                                    handleMessageRetract(item, fromUser != null ? fromUser : (GroupMember) userInfo,
                                            (GroupMember) userInfo);
                                }
                            }
                        }, false, false, true).execute();
                    } else {
                        handleMessageRetract(item, fromUser, messageFor);
                    }

                }
                break;

                // Unknown types are logged but still marked synced below, so they are not retried.
                default:
                    Logger.warn(logTag, strings[29] + item.getEventType());
                    break;
            }

            // Marking happens as soon as the switch returns, before any callback it started has
            // necessarily run.
            EventSyncRecorder.getInstance().markEventSynced(gid, item.getEventId(), item.getEventTime());
        }
        // The batch callback is invoked once with status 0, whatever happened to the individual
        // events.
        PermissionChecker.invokeCallback(callback, 0, strings[3]);
	}
}
