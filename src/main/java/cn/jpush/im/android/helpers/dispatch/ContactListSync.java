/*
 * Collects contact-related event notifications into pending add/remove sets, then applies them to
 * local storage once the affected users and groups have been fetched. recordEvents is expected to
 * run before syncEvents. It sorts events by sort id and skips those sent by the current user. It
 * then moves each listed id between added and removed sets for users or groups, and notes the
 * event type, contact memos and the global no-disturb flag. syncEvents either starts a full list
 * fetch (offline mode) or resolves the collected user ids and fetches the collected group infos;
 * when reports lets one result through, it writes the blacklist, no-disturb, memo or blocked-group
 * changes for the last seen type and calls back.
 */
package cn.jpush.im.android.helpers.dispatch;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTask;
import cn.jpush.im.android.tasks.GetGroupInfoListTaskMng;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sets below are filled by recordEvents and read later by syncEvents and its asynchronous
 * callbacks. Those callbacks see the sets' contents at the time they run, not at the time
 * syncEvents was called.
 */
public class ContactListSync extends EventHandler {

    /**
     * Log texts and the two group column keys used in syncEvents are looked up from this table by
     * index; each entry is built once, at class load, by decode.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final String tag = ContactListSync.class.getSimpleName();

    /**
     * Users added or removed by the recorded events. An id is in at most one of the two sets,
     * because updateIds removes it from the opposite set whenever it adds it.
     */
    private final Set<Long> removedUserIds = new LinkedHashSet<Long>();
    private final Set<Long> addedUserIds = new LinkedHashSet<Long>();

    /**
     * Memo fields per user from extra-7 events, keyed by uid. Extra 6 drops the entry, so
     * updateContactMemos is never handed a memo for a user removed afterwards.
     */
    private final Map<Long, JsonModels.ContactInfoEntity> contactInfos = new HashMap<Long, JsonModels.ContactInfoEntity>();

    /**
     * Same add/remove pairing as the user sets, for group ids; type 103 events and extras 33/34
     * land here.
     */
    private final Set<Long> removedGroupIds = new LinkedHashSet<Long>();
    private final Set<Long> addedGroupIds = new LinkedHashSet<Long>();

    /**
     * Event type of the last processed event, or the number parsed from src in offline mode. It
     * selects which fetch task or store update syncEvents performs.
     */
    private int syncType;

    // XOR-decodes an obfuscated string with a rolling five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[index] = (char) (key ^ chars[index]);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Types 100 through 103 inclusive, the same four values syncEvents switches on.
     */
    static boolean isContactEventType(int type) {
        return 100 <= type
                && type <= 103;
    }

    /**
     * Type 103 carries group ids, so extras 1 and 2 send its ids to the group sets; every other
     * type sends them to the user sets.
     */
    private static boolean isNotBlockedGroupType(int type) {
        return 103 != type;
    }

    @Override
    protected final void recordEvents(String src, List<MessageProto.EventNotification> messages, int count) {
        // In offline mode the events themselves are not recorded; only the sync type is taken from
        // src, so syncEvents can refetch the whole list. A non-numeric part is logged and leaves
        // syncType unchanged.
        if (offline) {
            Logger.info(tag, STRINGS[19]);
            if (src != null) {
                try {
                    String syncTypeText = src.split("")[1];
                    syncType = Integer.parseInt(syncTypeText);
                } catch (NumberFormatException e) {
                    Logger.error(tag, STRINGS[17]);
                }
            }
            return;
        }

        // Events keyed and ordered by sort id; an event with an equal key replaces the earlier one
        TreeMap<Long, MessageProto.EventNotification> treeMap = new TreeMap<Long, MessageProto.EventNotification>();
        for (MessageProto.EventNotification msg : messages) {
            treeMap.put(msg.getSortId(), msg);
        }
        // Iteration runs in ascending sort id. When the same id is added by one event and removed
        // by another, the event with the higher sort id decides which set it ends in.
        for (MessageProto.EventNotification message : treeMap.values()) {
            // Events sent by the current user are skipped and affect neither the sets nor
            // syncType.
            if (JCoreInterface.getUid() == message.getFromUid()) {
                Logger.warn(tag, STRINGS[10]);
                continue;
            }
            Logger.info(tag, STRINGS[7] + message.getEventId() + STRINGS[4]
                    + message.getEventTime() + STRINGS[13] + message.getEventType() + STRINGS[6] + message.getExtra()
                    + STRINGS[15] + message.getDescription().toStringUtf8() + STRINGS[8] + message.getToUidList());
            List<Long> uids = message.getToUidList();
            // Overwritten for every event not skipped, so after the loop it holds the type of the
            // last event processed.
            syncType = message.getEventType();
            // The extra code chooses the change. 1/2 add or remove ids of the type's kind; 5/6 and
            // 31/32 add or remove users; 33/34 add or remove groups. 7 adds a user with memo data,
            // and 35/36 set the global no-disturb flag to 1 or 0. Other codes change nothing.
            switch (message.getExtra()) {
                case 1:
                    updateIds(isNotBlockedGroupType(syncType), true, uids);
                    break;
                case 2:
                    updateIds(isNotBlockedGroupType(syncType), false, uids);
                    break;
                case 5:
                    updateIds(true, true, uids);
                    break;
                case 6:
                    updateIds(true, false, uids);
                    // Drops any pending memo for the removed users, so it is not written in
                    // syncEvents.
                    for (Long id : uids) {
                        contactInfos.remove(id);
                    }
                    break;
                case 7:
                    updateIds(true, true, uids);
                    // All listed ids are added, but only the first listed uid receives the memo
                    // data parsed from the description.
                    long uid = uids.get(0);
                    JsonModels.ContactInfoEntity newEntity = ExtrasUtil.fromJsonNullable(message.getDescription().toStringUtf8(), JsonModels.ContactInfoEntity.class);
                    JsonModels.ContactInfoEntity oldEntity = contactInfos.get(uid);
                    // An existing entry is merged field by field. Only a non-null memo_name or
                    // memo_others overwrites, so an event that sets just one memo keeps the other
                    // from an earlier event.
                    if (oldEntity != null) {
                        if (newEntity.memo_name != null) oldEntity.memo_name = newEntity.memo_name;
                        if (newEntity.memo_others != null) oldEntity.memo_others = newEntity.memo_others;
                    } else {
                        contactInfos.put(uid, newEntity);
                    }
                    break;
                case 31:
                    updateIds(true, true, uids);
                    break;
                case 32:
                    updateIds(true, false, uids);
                    break;
                case 33:
                    updateIds(false, true, uids);
                    break;
                case 34:
                    updateIds(false, false, uids);
                    break;
                case 35:
                    AppContext.setNoDisturbGlobal(1);
                    break;
                case 36:
                    AppContext.setNoDisturbGlobal(0);
                    break;
            }
        }
        Logger.info(tag, STRINGS[16] + count + STRINGS[12] + syncType + STRINGS[5]
                + addedUserIds + STRINGS[9] + removedUserIds
                + STRINGS[14] + addedGroupIds + STRINGS[18] + removedGroupIds + STRINGS[11]);
    }

    @Override
    protected final void syncEvents(List<MessageProto.EventNotification> messages, BasicCallback callback) {
        // Offline: instead of applying deltas, a full fetch task for the recorded type is started,
        // and the callback is told code 0 at once without waiting for the task. Types outside
        // 100..103 start nothing.
        if (offline) {
            Logger.info(tag, STRINGS[1] + syncType);
            switch (syncType) {
                case 100:
                    new GetFriendListTask(null, false).execute();
                    break;
                case 101:
                    new GetBlackListTask(null, false).execute();
                    break;
                case 102:
                    new GetNoDisturbListTask(false).execute();
                    break;
                case 103:
                    new GetBlockedGroupsTask(null, false).execute();
                    break;
            }
            PermissionChecker.invokeCallback(callback, 0, STRINGS[0]);
        } else {
            // Added ids come before removed ones; since the sets are disjoint, no id appears twice
            // in the list.
            final List<Long> userIds = new ArrayList<Long>(addedUserIds);
            userIds.addAll(removedUserIds);
            List<Long> groupIds = new ArrayList<Long>(addedGroupIds);
            groupIds.addAll(removedGroupIds);
            // Nothing to fetch: success is reported at once, and the events are still marked
            // synced at the end.
            if (userIds.isEmpty() && groupIds.isEmpty()) {
                PermissionChecker.invokeCallback(callback, 0, STRINGS[0]);
                return;
            }
            // One pending result per kind being fetched. For example, both lists non-empty gives
            // 2, and a users-only sync gives 1; reports counts it down.
            final AtomicInteger pending = new AtomicInteger(userIds.isEmpty() || groupIds.isEmpty() ? 1 : 2);
            if (!userIds.isEmpty()) {
                UserIdHelper.resolveUserIds(userIds, new UserIdHelper.ResolveCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage, List<String> list) {
                        if (!reports(pending, responseCode)) {
                            return;
                        }
                        // On success the recorded deltas for syncType are written; a type outside
                        // 100..103 writes nothing but still reports.
                        if (responseCode == 0) {
                            ContentValues contentValues = new ContentValues();
                            switch (syncType) {
                                case 100:
                                    UserStore.getInstance().updateContactMemos(contactInfos);
                                    UserStore.getInstance().clearNotes(removedUserIds);
                                    break;
                                case 101:
                                    UserStore.getInstance().updateBlacklistUsers(addedUserIds, true);
                                    UserStore.getInstance().updateBlacklistUsers(removedUserIds, false);
                                    break;
                                case 102:
                                    UserStore.getInstance().updateNoDisturbUsers(addedUserIds, true);
                                    UserStore.getInstance().updateNoDisturbUsers(removedUserIds, false);
                                    // The same ContentValues is reused. The second put on the same
                                    // key replaces 1 with 0, so added groups get 1 and removed
                                    // groups get 0.
                                    contentValues.put(STRINGS[3], Integer.valueOf(1));
                                    GroupDao.updateGroups(addedGroupIds, contentValues);
                                    contentValues.put(STRINGS[3], Integer.valueOf(0));
                                    GroupDao.updateGroups(removedGroupIds, contentValues);
                                    break;
                                case 103:
                                    contentValues.put(STRINGS[2], Integer.valueOf(1));
                                    GroupDao.updateGroups(addedGroupIds, contentValues);
                                    contentValues.put(STRINGS[2], Integer.valueOf(0));
                                    GroupDao.updateGroups(removedGroupIds, contentValues);
                                    break;
                            }
                        }
                        // A failure code and message pass through unchanged; no store writes
                        // happen in that case.
                        PermissionChecker.invokeCallback(callback, responseCode, responseMessage);
                    }
                });
            }
            if (!groupIds.isEmpty()) {
                // Each group id maps to an entity with no data yet; the LinkedHashMap keeps the
                // added-then-removed order.
                Map<Long, GetGroupInfoListTaskMng.GroupEntity> entityMap = new LinkedHashMap<Long, GetGroupInfoListTaskMng.GroupEntity>();
                for (Long id : groupIds) {
                    long groupId = id;
                    GetGroupInfoListTaskMng.GroupEntity entity = new GetGroupInfoListTaskMng.GroupEntity(groupId, null);
                    entityMap.put(groupId, entity);
                }
                new GetGroupInfoListTask(AppContext.getContext(), entityMap, new GetGroupInfoListTask.GetGroupInfoInBatchCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> map) {
                        // Both callbacks hold the same store update, and reports lets only one of
                        // them proceed, so the deltas are written and the caller told at most
                        // once.
                        if (!reports(pending, responseCode)) {
                            return;
                        }
                        if (responseCode == 0) {
                            ContentValues contentValues = new ContentValues();
                            switch (syncType) {
                                case 100:
                                    UserStore.getInstance().updateContactMemos(contactInfos);
                                    UserStore.getInstance().clearNotes(removedUserIds);
                                    break;
                                case 101:
                                    UserStore.getInstance().updateBlacklistUsers(addedUserIds, true);
                                    UserStore.getInstance().updateBlacklistUsers(removedUserIds, false);
                                    break;
                                case 102:
                                    UserStore.getInstance().updateNoDisturbUsers(addedUserIds, true);
                                    UserStore.getInstance().updateNoDisturbUsers(removedUserIds, false);
                                    contentValues.put(STRINGS[3], Integer.valueOf(1));
                                    GroupDao.updateGroups(addedGroupIds, contentValues);
                                    contentValues.put(STRINGS[3], Integer.valueOf(0));
                                    GroupDao.updateGroups(removedGroupIds, contentValues);
                                    break;
                                case 103:
                                    contentValues.put(STRINGS[2], Integer.valueOf(1));
                                    GroupDao.updateGroups(addedGroupIds, contentValues);
                                    contentValues.put(STRINGS[2], Integer.valueOf(0));
                                    GroupDao.updateGroups(removedGroupIds, contentValues);
                                    break;
                            }
                        }
                        PermissionChecker.invokeCallback(callback, responseCode, responseMessage);
                    }
                }, false).execute();
            }
        }

        // Runs right after the fetches are started, not from their callbacks, so the events are
        // marked synced whatever the fetch results turn out to be.
        EventSyncRecorder.getInstance().markEventsSynced(0L, messages);
    }

    // A sync that fetches both users and groups is applied and told once: at the first failure, else when both are in.
    private static boolean reports(AtomicInteger pending, int responseCode) {
        // Example with pending 2: a success makes it 1 (false), and the next success makes it 0
        // (true). If a failure arrives first, getAndSet(0) returns 2 (true), and the later result
        // sees 0 or -1 and returns false. When each fetch answers once, exactly one call returns
        // true.
        return responseCode == 0 ? pending.decrementAndGet() == 0 : pending.getAndSet(0) > 0;
    }

    /**
     * Moves ids into the target set and out of its opposite, keeping added and removed disjoint.
     * For example, user 7 added and then removed ends only in removedUserIds. Re-adding an id
     * already present keeps its first position, since both sets are insertion-ordered.
     */
    private void updateIds(boolean isUser, boolean add, List<Long> ids) {
        if (isUser && add) {
            removedUserIds.removeAll(ids);
            addedUserIds.addAll(ids);
        } else if (isUser) {
            removedUserIds.addAll(ids);
            addedUserIds.removeAll(ids);
        } else if (add) {
            removedGroupIds.removeAll(ids);
            addedGroupIds.addAll(ids);
        } else {
            removedGroupIds.addAll(ids);
            addedGroupIds.removeAll(ids);
        }
    }
}
