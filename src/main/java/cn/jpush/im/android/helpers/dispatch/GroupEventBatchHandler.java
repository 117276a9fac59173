/*
 * Applies a batch of group event notifications in two passes. recordEvents sorts the events by id
 * and folds them into pending sets of added, exited, silenced, unsilenced and keeper ids, plus an
 * owner and some flags. syncEvents resolves every touched uid to a username, then calls
 * syncGroupEvents, which either fetches the whole group again or patches the stored member,
 * silence and keeper lists and their in-memory copies. Last, the events are marked synced and
 * buildOfflineEvents turns them into messages in the group conversation, posted together as one
 * OfflineMessageEvent.
 */
package cn.jpush.im.android.helpers.dispatch;

import android.content.ContentValues;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupEventContent;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import cn.jpush.im.android.message.UserIdHelper;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * 群事件处理器
 */
public class GroupEventBatchHandler extends EventHandler {

    private static final String[] strings;
    private static final  String tag;

    /**
     * These sets hold pending changes in three pairs: added/exited, silenced/unsilenced and keeper
     * added/removed. Each event moves its ids out of the opposite set of its pair, so the pairs
     * stay disjoint and the last event for an id wins. Nothing here clears them, so a second batch
     * recorded on the same instance adds to them.
     */
    private final Set<Long> exitedMembers;
    private final Set<Long> addedMembers;
    private final Set<Long> silencedMembers;
    private final Set<Long> unsilencedMembers;
    private final Set<Long> keeperAddedMembers;
    private final Set<Long> keeperRemovedMembers;

    /**
     * Set by removal, exit and owner-change events; the last of these in id order replaces any
     * earlier value. A value of 0 is not written to the group table.
     */
    private long ownerId;
    /**
     * Set by any type 12 event. It starts a group info fetch that is not awaited.
     */
    private boolean infoRefreshNeeded;
    /**
     * Only the last event in id order decides this flag.
     */
    private boolean selfExited;
    /**
     * Only ever set to true: when some event targets the user or dissolves the group.
     */
    private boolean selfInvolved;
    /**
     * Starts true and is cleared for good by the first event that is not a max member count
     * update. While it stays true, buildOfflineEvents creates no new conversation.
     */
    private boolean onlyMaxMemberCountUpdates;

    static {
        // 解码字符串表
        String[] items = new String[17];
        String text = "";
        int index = 0;
        for (;;) {
            char[] chars = text.toCharArray();
            for (int offset = 0; offset < chars.length; offset++) {
                int key;
                switch (offset % 5) {
                    case 0:
                        key = 62;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 1;
                        break;
                    case 3:
                        key = 106;
                        break;
                    default:
                        key = 123;
                }
                chars[offset] = (char) (chars[offset] ^ key);
            }
            items[index] = new String(chars).intern();
            if (index == items.length - 1) {
                break;
            }
            index++;
            text = "";
        }
        strings = items;
        tag = GroupEventBatchHandler.class.getSimpleName();
    }

    public GroupEventBatchHandler() {
        exitedMembers = new LinkedHashSet<Long>();
        addedMembers = new LinkedHashSet<Long>();
        silencedMembers = new LinkedHashSet<Long>();
        unsilencedMembers = new LinkedHashSet<Long>();
        keeperAddedMembers = new LinkedHashSet<Long>();
        keeperRemovedMembers = new LinkedHashSet<Long>();

        ownerId = 0;
        infoRefreshNeeded = false;
        selfExited = false;
        selfInvolved = false;
        onlyMaxMemberCountUpdates = true;
    }

    /**
     * 通过群事件, 构建离线消息
     *
     * @param groupId    群ID
     * @param groupEvent 群事件列表
     */
    private void buildOfflineEvents(final long groupId, final List<MessageProto.EventNotification> groupEvent) {
        // This can yield null; a conversation is then created only under the conditions checked
        // next.
        ConversationImpl conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        boolean imported = true;
        // The value 0 in this stored group column, or the user being involved in the batch, is
        // what lets events become messages.
        final int isInGroup = GroupDao.queryIntColumn(groupId, strings[3]);

        // 新事件需要同步到本地, 请求数据库创建或寻找会话
        if (conversation == null && !selfExited && (0 == isInGroup || selfInvolved) && !onlyMaxMemberCountUpdates) {
            // Reached when no conversation exists, the last event is not the user leaving, and the
            // batch holds more than max member count updates. Setting imported to false marks the
            // conversation as created here, so it is deleted again if no message results.
            imported = false;
            conversation = ConversationManager.getInstance().getOrCreateConversationWithTime(ConversationType.group, String.valueOf(groupId), "", null, 0L);
        }

        // Events become messages only when the stored column is 0 or some event in the batch
        // targets the user or dissolves the group.
        if (null != conversation && (0 == isInGroup || selfInvolved)) {

            final List<Message> result = new ArrayList<Message>();
            // The stored members, which are passed to the member added, removed and exit contents.
            final Set<Long> members = GroupDao.getGroupMemberIds(groupId);
            for (final MessageProto.EventNotification event : groupEvent) {
                // A mutable copy, because uids without a known username are removed from it.
                final List<Long> ids = new ArrayList<Long>(event.getToUidList());
                final List<String> usernames = new ArrayList<String>();
                EventNotificationContent.EventNotificationType type = null;
                GroupEventContent groupNotification = null;
                // Uid 0 stays in ids without a username. A non-zero uid with no known username is
                // dropped. syncEvents resolves the batch's recorded ids before this runs.
                for (Iterator<Long> iterator = ids.iterator(); iterator.hasNext(); ) {
                    final Long uid = iterator.next();
                    if (0 != uid) {
                        /* 防御式编程 */
                        if (null == UserIdHelper.getUsername(uid)) {
                            iterator.remove();
                            continue;
                        }

                        usernames.add(UserIdHelper.getUsername(uid));
                    }
                }

                /* 群信息更新事件与退群事件不需要检测ids */
                if (12 != event.getEventType() && ids.isEmpty() && 9 != event.getEventType()) {
                    // Events other than info updates and exits that are left with no usable target
                    // are only logged. For example, a removal whose only target has no username
                    // yields no message.
                    Logger.debug(tag, new StringBuilder(strings[2]).append(event.getEventType()).toString());

                } else {
                    // When the column is non-zero, only events that target the user or dissolve
                    // the group become messages.
                    if (0 == isInGroup || event.getToUidList().contains(AppContext.getMyUid()) || isGroupDissolved(event)) {

                        switch (event.getEventType()) {
                            case 10:
                                // Posts the approval event before the content is built, and
                                // attaches the event's extra text to the member-added content.
                                GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);
                                type = EventNotificationContent.EventNotificationType.group_member_added;
                                groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, members);
                                groupNotification.setExtra(event.getExtraText().toStringUtf8());
                                break;
                            case 11:
                                type = EventNotificationContent.EventNotificationType.group_member_removed;
                                groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, members);
                                break;
                            case 9:
                                // A sender uid of 0 marks dissolution, the same test
                                // isGroupDissolved applies; any other sender means a member left.
                                if (0 == event.getFromUid()) {
                                    type = EventNotificationContent.EventNotificationType.group_dissolved;
                                    groupNotification = new GroupEventContent(groupId, event.getFromUid(), type, null, null, true, null);
                                } else {
                                    type = EventNotificationContent.EventNotificationType.group_member_exit;
                                    groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, members);
                                }
                                break;
                            case 65:
                                // Extra 1 maps to silencing and extra 2 to lifting it, matching
                                // recordEvents.
                                if (1 == event.getExtra()) {
                                    type = EventNotificationContent.EventNotificationType.group_member_keep_silence;
                                } else if (2 == event.getExtra()) {
                                    type = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
                                }
                                groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, null);
                                break;
                            case 80:
                                if (1 == event.getExtra()) {
                                    type = EventNotificationContent.EventNotificationType.group_keeper_added;
                                } else if (2 == event.getExtra()) {
                                    type = EventNotificationContent.EventNotificationType.group_keeper_removed;
                                }

                                // Any extra other than 1 or 2 leaves no type, so the event is only
                                // logged and yields no message.
                                if (null == type) {
                                    Logger.debug(tag, strings[1]);
                                    break;
                                }
                                groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, null);
                                break;
                            case 82:
                                type = EventNotificationContent.EventNotificationType.group_owner_changed;
                                groupNotification = GroupEventContent.create(groupId, event.getFromUid(), type, ids, usernames, null);
                                break;
                            case 12:
                                type = EventNotificationContent.EventNotificationType.group_info_updated;
                                String json_info = event.getDescription().toStringUtf8();
                                // The description JSON can select a more specific type. If it does
                                // not parse, the type stays group_info_updated and the extra stays
                                // empty.
                                JsonModels.UpdateEntity groupEntity = SqlUtils.parseUpdateEntity(json_info);
                                String extra = "";
                                if (groupEntity != null) {
                                    extra = groupEntity.result;
                                    JsonModels.UpdateEntity.Type updateType = JsonModels.UpdateEntity.Type.getTypeFromValue(groupEntity.type);
                                    if (updateType != null) {
                                        switch (updateType) {
                                            case group_type_changed:
                                                type = EventNotificationContent.EventNotificationType.group_type_changed;
                                                break;
                                            case group_max_member_count_changed:
                                                type = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
                                                break;
                                        }
                                    }
                                }
                                groupNotification = new GroupEventContent(groupId, event.getFromUid(), type, false, extra);
                                break;

                            default:
                                Logger.warn(tag, new StringBuilder(strings[4]).append(event.getEventType()).toString());
                                break;
                        }

                        if (groupNotification != null) {
                            // Each content is stored as a received message that carries the
                            // event's time and id.
                            Message message = conversation.receiveMessage(groupNotification, "", strings[0], "", event.getEventTime(), event.getEventId(), "");
                            result.add(message);
                        }
                    }
                }
            }

            // A batch's messages go out in one event. When there are none, a conversation created
            // above is deleted, so no empty group conversation is left behind.
            if (!result.isEmpty()) {
                EventBus.getDefault().post(new OfflineMessageEvent(conversation, result));
            } else if (!imported) {
                JMessageClient.deleteGroupConversation(groupId);
            }
        }
    }

    /**
     * Dissolution is an exit event (type 9) sent by uid 0.
     */
    private static boolean isGroupDissolved(MessageProto.EventNotification event) {
        return 9 == event.getEventType() && 0 == event.getFromUid();
    }

    /**
     * Applies the recorded changes, marks the events synced, builds their messages and calls back.
     * With needRefresh, the group is fetched from the server instead of patching the local rows.
     */
    private void syncGroupEvents(final long groupId, final List<MessageProto.EventNotification> groupEvents,
                                 boolean needRefresh, final BasicCallback callback) {
        final long newOwner = this.ownerId;

        // 需要刷新群信息
        if (needRefresh) {
            // On this path the local member, silence and keeper rows are not patched. Events are
            // marked and built only when the fetch returns status 0, but the callback receives the
            // status either way.
            new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int status, String desc, GroupInfo groupInfo) {
                    if (status == 0) {
                        EventSyncRecorder.getInstance().markEventsSynced(groupId, groupEvents);
                        buildOfflineEvents(groupId, groupEvents);
                    }
                    PermissionChecker.invokeCallback(callback, status, desc);
                }
            }, true, false, false).execute();
        } else {
            // 更新群基本信息
            if (infoRefreshNeeded) {
                // Started with no callback and not awaited, so the messages below may be built
                // before it finishes.
                new GetGroupInfoTask(groupId, null, false, false).execute();
            }

            // 更新群成员列表
            Set<Long> memberIds = GroupDao.getGroupMemberIds(groupId);
            Set<Long> silenceIds = GroupDao.getSilencedIds(groupId);
            Set<Long> keeperIds = GroupDao.getKeeperIds(groupId);

            // With no stored members, nothing is written. Otherwise additions are applied before
            // removals: stored {1,2,3}, added {4} and exited {2} give the members 1, 3 and 4,
            // written as a JSON array.
            if (null != memberIds && !memberIds.isEmpty()) {
                memberIds.addAll(addedMembers);
                memberIds.removeAll(exitedMembers);

                ContentValues values = new ContentValues();
                // Owner 0 means no event supplied one, so the stored owner is kept.
                if (0 != newOwner) {
                    values.put(strings[15], newOwner);
                }
                values.put(strings[14], ExtrasUtil.toIdString(memberIds));
                // A null silence or keeper set is left out of the update, and neither its pending
                // changes nor its in-memory copy are applied.
                if (null != silenceIds) {
                    silenceIds.addAll(silencedMembers);
                    silenceIds.removeAll(unsilencedMembers);
                    values.put(strings[16], ExtrasUtil.toIdString(silenceIds));
                }
                if (null != keeperIds) {
                    keeperIds.addAll(keeperAddedMembers);
                    keeperIds.removeAll(keeperRemovedMembers);
                    values.put(strings[13], ExtrasUtil.toIdString(keeperIds));
                }


                // The in-memory copies are set only if the row update succeeds, which keeps them
                // equal to the table.
                if (GroupDao.updateGroupById(groupId, values)) {
                    ConversationManager.getInstance().setGroupMembers(groupId, memberIds);
                    if (null != silenceIds) {
                        ConversationManager.getInstance().setSilencedMembers(groupId, silenceIds);
                    }

                    if (null != keeperIds) {
                        ConversationManager.getInstance().setKeepers(groupId, keeperIds);
                    }
                }
            }

            // 注入群事件
            EventSyncRecorder.getInstance().markEventsSynced(groupId, groupEvents);

            // 构建群离线事件
            buildOfflineEvents(groupId, groupEvents);

            // 通知事件更新完成
            PermissionChecker.invokeCallback(callback, 0, strings[12]);
        }
    }

    /**
     * Folds the batch into the pending sets and flags in event id order, then sets forceRefresh if
     * the user ends up among the added members.
     */
    @Override
    protected final void recordEvents(final String groupId, List<MessageProto.EventNotification> events, int eventCount) {
        long selfId = AppContext.getMyUid();

        // Sorting by event id lets later events override earlier ones. Two events with the same id
        // keep only the one listed last.
        TreeMap<Long, MessageProto.EventNotification> eventMap = new TreeMap<Long, MessageProto.EventNotification>();
        for (MessageProto.EventNotification event : events) {
            eventMap.put(event.getEventId(), event);
        }

        int count = 0;
        for (MessageProto.EventNotification event : eventMap.values()) {
            List<Long> uids;
            Logger.debug(tag, new StringBuilder(strings[10]).append(event.getEventTime()).append(strings[9]).append(event.getFromAppKey()).append(strings[6]).append(event.getEventType()).append(strings[8]).append(event.getToUidList()).toString());

            count++;
            // Only the last event counts: a batch where the user leaves at id 1 and is added back
            // at id 2 leaves selfExited false.
            if (count == eventMap.size()) {
                selfExited = (9 == event.getEventType()) && event.getToUidList().contains(AppContext.getMyUid());
            }

            uids = event.getToUidList();

            if (!selfInvolved) {
                if (uids.contains(AppContext.getMyUid()) || isGroupDissolved(event)) {
                    selfInvolved = true;
                }
            }

            // For example, ids 7 (type 12, max member count) and 8 (type 10) end with this flag
            // false, because event 8 clears it.
            if (onlyMaxMemberCountUpdates) {
                if (12 == event.getEventType()) {
                    String json_info = event.getDescription().toStringUtf8();
                    JsonModels.UpdateEntity groupEntity = SqlUtils.parseUpdateEntity(json_info);
                    boolean isMaxMemberCountUpdates = false;
                    if (groupEntity != null && groupEntity.type == JsonModels.UpdateEntity.Type.group_max_member_count_changed.getValue()) {
                        isMaxMemberCountUpdates = true;
                    }
                    if (!isMaxMemberCountUpdates) {
                        onlyMaxMemberCountUpdates = false;
                    }
                } else {
                    onlyMaxMemberCountUpdates = false;
                }
            }

            switch (event.getEventType()) {
                /* 加入群 */
                case 10:
                    // Joining cancels an earlier exit of the same uid within the batch.
                    exitedMembers.removeAll(uids);
                    addedMembers.addAll(uids);
                    break;
                /* 踢出群 */
                case 11:
                    exitedMembers.addAll(uids);
                    addedMembers.removeAll(uids);
                    // The owner parsed from the description replaces any owner set by an earlier
                    // event.
                    ownerId = SqlUtils.parseOwnerId(event.getDescription().toStringUtf8());

                    // Removed members also lose any pending silence and keeper role.
                    silencedMembers.removeAll(uids);
                    unsilencedMembers.addAll(uids);
                    keeperAddedMembers.removeAll(uids);
                    keeperRemovedMembers.addAll(uids);
                    break;
                /* 主动退群 */
                case 9:
                    exitedMembers.addAll(uids);
                    addedMembers.removeAll(uids);
                    ownerId = SqlUtils.parseOwnerId(event.getDescription().toStringUtf8());

                    silencedMembers.removeAll(uids);
                    unsilencedMembers.addAll(uids);
                    // The owner parsed from the exit is moved to the removed keepers, and so are
                    // the leaving uids.
                    keeperAddedMembers.remove(ownerId);
                    keeperRemovedMembers.add(ownerId);
                    keeperAddedMembers.removeAll(uids);
                    keeperRemovedMembers.addAll(uids);
                    break;
                /* 更改群主 */
                case 82:
                    // The new owner (the first target) leaves the keeper additions and joins the
                    // removals.
                    keeperRemovedMembers.addAll(uids);
                    keeperAddedMembers.removeAll(uids);

                    // An event with no target sets owner 0, which syncGroupEvents treats as no
                    // change.
                    ownerId = uids.isEmpty() ? 0L : uids.get(0);
                    break;
                /* 禁言或解禁 */
                case 65:
                    if (1 == event.getExtra()) {
                        silencedMembers.addAll(uids);
                        unsilencedMembers.removeAll(uids);
                    } else if (2 == event.getExtra()) {
                        unsilencedMembers.addAll(uids);
                        silencedMembers.removeAll(uids);
                    }
                    break;
                /* 设置群管理员 */
                case 80:
                    if (1 == event.getExtra()) {
                        keeperAddedMembers.addAll(uids);
                        keeperRemovedMembers.removeAll(uids);
                    } else if (2 == event.getExtra()) {
                        keeperRemovedMembers.addAll(uids);
                        keeperAddedMembers.removeAll(uids);
                    }
                    break;
                /* 群信息更新 */
                case 12:
                    // Only flags a later group info fetch; the change itself is not recorded in
                    // these sets.
                    infoRefreshNeeded = true;
                    break;
            }
        }

        // Being added to the group makes syncGroupEvents fetch the whole group instead of patching
        // rows.
        if (addedMembers.contains(selfId)) {
            forceRefresh = true;
        }

        Logger.debug(tag, new StringBuilder(strings[11]).append(addedMembers).append(strings[7]).append(exitedMembers)
                .append(strings[5]).append(forceRefresh).toString());
    }

    /**
     * Resolves usernames for every uid the batch touched before syncing, so buildOfflineEvents can
     * name them. If the resolve fails, the callback gets its status and nothing is stored.
     */
    @Override
    protected final void syncEvents(final List<MessageProto.EventNotification> events, final BasicCallback callback) {
        final Set<Long> ids = new LinkedHashSet<Long>(addedMembers);
        ids.addAll(exitedMembers);
        ids.addAll(silencedMembers);
        ids.addAll(unsilencedMembers);
        ids.addAll(keeperAddedMembers);
        ids.addAll(keeperRemovedMembers);
        // All events are taken to share the first event's group; an empty list throws an
        // IndexOutOfBoundsException here.
        final long groupId = events.get(0).getGroupId();

        if (!ids.isEmpty()) {
            UserIdHelper.resolveUserIds(ids, new UserIdHelper.ResolveCallback() {
                @Override
                public final void gotResult(int status, String desc, List<String> usernames) {
                    if (status != 0) {
                        PermissionChecker.invokeCallback(callback, status, desc);
                        return;
                    }

                    syncGroupEvents(groupId, events, forceRefresh, callback);
                }
            });
        } else {
            // With no ids to resolve, the sync starts at once, without the resolve step.
            syncGroupEvents(groupId, events, forceRefresh, callback);
        }
    }
}
