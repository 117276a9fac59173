package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import cn.jpush.im.android.message.StringCodec;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores group records in a local database table and keeps the conversation layer in step with
 * successful per-group writes. The synchronous writers (insertGroup, updateGroupById,
 * updateGroups, upsertGroup) and the asynchronous ones (updateGroup, saveGroup, insertGroupAsync)
 * turn a GroupBean into column values through toContentValues, write through DatabaseHelper, and
 * on success call notifyGroupChanged. notifyGroupChanged pushes title, avatar and no-disturb
 * changes into ConversationManager and IMContext. Reads first pass a PermissionChecker check, then
 * run a raw query and hand the Cursor to a read helper that uses the first row and closes the
 * cursor on each path. saveGroup chains an existence query into SaveGroupContinuation, which picks
 * update or insert.
 */
public final class GroupDao {
    /**
     * Text table built once when the class loads. The table name, column keys, SQL text,
     * permission-check keys and log text used below are all looked up here by index.
     */
    static final String[] strings;

    // Decodes the string table: each char is XORed with a rolling five-value key.
    static {
        String[] data = new String[52];
        for(int index = 0; index < data.length; ++index) {
            char[] chars = "".toCharArray();
            int position = 0;
            while(chars.length > position) {
                int key;
                switch(position % 5) {
                    case 0:
                        key = 36;
                        break;
                    case 1:
                        key = 114;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 30;
                        break;
                    default:
                        key = 35;
                }

                chars[position] = (char)(key ^ chars[position]);
                ++position;
            }

            // Each entry is interned, so equal entries share one instance.
            data[index] = (new String(chars)).intern();
        }

        strings = data;
    }

    /**
     * Forwards a set of column values that was just written to the conversation layer. Only the
     * keys present in values cause side effects, so a partial update touches only what it changed.
     * The closing updateGroupInfo call runs for every write, whatever keys are present.
     */
    static void notifyGroupChanged(long groupId, ContentValues values) {
        // A non-empty group name becomes the conversation title directly.
        if(values.containsKey(strings[11]) && !TextUtils.isEmpty(values.getAsString(strings[11]))) {
            Logger.info(strings[3], strings[22]);
            ConversationManager.getInstance().setConversationTitle(ConversationType.group, String.valueOf(groupId), "", values.getAsString(strings[11]));
        }

        // The key checked here is the member key that readMemberSet parses. When it is present, a
        // group with no name may get a title built from its members' names.
        if(values.containsKey(strings[20])) {
            // Re-reads the stored row, so this must run after the write it reports on has been
            // applied.
            GroupInfo groupInfo = getGroup(groupId);
            Conversation conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
            // Rebuilds the title only when the group has no name and one of these holds: the
            // current title is empty, the title equals the target id, or the group has at most
            // five members. For example, 3 members with a custom title still get a rebuilt title,
            // while 8 members with a custom title keep it.
            if(groupInfo != null && TextUtils.isEmpty(groupInfo.getGroupName()) && conversation != null && (TextUtils.isEmpty(conversation.getTitle()) || conversation.getTitle().equalsIgnoreCase(conversation.getTargetId()) || groupInfo.getGroupMembers().size() <= 5)) {
                Logger.info(strings[3], strings[21]);
                String name = buildGroupName(groupId, conversation.getTitle());
                ConversationManager.getInstance().setConversationTitle(ConversationType.group, String.valueOf(groupId), "", name);
            }
        }

        if(values.containsKey(strings[13])) {
            // The stored avatar value goes through StringCodec.decode before it reaches the
            // conversation.
            ConversationManager.getInstance().setConversationAvatar(ConversationType.group, String.valueOf(groupId), "", StringCodec.decode(values.getAsString(strings[13])));
        }

        // Any write that carries the no-disturb key raises the global notification, even one that
        // writes the same value again.
        if(values.containsKey(strings[17])) {
            IMContext.notifyNoDisturbChanged();
        }

        ConversationManager.getInstance().updateGroupInfo(groupId, values);
    }

    /**
     * Inserts every column, including the no-disturb and blocked flags. It notifies only when the
     * insert returns a positive row id, and it returns that id unchanged, so a non-positive value
     * means failure.
     */
    public static long insertGroup(GroupBean group) {
        ContentValues values = toContentValues(group, true, true);
        long rowId = DatabaseHelper.insert(strings[27], values);
        if(rowId > 0L) {
            notifyGroupChanged(group.getGroupID(), values);
        }

        return rowId;
    }

    /**
     * Updates the single row matched by the where clause strings[44] with groupId as its argument.
     * It returns false without touching the database when the permission check fails or values is
     * null.
     */
    public static boolean updateGroupById(long groupId, ContentValues values) {
        if (!PermissionChecker.check(strings[40])) {
            return false;
        } else if (values == null) {
            Logger.warn(strings[3], strings[43]);
            return false;
        } else {
            boolean result = DatabaseHelper.update(strings[27], values, strings[44], new String[]{String.valueOf(groupId)});
            if(result) {
                notifyGroupChanged(groupId, values);
            }

            return result;
        }
    }

    /**
     * Synchronous insert-or-update. An existing row is updated without the no-disturb and blocked
     * columns, so the stored values of those flags are kept. A new row gets every column through
     * insertGroup.
     */
    public static boolean upsertGroup(GroupBean group) {
        if(group == null) {
            Logger.warn(strings[3], strings[23]);
            return false;
        } else {
            boolean result = false;
            if(groupExists(group.getGroupID())) {
                if(group == null) {
                    Logger.warn(strings[3], strings[2]);
                } else {
                    result = updateGroupById(group.getGroupID(), toContentValues(group, false, false));
                }
            } else if(insertGroup(group) > 0L) {
                result = true;
            }

            return result;
        }
    }

    // Reads the count column of the last row and reports whether it is positive.
    static boolean hasRows(Cursor cursor) {
        int rows = 0;
        // A null or empty cursor yields false, and any non-null cursor is closed on both paths.
        if(cursor != null && cursor.getCount() > 0) {
            try {
                while(cursor.moveToNext()) {
                    // Each pass overwrites rows, so only the last row's value decides the result.
                    // For example, reading 2 and then 0 gives false.
                    rows = cursor.getInt(cursor.getColumnIndex(strings[36]));
                }
            } finally {
                cursor.close();
            }
        } else if(cursor != null) {
            cursor.close();
        }

        Logger.debug(strings[3], strings[35] + rows);
        return rows > 0;
    }

    /**
     * Maps a GroupBean to column values. The seven identity and description columns are always
     * written, while the no-disturb and blocked flags are optional, so an update can leave the
     * stored flags untouched. For example, (group, false, false) gives seven entries and (group,
     * true, true) gives nine.
     */
    static ContentValues toContentValues(GroupBean group, boolean includeNoDisturb, boolean includeBlocked) {
        ContentValues values = new ContentValues();
        values.put(strings[16], group.getGroupID());
        values.put(strings[11], group.getGroupName());
        values.put(strings[15], group.getGroupDescription());
        values.put(strings[14], group.getGroupLevel());
        values.put(strings[10], group.getGroupFlag());
        values.put(strings[18], group.getMaxMemberCount());
        values.put(strings[13], group.getAvatar());
        if(includeNoDisturb) {
            values.put(strings[17], group.getNoDisturb());
        }

        if(includeBlocked) {
            values.put(strings[12], group.isGroupBlocked());
        }

        return values;
    }

    /**
     * Applies one set of values to every row whose id is in groupIds, using an IN clause. A null
     * or empty collection returns false before the permission check. When the update reports
     * success, each id is notified, including ids that matched no row.
     */
    public static boolean updateGroups(Collection<Long> groupIds, ContentValues values) {
        if(groupIds == null || groupIds.isEmpty()) {
            Logger.debug(strings[3], strings[39]);
            return false;
        } else if(!PermissionChecker.check(strings[40])) {
            return false;
        } else {
            boolean result = DatabaseHelper.update(strings[27], values, SqlUtils.buildInClause(strings[16], groupIds), null);
            if(result) {
                for(Long groupId : groupIds) {
                    notifyGroupChanged(groupId.longValue(), values);
                }
            }

            return result;
        }
    }

    /**
     * Async form of updateGroupById. The same checks return an already-completed false result.
     * Notification moves into the continuation, so it fires only after the database reports
     * success.
     */
    public static AsyncResult<Boolean> updateGroup(final long groupId, final ContentValues values) {
        if(!PermissionChecker.check(strings[40])) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else if(values == null) {
            Logger.warn(strings[3], strings[43]);
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            return DatabaseHelper.updateAsync(strings[27], values, strings[44], new String[]{String.valueOf(groupId)}).continueWith(new Continuation<Boolean, Boolean>() {
                // Log text for this callback, built once when the anonymous class loads.
                private static final String[] logStrings;

                // Decodes this callback's own string table with its rolling five-value key.
                static {
                    String[] data = new String[3];
                    for(int index = 0; index < data.length; ++index) {
                        char[] chars = "".toCharArray();
                        int position = 0;
                        while(chars.length > position) {
                            int key;
                            switch(position % 5) {
                                case 0:
                                    key = 23;
                                    break;
                                case 1:
                                    key = 25;
                                    break;
                                case 2:
                                    key = 72;
                                    break;
                                case 3:
                                    key = 29;
                                    break;
                                default:
                                    key = 84;
                            }

                            chars[position] = (char)(key ^ chars[position]);
                            ++position;
                        }

                        data[index] = (new String(chars)).intern();
                    }

                    logStrings = data;
                }

                @Override
                public Boolean then(AsyncResult<Boolean> task) throws Exception {
                    // The task result is unboxed directly, so the update task must complete with a
                    // non-null Boolean.
                    boolean result = task.getResult().booleanValue();
                    // Logs the outcome together with the values that were written.
                    Logger.info(logStrings[2], logStrings[0] + result + logStrings[1] + values);
                    if(result) {
                        GroupDao.notifyGroupChanged(groupId, values);
                    }

                    return Boolean.valueOf(result);
                }
            });
        }
    }

    /**
     * Async insert-or-update. It first asks whether the row exists, then SaveGroupContinuation
     * either updates with the caller's optional flags or inserts all columns. If the permission
     * check fails, existence is treated as false, so control goes on to the insert path instead of
     * stopping.
     */
    public static AsyncResult<Boolean> saveGroup(final GroupBean group, final boolean includeNoDisturb, final boolean includeBlocked) {
        if(group == null) {
            Logger.warn(strings[3], strings[23]);
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            long groupId = group.getGroupID();
            AsyncResult<Boolean> updateResult;
            if(!PermissionChecker.check(strings[38])) {
                updateResult = AsyncResult.forResult(Boolean.valueOf(false));
            } else {
                // Runs the same existence query (strings[37]) as groupExists, and hasRows closes
                // the cursor.
                updateResult = DatabaseHelper.rawQueryAsync(strings[37], new String[]{String.valueOf(groupId)}).continueWith(new Continuation<Cursor, Boolean>() {
                    @Override
                    public Boolean then(AsyncResult<Cursor> task) throws Exception {
                        return Boolean.valueOf(GroupDao.hasRows(task.getResult()));
                    }
                });
            }

            // continueWithTask is used instead of continueWith, so the returned result completes
            // only when the nested update or insert finishes.
            return updateResult.continueWithTask(new SaveGroupContinuation(group, includeNoDisturb, includeBlocked));
        }
    }

    /**
     * Update branch of saveGroup. A null group gives an already-completed false.
     */
    static AsyncResult<Boolean> updateExistingGroup(GroupBean group, boolean includeNoDisturb, boolean includeBlocked) {
        if(group == null) {
            Logger.warn(strings[3], strings[2]);
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            return updateGroup(group.getGroupID(), toContentValues(group, includeNoDisturb, includeBlocked));
        }
    }

    /**
     * Async insert of every column. values is captured as final, so the continuation notifies with
     * exactly what was written. The result is the row id, positive on success.
     */
    static AsyncResult<Long> insertGroupAsync(final GroupBean group) {
        final ContentValues values = toContentValues(group, true, true);
        return DatabaseHelper.insertAsync(strings[27], values).continueWith(new Continuation<Long, Long>() {
            @Override
            public Long then(AsyncResult<Long> task) throws Exception {
                long rowId = task.getResult().longValue();
                if(rowId > 0L) {
                    GroupDao.notifyGroupChanged(group.getGroupID(), values);
                }

                return Long.valueOf(rowId);
            }
        });
    }

    /**
     * Sets the blocked column to 0 on the rows chosen by strings[33]. On success it resets group
     * at-counts. Unlike the per-group updates, it does not call notifyGroupChanged.
     */
    public static AsyncResult<Boolean> unblockAllGroups() {
        if(!PermissionChecker.check(strings[32])) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            ContentValues values = new ContentValues();
            // strings[12] is the key that toContentValues fills from isGroupBlocked.
            values.put(strings[12], Integer.valueOf(0));
            return DatabaseHelper.updateAsync(strings[27], values, strings[33], null).continueWith(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(AsyncResult<Boolean> task) throws Exception {
                    boolean result = task.getResult().booleanValue();
                    if(result) {
                        ConversationManager.getInstance().resetGroupAtCount();
                    }

                    return Boolean.valueOf(result);
                }
            });
        }
    }

    /**
     * Sets the no-disturb column to 0 on the rows chosen by strings[41] and resets group unread
     * counts on success. It does not go through notifyGroupChanged, so
     * IMContext.notifyNoDisturbChanged is not raised here.
     */
    public static AsyncResult<Boolean> clearNoDisturbAll() {
        if(!PermissionChecker.check(strings[42])) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            ContentValues values = new ContentValues();
            values.put(strings[17], Integer.valueOf(0));
            return DatabaseHelper.updateAsync(strings[27], values, strings[41], null).continueWith(new Continuation<Boolean, Boolean>() {
                @Override
                public Boolean then(AsyncResult<Boolean> task) throws Exception {
                    boolean result = task.getResult().booleanValue();
                    if(result) {
                        ConversationManager.getInstance().resetGroupUnread();
                    }

                    return Boolean.valueOf(result);
                }
            });
        }
    }

    /**
     * Builds a title from the display names of up to five stored members. It falls back to
     * oldTitle, and then to the numeric groupId. For example, with 8 member ids only the first 5
     * in iteration order are used. With no usable members and an empty oldTitle, group 42 gives
     * "42".
     */
    public static String buildGroupName(long groupId, String oldTitle) {
        StringBuilder groupName = new StringBuilder();
        Collection<Long> groupMemberIds = getGroupMemberIds(groupId);
        // Only the first five members are used for the name.
        if(groupMemberIds != null && groupMemberIds.size() > 5) {
            // The ids are copied into an array so they can be cut to five, because a Set cannot be
            // sliced.
            Long[] memberIdArray = new Long[groupMemberIds.size()];
            groupMemberIds.toArray(memberIdArray);
            groupMemberIds = Arrays.asList(Arrays.copyOf(memberIdArray, 5));
        }

        List<GroupMember> usersInfo = UserStore.getInstance().getUsers(groupMemberIds);
        // Member names are used only when every lookup returned a user. A single null entry sends
        // the method to the fallbacks.
        if(usersInfo != null && !usersInfo.isEmpty() && !usersInfo.contains(null)) {
            Iterator<GroupMember> iter = usersInfo.iterator();

            while(iter.hasNext()) {
                GroupMember user = iter.next();
                groupName.append(user.getDisplayName(true));
                if(iter.hasNext()) {
                    groupName.append("");
                }
            }
        } else if(!TextUtils.isEmpty(oldTitle)) {
            Logger.info(strings[3], strings[8]);
            groupName.append(oldTitle);
        } else {
            Logger.info(strings[3], strings[9]);
            groupName.append(groupId);
        }

        return groupName.toString();
    }

    /**
     * Returns 0 when the permission check fails or no row matches; otherwise it returns the stored
     * maximum member count.
     */
    public static int getMaxMemberCount(long groupId) {
        return !PermissionChecker.check(strings[0])?0:readMaxMemberCount(DatabaseHelper.rawQuery(strings[1], new String[]{String.valueOf(groupId)}));
    }

    /**
     * Returns false when the permission check fails, so upsertGroup then takes the insert path.
     */
    public static boolean groupExists(long groupId) {
        return !PermissionChecker.check(strings[49])?false:hasRows(DatabaseHelper.rawQuery(strings[37], new String[]{String.valueOf(groupId)}));
    }

    /**
     * Returns null when the check fails or no row matches. A row whose member value does not parse
     * gives an empty set instead.
     */
    public static Set<Long> getGroupMemberIds(long groupId) {
        return !PermissionChecker.check(strings[26])?null:readMemberIdSet(DatabaseHelper.rawQuery(strings[25], new String[]{String.valueOf(groupId)}));
    }

    /**
     * Returns null when the check fails or no row matches. Unlike members, a silenced value that
     * does not parse can also come back as null.
     */
    public static Set<Long> getSilencedIds(long groupId) {
        return !PermissionChecker.check(strings[51])?null:readSilencedIdSet(DatabaseHelper.rawQuery(strings[50], new String[]{String.valueOf(groupId)}));
    }

    /**
     * Keeper ids follow the same null rules as getSilencedIds.
     */
    public static Set<Long> getKeeperIds(long groupId) {
        return !PermissionChecker.check(strings[31])?null:readKeeperIdSet(DatabaseHelper.rawQuery(strings[30], new String[]{String.valueOf(groupId)}));
    }

    /**
     * Returns 0 when the check fails or no row matches. It shares the check key strings[29] with
     * queryIntColumn.
     */
    public static long readOwnerIdOf(long groupId) {
        if(!PermissionChecker.check(strings[29])) {
            return 0L;
        } else {
            Cursor cursor = DatabaseHelper.rawQuery(strings[28], new String[]{String.valueOf(groupId)});
            return readOwnerId(cursor);
        }
    }

    /**
     * Returns the ids of all rows the query yields. It returns null, not an empty list, when the
     * check fails or the query returns no rows.
     */
    public static List<Long> getAllGroupIds() {
        if(!PermissionChecker.check(strings[5])) {
            return null;
        } else {
            Cursor cursor = DatabaseHelper.rawQuery(strings[4], null);
            return readGroupIds(cursor);
        }
    }

    /**
     * Returns the full row as a GroupBean, with the member, silenced and keeper sets parsed. It
     * returns null when the check fails or the row is absent.
     */
    public static GroupBean getGroup(long groupId) {
        if(!PermissionChecker.check(strings[7])) {
            return null;
        } else {
            Cursor cursor = DatabaseHelper.rawQuery(strings[6], new String[]{String.valueOf(groupId)});
            return readGroup(cursor);
        }
    }

    /**
     * column must name an existing integer column, because it is both placed between strings[47]
     * and strings[48] to form the SQL and looked up again in the cursor. The result is 0 when the
     * check fails or no row matches.
     */
    public static int queryIntColumn(long groupId, String column) {
        if(!PermissionChecker.check(strings[29])) {
            return 0;
        } else {
            Cursor cursor = DatabaseHelper.rawQuery(strings[47] + column + strings[48], new String[]{String.valueOf(groupId)});
            return readIntColumn(cursor, column);
        }
    }

    /**
     * Parses the keeper JSON of the current row. It neither moves nor closes the cursor, so the
     * caller must position it and close it.
     */
    private static Set<Long> readKeeperSet(Cursor cursor) {
        return cursor == null?null:ExtrasUtil.fromJson(cursor.getString(cursor.getColumnIndex(strings[19])), new TypeToken<Set<Long>>() {});
    }

    /**
     * Works like readKeeperSet but for members. A failed parse becomes an empty LinkedHashSet, so
     * a row that is present never yields null.
     */
    private static Set<Long> readMemberSet(Cursor cursor) {
        Set<Long> result;
        if(cursor == null) {
            return null;
        } else {
            result = ExtrasUtil.fromJson(cursor.getString(cursor.getColumnIndex(strings[20])), new TypeToken<Set<Long>>() {});
            if(result == null) {
                result = new LinkedHashSet<>();
            }

            return result;
        }
    }

    /**
     * Collects the id column from every row. The finally block closes the cursor even if a read
     * throws.
     */
    private static List<Long> readGroupIds(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            List<Long> list = null;

            try {
                list = new ArrayList<>();

                while(cursor.moveToNext()) {
                    long groupId = cursor.getLong(cursor.getColumnIndex(strings[16]));
                    list.add(Long.valueOf(groupId));
                }

                return list;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return null;
        }
    }

    /**
     * Uses only the first row. It moves the cursor onto that row before readMemberSet reads it,
     * and closes the cursor afterwards.
     */
    private static Set<Long> readMemberIdSet(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            Set<Long> set = null;

            try {
                if(cursor.moveToNext()) {
                    set = readMemberSet(cursor);
                }

                return set;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return null;
        }
    }

    /**
     * Same shape as readMemberIdSet, but keeper values that fail to parse stay null.
     */
    private static Set<Long> readKeeperIdSet(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            Set<Long> set = null;

            try {
                if(cursor.moveToNext()) {
                    set = readKeeperSet(cursor);
                }

                return set;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return null;
        }
    }

    /**
     * Parses the silenced JSON of the current row, without moving or closing the cursor.
     */
    private static Set<Long> readSilencedSet(Cursor cursor) {
        return cursor == null?null:ExtrasUtil.fromJson(cursor.getString(cursor.getColumnIndex(strings[34])), new TypeToken<Set<Long>>() {});
    }

    /**
     * Uses the first row only and closes the cursor on every path.
     */
    private static Set<Long> readSilencedIdSet(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            Set<Long> set = null;

            try {
                if(cursor.moveToNext()) {
                    set = readSilencedSet(cursor);
                }

                return set;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return null;
        }
    }

    /**
     * Returns the owner id from the first row, or 0 when there are no rows.
     */
    private static long readOwnerId(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            long ownerId = 0L;

            try {
                if(cursor.moveToNext()) {
                    ownerId = cursor.getLong(cursor.getColumnIndex(strings[24]));
                }

                return ownerId;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return 0L;
        }
    }

    /**
     * Reads the caller-named column from the first row, or returns 0 when there are no rows.
     */
    private static int readIntColumn(Cursor cursor, String column) {
        if(cursor != null && cursor.getCount() > 0) {
            int res = 0;

            try {
                if(cursor.moveToNext()) {
                    res = cursor.getInt(cursor.getColumnIndex(column));
                }

                return res;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return 0;
        }
    }

    /**
     * Returns the maximum member count from the first row, or 0 when there are no rows.
     */
    private static int readMaxMemberCount(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            int count = 0;

            try {
                if(cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[18]));
                }

                return count;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return 0;
        }
    }

    /**
     * Builds a GroupBean from the first row only. It reads back the keys that toContentValues
     * writes, plus the row id, owner name and owner id. The three JSON sets come from the helpers
     * above, which leave the cursor open until the finally block closes it.
     */
    private static GroupBean readGroup(Cursor cursor) {
        if(cursor != null && cursor.getCount() > 0) {
            GroupBean group = null;

            try {
                if(cursor.moveToNext() && cursor != null) {
                    group = new GroupBean();
                    group.setId(cursor.getInt(cursor.getColumnIndex(strings[45])));
                    group.setGroupID(cursor.getLong(cursor.getColumnIndex(strings[16])));
                    group.setOwnerName(cursor.getString(cursor.getColumnIndex(strings[46])));
                    group.setGroupName(cursor.getString(cursor.getColumnIndex(strings[11])));
                    group.setGroupDescription(cursor.getString(cursor.getColumnIndex(strings[15])));
                    group.setGroupLevel(cursor.getInt(cursor.getColumnIndex(strings[14])));
                    group.setGroupFlag(cursor.getInt(cursor.getColumnIndex(strings[10])));
                    group.setOwnerId(cursor.getLong(cursor.getColumnIndex(strings[24])));
                    group.setNoDisturb(cursor.getInt(cursor.getColumnIndex(strings[17])));
                    group.setMaxMemberCount(cursor.getInt(cursor.getColumnIndex(strings[18])));
                    group.setGroupBlocked(cursor.getInt(cursor.getColumnIndex(strings[12])));
                    group.setGroupMemberIds(readMemberSet(cursor));
                    group.setSilencedIds(readSilencedSet(cursor));
                    group.setKeeperIds(readKeeperSet(cursor));
                    group.setAvatar(cursor.getString(cursor.getColumnIndex(strings[13])));
                }

                return group;
            } finally {
                cursor.close();
            }
        } else {
            if(cursor != null) {
                cursor.close();
            }

            return null;
        }
    }
}
