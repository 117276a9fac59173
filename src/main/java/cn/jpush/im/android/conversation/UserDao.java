/*
 * Reads and writes rows of a user table through DatabaseHelper, converting between GroupMember
 * objects and ContentValues or Cursors. Writers build ContentValues in toContentValues, match rows
 * either by user ID or by user name plus app key, and on success call syncConversations. That
 * method pushes title, avatar and column changes into ConversationManager and records the
 * name-to-ID mapping in UserIdHelper. Many entry points first ask PermissionChecker with an access
 * key and return false, zero, null or an empty result when denied. The single-value readers take
 * only the first row, and every reader closes its cursor on all paths.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import cn.jpush.im.android.message.UserIdHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserDao {
    /**
     * Holds 43 entries used as the table name (index 9 is the table of every query), column names
     * (0 user ID, 14 user name and 15 app key, as toContentValues shows), SQL fragments (31, 35,
     * 39, 41), permission keys and log texts.
     */
    private static final String[] STRINGS;

    // Decodes the string table used for table, column and log texts.
    static {
        // Same scheme as the other string tables: `step` -1 writes slot 0, step n writes slot n+1,
        // and step 41 writes slot 42 and publishes the array; each char is XORed with one of five
        // keys chosen by its position mod 5.
        String[] decoded = new String[43];
        int index = 0;
        String encoded = "";
        int step = -1;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyPosition = position;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[position];
                        int key;
                        switch (keyPosition % 5) {
                            case 0:
                                key = 29;
                                break;
                            case 1:
                                key = 98;
                                break;
                            case 2:
                                key = 18;
                                break;
                            case 3:
                                key = 8;
                                break;
                            default:
                                key = 12;
                                break;
                        }
                        buffer[position] = (char) (key ^ c);
                        position = keyPosition + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPosition = position;
                        position = length;
                    }
                    state = 1;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    switch (step) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "";
                            step = 2;
                            continue decode;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "";
                            step = 3;
                            continue decode;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "";
                            step = 4;
                            continue decode;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "";
                            step = 5;
                            continue decode;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "";
                            step = 6;
                            continue decode;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "";
                            step = 7;
                            continue decode;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "";
                            step = 8;
                            continue decode;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "";
                            step = 9;
                            continue decode;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "";
                            step = 10;
                            continue decode;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "";
                            step = 11;
                            continue decode;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "";
                            step = 12;
                            continue decode;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "";
                            step = 13;
                            continue decode;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "";
                            step = 14;
                            continue decode;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "";
                            step = 15;
                            continue decode;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "";
                            step = 16;
                            continue decode;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "";
                            step = 17;
                            continue decode;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "";
                            step = 18;
                            continue decode;
                        case 18:
                            decoded[index] = value;
                            index = 20;
                            encoded = "";
                            step = 19;
                            continue decode;
                        case 19:
                            decoded[index] = value;
                            index = 21;
                            encoded = "";
                            step = 20;
                            continue decode;
                        case 20:
                            decoded[index] = value;
                            index = 22;
                            encoded = "";
                            step = 21;
                            continue decode;
                        case 21:
                            decoded[index] = value;
                            index = 23;
                            encoded = "";
                            step = 22;
                            continue decode;
                        case 22:
                            decoded[index] = value;
                            index = 24;
                            encoded = "";
                            step = 23;
                            continue decode;
                        case 23:
                            decoded[index] = value;
                            index = 25;
                            encoded = "";
                            step = 24;
                            continue decode;
                        case 24:
                            decoded[index] = value;
                            index = 26;
                            encoded = "";
                            step = 25;
                            continue decode;
                        case 25:
                            decoded[index] = value;
                            index = 27;
                            encoded = "";
                            step = 26;
                            continue decode;
                        case 26:
                            decoded[index] = value;
                            index = 28;
                            encoded = "";
                            step = 27;
                            continue decode;
                        case 27:
                            decoded[index] = value;
                            index = 29;
                            encoded = "";
                            step = 28;
                            continue decode;
                        case 28:
                            decoded[index] = value;
                            index = 30;
                            encoded = "";
                            step = 29;
                            continue decode;
                        case 29:
                            decoded[index] = value;
                            index = 31;
                            encoded = "";
                            step = 30;
                            continue decode;
                        case 30:
                            decoded[index] = value;
                            index = 32;
                            encoded = "";
                            step = 31;
                            continue decode;
                        case 31:
                            decoded[index] = value;
                            index = 33;
                            encoded = "";
                            step = 32;
                            continue decode;
                        case 32:
                            decoded[index] = value;
                            index = 34;
                            encoded = "";
                            step = 33;
                            continue decode;
                        case 33:
                            decoded[index] = value;
                            index = 35;
                            encoded = "";
                            step = 34;
                            continue decode;
                        case 34:
                            decoded[index] = value;
                            index = 36;
                            encoded = "";
                            step = 35;
                            continue decode;
                        case 35:
                            decoded[index] = value;
                            index = 37;
                            encoded = "";
                            step = 36;
                            continue decode;
                        case 36:
                            decoded[index] = value;
                            index = 38;
                            encoded = "";
                            step = 37;
                            continue decode;
                        case 37:
                            decoded[index] = value;
                            index = 39;
                            encoded = "";
                            step = 38;
                            continue decode;
                        case 38:
                            decoded[index] = value;
                            index = 40;
                            encoded = "";
                            step = 39;
                            continue decode;
                        case 39:
                            decoded[index] = value;
                            index = 41;
                            encoded = "";
                            step = 40;
                            continue decode;
                        case 40:
                            decoded[index] = value;
                            index = 42;
                            encoded = "";
                            step = 41;
                            continue decode;
                        case 41:
                            decoded[index] = value;
                            STRINGS = decoded;
                            break decode;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "";
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * Reads the named int column from the first row only and returns 0 when the cursor is null,
     * empty or cannot move, so a missing row cannot be told apart from a stored 0; the cursor is
     * closed on every path, including an exception, through the finally block.
     */
    private static int readInt(Cursor paramCursor, String paramString) {
        int i = 0;

        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            try {
                boolean bool = paramCursor.moveToNext();
                if (bool) {
                    int index = paramCursor.getColumnIndex(paramString);
                    i = paramCursor.getInt(index);
                }
            } finally {
                paramCursor.close();
            }
        } else if (null != paramCursor)
            paramCursor.close();

        return i;
    }

    /**
     * The where clause is the match column followed by STRINGS[41], with the arguments bound to
     * it, and only the requested column is fetched; for example, getBlacklist(42) reads
     * STRINGS[12] from the row where STRINGS[0] matches the argument "42".
     */
    private static int queryInt(String paramString1, String[] paramArrayOfString, String paramString2) {
        return readInt(DatabaseHelper.query(STRINGS[9], new String[]{paramString2}, paramString1 + STRINGS[41], paramArrayOfString, null, null), paramString2);
    }

    /**
     * Queries the supplied database handle directly instead of going through DatabaseHelper, and
     * matches on user name alone without app key; if several rows share the name, the ID from the
     * first cursor row is returned, and 0 is returned when access is denied or nothing matches.
     */
    static long queryUserIdByName(SQLiteDatabase paramSQLiteDatabase, String paramString) {
        long l = 0L;

        if (PermissionChecker.check(STRINGS[40])) {
            Cursor localCursor = paramSQLiteDatabase.query(STRINGS[9], new String[]{STRINGS[0]}, SqlUtils.buildWhereClause(new String[]{STRINGS[14]}), new String[]{paramString}, null, null, null);
            if ((localCursor != null) && (localCursor.getCount() > 0)) {
                try {
                    l = localCursor.moveToNext() ? localCursor.getLong(localCursor.getColumnIndex(STRINGS[0])) : 0L;
                } finally {
                    localCursor.close();
                }
            } else if (localCursor != null) {
                localCursor.close();
            }
        }
        return l;
    }

    /**
     * Matches on both user name and app key and delegates reading to readUserId, which returns 0
     * for no match; the local `l` is only returned when access is denied.
     */
    static long queryUserId(String paramString1, String paramString2) {
        long l = 0L;

        if (PermissionChecker.check(STRINGS[28])) {
            String str0 = STRINGS[0];
            String str1 = STRINGS[14];
            String str2 = STRINGS[15];

            String[] arrayOfString1 = new String[2];
            arrayOfString1[0] = paramString1;
            arrayOfString1[1] = paramString2;

            String str3 = SqlUtils.buildWhereClause(new String[]{str1, str2});

            Cursor localCursor = DatabaseHelper.query(STRINGS[9], new String[]{str0}, str3, arrayOfString1, null, null);
            return readUserId(localCursor);
        }
        return l;
    }

    /**
     * Always writes the user ID, identity and profile columns, and adds the blacklist, no-disturb
     * and friend/note columns only when their flags are set. A column that is left out keeps its
     * stored value on update and is invisible to syncConversations; for example, with the second
     * flag false, STRINGS[11] is absent and no no-disturb notification fires.
     */
    private static ContentValues toContentValues(GroupMember paramGroupMember, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3) {
        ContentValues localContentValues = new ContentValues();
        localContentValues.put(STRINGS[0], paramGroupMember.getUserID());
        localContentValues.put(STRINGS[14], paramGroupMember.getUserName());
        localContentValues.put(STRINGS[2], paramGroupMember.getNickname());
        localContentValues.put(STRINGS[19], paramGroupMember.getSignature());
        localContentValues.put(STRINGS[17], paramGroupMember.getGenderString());
        localContentValues.put(STRINGS[8], paramGroupMember.getBirthday());
        localContentValues.put(STRINGS[13], paramGroupMember.getRegion());
        localContentValues.put(STRINGS[3], paramGroupMember.getAvatar());
        localContentValues.put(STRINGS[15], paramGroupMember.getAppKey());
        localContentValues.put(STRINGS[5], Integer.valueOf(paramGroupMember.getStar()));
        localContentValues.put(STRINGS[4], paramGroupMember.getAddress());

        int j = paramGroupMember.getmTime();
        localContentValues.put(STRINGS[21], Integer.valueOf(j));
        localContentValues.put(STRINGS[20], paramGroupMember.getExtras());
        if (paramBoolean1)
            localContentValues.put(STRINGS[12], Integer.valueOf(paramGroupMember.getBlacklist()));
        if (paramBoolean2)
            localContentValues.put(STRINGS[11], Integer.valueOf(paramGroupMember.getNoDisturb()));
        if (paramBoolean3) {
            int k;
            // The friend state is stored as 1 or 0; cursorToUser reads it back as true only for
            // the value 1.
            if (paramGroupMember.isFriend())
                k = 1;
            else
                k = 0;
            localContentValues.put(STRINGS[6], Integer.valueOf(k));
            localContentValues.put(STRINGS[18], paramGroupMember.getNotename());
            localContentValues.put(STRINGS[1], paramGroupMember.getNoteText());
        }
        return localContentValues;
    }

    /**
     * Updates the row whose user ID matches, then on success looks the member up in UserStore by
     * ID for the sync; if the store has no member, syncConversations receives null and does
     * nothing, and the result stays true.
     */
    static AsyncResult<Boolean> updateUserAsync(final ContentValues paramContentValues, final long userId) {
        if (!PermissionChecker.check(STRINGS[29])) {
            return AsyncResult.forResult(Boolean.valueOf(false));
        }

        String[] arrayOfString1 = new String[1];
        arrayOfString1[0] = String.valueOf(userId);

        String[] arrayOfString2 = new String[1];
        arrayOfString2[0] = STRINGS[0];

        String str = SqlUtils.buildWhereClause(arrayOfString2);

        return DatabaseHelper.updateAsync(STRINGS[9], paramContentValues, str, arrayOfString1).continueWith(new Continuation() {
            @Override
            public final Object then(AsyncResult paramAnonymousAsyncResult) throws Exception {
                boolean bool = ((Boolean) paramAnonymousAsyncResult.getResult()).booleanValue();
                if (bool) {
                    UserStore localUserStore = UserStore.getInstance();
                    GroupMember localGroupMember = localUserStore.getUser(userId);
                    UserDao.syncConversations(localGroupMember, paramContentValues);
                }
                return Boolean.valueOf(bool);
            }
        });
    }

    /**
     * A null member returns false at once with an error log. Otherwise the gender enum is set from
     * its text, and a count query matching user name and app key runs asynchronously; the
     * resulting existence flag and the member are then handed to UserSaveContinuation. When read
     * access is denied, the flag is false, so the member is treated as not stored.
     */
    public static AsyncResult<Boolean> insertOrUpdateAsync(GroupMember paramGroupMember) {
        if (paramGroupMember == null) {
            Logger.error(STRINGS[16], STRINGS[32]);
            return AsyncResult.forResult(Boolean.valueOf(false));
        }

        applyGender(paramGroupMember);
        final String userName = paramGroupMember.getUserName();
        final String appKey = paramGroupMember.getAppKey();

        AsyncResult existsResult;
        if (!PermissionChecker.check(STRINGS[30])) {
            existsResult = AsyncResult.forResult(Boolean.valueOf(false));
        } else {
            String[] arrayOfString1 = new String[2];
            arrayOfString1[0] = userName;
            arrayOfString1[1] = appKey;

            // STRINGS[31] is a raw query prefix whose result carries a count column that
            // queryExists reads under STRINGS[42].
            String str = STRINGS[31] + SqlUtils.buildWhereClause(new String[]{STRINGS[14], STRINGS[15]});

            existsResult = DatabaseHelper.rawQueryAsync(str, arrayOfString1).continueWith(new Continuation() {
                @Override
                public final Object then(AsyncResult paramAnonymousAsyncResult)
                        throws Exception {
                    Cursor localCursor = (Cursor) paramAnonymousAsyncResult.getResult();

                    boolean bool = queryExists(localCursor);

                    return Boolean.valueOf(bool);
                }
            });
        }
        return existsResult.continueWithTask(new UserSaveContinuation(paramGroupMember));
    }

    /**
     * Returns false without touching the database when write access is denied or the collection is
     * null or empty. The IN clause embeds the IDs directly, so no bind arguments are passed. After
     * a successful update, each ID is looked up in UserStore and synced with the same values, and
     * IDs with no stored member are skipped by syncConversations' null check.
     */
    static AsyncResult<Boolean> updateUsersAsync(final Collection<Long> paramCollection, final ContentValues paramContentValues) {
        if ((PermissionChecker.check(STRINGS[29])) && (paramCollection != null) && (!paramCollection.isEmpty())) {
            String str1 = STRINGS[0];
            String str2 = SqlUtils.buildInClause(str1, paramCollection);

            return DatabaseHelper.updateAsync(STRINGS[9], paramContentValues, str2, null).continueWith(new Continuation() {
                @Override
                public final Object then(AsyncResult paramAnonymousAsyncResult) throws Exception {
                    boolean bool = ((Boolean) paramAnonymousAsyncResult.getResult()).booleanValue();
                    if (bool) {
                        for (Long l : paramCollection) {
                            GroupMember localGroupMember = UserStore.getInstance().getUser(l);
                            UserDao.syncConversations(localGroupMember, paramContentValues);
                        }
                    }
                    return Boolean.valueOf(bool);
                }
            });
        }
        return AsyncResult.forResult(Boolean.valueOf(false));
    }

    /**
     * Returns null when access is denied or no row matches; all columns are fetched, and
     * cursorToLastUser keeps the last matching row.
     */
    protected static GroupMember queryUser(long paramLong) {
        String[] arrayOfString1 = new String[1];
        arrayOfString1[0] = String.valueOf(paramLong);

        String[] arrayOfString2 = new String[1];
        arrayOfString2[0] = STRINGS[0];

        String str = SqlUtils.buildWhereClause(arrayOfString2);

        if (!PermissionChecker.check(STRINGS[30])) {
            return null;
        } else
            return cursorToLastUser(DatabaseHelper.query(STRINGS[9], null, str, arrayOfString1, null, null));

    }

    /**
     * The where clause is the fixed STRINGS[35] fragment with no arguments. Callers must handle
     * two empty cases: null when access is denied, and an empty list when no row matches.
     */
    static List<UserInfo> listUserInfos() {
        if (!PermissionChecker.check(STRINGS[34])) {
            return null;
        }

        return cursorToUserInfoList(DatabaseHelper.query(STRINGS[9], null, STRINGS[35], null, null, null));
    }

    /**
     * Each row overwrites the map entry under that row's user ID, while requested IDs with no row
     * keep whatever value the map already held; each cursorToUser call may also start the app key
     * backfill described there.
     */
    private static void fillUserMap(Cursor paramCursor, Map<Long, GroupMember> paramMap) {
        if ((paramCursor != null) && (paramCursor.getCount() > 0))
            try {
                while (paramCursor.moveToNext()) {
                    GroupMember localGroupMember = cursorToUser(paramCursor);
                    long l = localGroupMember.getUserID();
                    paramMap.put(Long.valueOf(l), localGroupMember);
                }
            } finally {
                paramCursor.close();
            }
        else if (paramCursor != null)
            paramCursor.close();
        paramMap.values();
    }

    /**
     * Reloads members for every key of the map in one raw query built from STRINGS[39] and an IN
     * clause over the keys; for example, keys {5, 7} give a query whose rows replace the values
     * for 5 and 7. An empty key set produces an empty clause, which logs an info and a warning
     * text and returns without querying.
     */
    static void fillUsers(Map<Long, GroupMember> paramMap) {
        String str;
        if (!PermissionChecker.check(STRINGS[38])) {
            return;
        }

        Set<Long> userIds = paramMap.keySet();
        String inClause = SqlUtils.buildInClause(STRINGS[0], userIds);

        boolean isEmpty = TextUtils.isEmpty(inClause);
        if (isEmpty) {
            Logger.info(STRINGS[16], STRINGS[37]);
            str = null;
        } else {
            str = STRINGS[39] + inClause;
        }

        // `str` is null only through the empty-clause branch above.
        if (str == null) {
            Logger.warn(STRINGS[16], STRINGS[36]);
            return;
        }

        Cursor localCursor = DatabaseHelper.rawQuery(str, null);
        fillUserMap(localCursor, paramMap);
    }

    /**
     * Checks whether a row with this user name and app key exists. If it does and write access is
     * granted, it updates the row using the three column flags and syncs only when paramBoolean1
     * is set. If read access is denied or no row exists, it inserts a row with every column and
     * always syncs on success. The result is the update result, the insert's row ID > 0, or false
     * when the update permission is denied (no insert is tried then).
     */
    static boolean insertOrUpdate(GroupMember paramGroupMember, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4) {
        if (paramGroupMember == null) {
            Logger.error(STRINGS[16], STRINGS[33]);
            return false;
        }

        applyGender(paramGroupMember);
        final String userName = paramGroupMember.getUserName();
        String appKey = paramGroupMember.getAppKey();
        String[] arrayOfString1 = new String[2];
        arrayOfString1[0] = userName;
        arrayOfString1[1] = appKey;

        String str = STRINGS[31] + SqlUtils.buildWhereClause(new String[]{STRINGS[14], STRINGS[15]});

        boolean bool = false;
        if (PermissionChecker.check(STRINGS[30]) && queryExists(DatabaseHelper.rawQuery(str, arrayOfString1))) {
            if (PermissionChecker.check(STRINGS[29]) && paramGroupMember != null) {
                ContentValues localContentValues = toContentValues(paramGroupMember, paramBoolean2, paramBoolean3, paramBoolean4);

                String str1 = STRINGS[14];
                String str2 = STRINGS[15];

                String[] arrayOfString2 = new String[2];
                arrayOfString2[0] = paramGroupMember.getUserName();

                arrayOfString2[1] = paramGroupMember.getAppKey();

                bool = DatabaseHelper.update(STRINGS[9], localContentValues, SqlUtils.buildWhereClause(new String[]{str1, str2}), arrayOfString2);
                if ((bool) && (paramBoolean1))
                    syncConversations(paramGroupMember, localContentValues);
            }
        } else {
            // A new row gets every optional column, because there is no stored value to preserve.
            ContentValues localContentValues = toContentValues(paramGroupMember, true, true, true);

            // DatabaseHelper.insert returns a row ID, and only a positive ID counts as success for
            // both the sync and the result.
            long l = DatabaseHelper.insert(STRINGS[9], localContentValues);
            if (l > 0L) {
                syncConversations(paramGroupMember, localContentValues);
            }
            if (l > 0L) {
                bool = true;
            } else {
                bool = false;
            }
        }
        return bool;
    }

    /**
     * Inserts without any existence check or permission check. continueWithTask returns the
     * incoming AsyncResult, so the caller receives the insert's Long row ID unchanged, and the
     * sync runs only when that ID is positive.
     */
    protected static AsyncResult<Long> insertUserAsync(final GroupMember user) {
        final ContentValues localContentValues = toContentValues(user, true, true, true);
        return DatabaseHelper.insertAsync(STRINGS[9], localContentValues).continueWithTask(new Continuation() {
            @Override
            public final Object then(AsyncResult paramAnonymousAsyncResult) throws Exception {
                if (((Long) paramAnonymousAsyncResult.getResult()).longValue() > 0) {
                    UserDao.syncConversations(user, localContentValues);
                }
                return paramAnonymousAsyncResult;
            }
        });
    }

    /**
     * Asynchronous form of insertOrUpdate's update path: the row is matched by user name and app
     * key, columns follow the three flags, and the sync runs only when the update succeeded and
     * syncConversation is true. Returns false when write access is denied or the user is null.
     */
    protected static AsyncResult<Boolean> updateUserInfoAsync(final GroupMember user, final boolean syncConversation, boolean includeBlacklist, boolean includeNoDisturb, boolean includeNote) {
        if ((PermissionChecker.check(STRINGS[29])) && (user != null)) {

            final ContentValues values = toContentValues(user, includeBlacklist, includeNoDisturb, includeNote);

            AsyncResult<Boolean> localAsyncResult = DatabaseHelper.updateAsync(STRINGS[9], values, SqlUtils.buildWhereClause(new String[]{STRINGS[14], STRINGS[15]}), new String[]{user.getUserName(), user.getAppKey()});

            return localAsyncResult.continueWith(new Continuation() {
                @Override
                public final Object then(AsyncResult paramAnonymousAsyncResult) throws Exception {
                    boolean bool = ((Boolean) paramAnonymousAsyncResult.getResult()).booleanValue();
                    if ((bool) && (syncConversation))
                        UserDao.syncConversations(user, values);
                    return Boolean.valueOf(bool);
                }
            });
        }
        return AsyncResult.forResult(Boolean.valueOf(false));
    }

    /**
     * Converts the row the cursor is currently on; the caller positions the cursor, and the cursor
     * is neither moved nor closed here.
     */
    private static GroupMember cursorToUser(Cursor paramCursor) {
        if (null == paramCursor) {
            return null;
        }

        GroupMember localGroupMember = new GroupMember();
        localGroupMember.setUserID(paramCursor.getLong(paramCursor.getColumnIndex(STRINGS[0])));
        localGroupMember.setUserName(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[14])));
        localGroupMember.setNickname(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[2])));
        localGroupMember.setNotename(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[18])));
        localGroupMember.setNoteText(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[1])));
        localGroupMember.setSignature(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[19])));
        localGroupMember.setBirthday(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[8])));
        localGroupMember.setRegion(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[13])));
        localGroupMember.setAddress(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[4])));
        localGroupMember.setStar(paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[5])));
        localGroupMember.setBlacklist(paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[12])));
        localGroupMember.setNoDisturb(paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[11])));
        String genderString = paramCursor.getString(paramCursor.getColumnIndex(STRINGS[17]));
        localGroupMember.setFriend(paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[6])) == 1);
        localGroupMember.setExtras(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[20])));
        // The gender text is set before applyGender so that the enum follows the stored text.
        localGroupMember.setGenderString(genderString);
        applyGender(localGroupMember);
        localGroupMember.setAvatar(paramCursor.getString(paramCursor.getColumnIndex(STRINGS[3])));
        localGroupMember.setmTime(paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[21])));
        String storedAppKey = paramCursor.getString(paramCursor.getColumnIndex(STRINGS[15]));
        if (TextUtils.isEmpty(storedAppKey)) {
            // Rows without an app key get the current one, in memory and in the table.
            localGroupMember.setAppKey(JCoreInterface.getAppKey());
            String userName = localGroupMember.getUserName();
            if (!PermissionChecker.check(STRINGS[7])) {
                AsyncResult.forResult(Boolean.valueOf(false));
            } else if (userName == null) {
                Logger.error(STRINGS[16], STRINGS[10]);
                AsyncResult.forResult(Boolean.valueOf(false));
            } else {
                ContentValues localContentValues = new ContentValues();
                localContentValues.put(STRINGS[15], JCoreInterface.getAppKey());
                // The write is started asynchronously and its result is not awaited, so the
                // returned member already carries the current key whether or not the row is
                // updated. When access is denied or the user name is null, the row is left
                // unchanged, but the in-memory key is still set.
                DatabaseHelper.updateAsync(STRINGS[9], localContentValues, SqlUtils.buildWhereClause(new String[]{STRINGS[0]}), new String[]{String.valueOf(localGroupMember.getUserID())});
            }
        } else {
            localGroupMember.setAppKey(storedAppKey);
        }
        return localGroupMember;
    }

    /**
     * Returns "" when no row is read but null when the stored column is null, so callers test with
     * TextUtils.isEmpty rather than equals.
     */
    private static String readString(Cursor paramCursor, String paramString) {
        String value = "";
        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            try {
                boolean bool = paramCursor.moveToNext();
                if (bool) {
                    int i = paramCursor.getColumnIndex(paramString);
                    value = paramCursor.getString(i);
                }
            } finally {
                paramCursor.close();
            }
        } else if (null != paramCursor) {
            paramCursor.close();
        }
        return value;
    }

    /**
     * String counterpart of queryInt: the same where clause built from the match column plus
     * STRINGS[41], projecting only the requested column.
     */
    private static String queryString(String paramString1, String[] paramArrayOfString, String paramString2) {
        return readString(DatabaseHelper.query(STRINGS[9], new String[]{paramString2}, paramString1 + STRINGS[41], paramArrayOfString, null, null), paramString2);
    }

    /**
     * Pushes a successful write into conversations. `i` says whether the single-conversation title
     * is changed and `str3` holds the new title. A null user does nothing. getAsString returns
     * null for a key the values do not contain, which separates an absent column from an empty one
     * below.
     */
    private static void syncConversations(GroupMember user, ContentValues paramContentValues) {
        int i = 1;
        if (user != null) {
            String userName = user.getUserName();
            String appKey = user.getAppKey();
            long l = user.getUserID();
            String str2 = paramContentValues.getAsString(STRINGS[2]);
            String str1 = paramContentValues.getAsString(STRINGS[18]);
            String str3 = null;

            // A non-empty note name always becomes the title.
            if (!TextUtils.isEmpty(str1)) {
                Logger.info(STRINGS[16], STRINGS[26]);
                str3 = str1;
            } else if (!TextUtils.isEmpty(str2)) {
                String[] arrayOfString1 = new String[1];
                arrayOfString1[0] = String.valueOf(l);
                String str5 = queryString(STRINGS[0], arrayOfString1, STRINGS[18]);
                boolean bool = TextUtils.isEmpty(str5);
                if (bool) {
                    Logger.info(STRINGS[16], STRINGS[23]);
                    i = 1;
                } else {
                    str2 = null;
                    i = 0;
                }
                str3 = str2;
            } else if (str1 != null) {
                String[] arrayOfString2 = new String[1];
                arrayOfString2[0] = String.valueOf(l);
                String storedNickname = queryString(STRINGS[0], arrayOfString2, STRINGS[2]);

                boolean bool = TextUtils.isEmpty(storedNickname);
                if (!bool) {
                    Logger.info(STRINGS[16], STRINGS[24]);
                    str3 = storedNickname;
                } else {
                    i = 0;
                }
            } else {
                i = 0;
            }

            if (i != 0) {
                Logger.info(STRINGS[16], STRINGS[25] + str3);
                ConversationManager localConversationManager = ConversationManager.getInstance();
                ConversationType localConversationType = ConversationType.single;
                localConversationManager.setConversationTitle(localConversationType, userName, appKey, str3);
            }
            // The avatar comes from the member object, not from the values, so it is pushed even
            // when the written columns do not include it.
            if (user.getAvatarFile() != null) {
                Logger.info(STRINGS[16], STRINGS[27] + user.getAvatarFile());
                ConversationManager.getInstance().setConversationAvatar(ConversationType.single, userName, appKey, user.getAvatarFile().getAbsolutePath());
            }
            // All written columns are forwarded, whether or not a title or an avatar was set
            // above.
            ConversationManager.getInstance().updateUserValues(userName, appKey, paramContentValues);

            // The values carry the no-disturb column only when toContentValues' second flag was
            // set or the caller put it in its own ContentValues.
            if (paramContentValues.containsKey(STRINGS[11]))
                IMContext.notifyNoDisturbChanged();
            // The name and app key to ID mapping is recorded on every call with a non-null user,
            // so it follows each successful write.
            UserIdHelper.saveUserId(userName, appKey, l);
        }
    }

    /**
     * Returns null when access is denied and {null, null} when no row has the ID; otherwise it
     * returns user name then app key, read from the first row.
     */
    static String[] getNameAndAppKey(long paramLong) {
        if (!PermissionChecker.check(STRINGS[22])) {
            return null;
        }

        String str1 = STRINGS[14];
        String str2 = STRINGS[15];
        String[] arrayOfString1 = new String[2];
        arrayOfString1[0] = str1;
        arrayOfString1[1] = str2;

        String str3 = STRINGS[0];
        String[] arrayOfString2 = new String[1];
        arrayOfString2[0] = str3;

        String str4 = SqlUtils.buildWhereClause(arrayOfString2);
        String[] arrayOfString3 = new String[1];
        String str5 = String.valueOf(paramLong);
        arrayOfString3[0] = str5;

        Cursor localCursor = DatabaseHelper.query(STRINGS[9], arrayOfString1, str4, arrayOfString3, null, null);

        return cursorToNameAndKey(localCursor);
    }

    /**
     * No permission check is made here, and 0 is returned for an unknown ID as well as for a
     * stored 0.
     */
    static int getBlacklist(long paramLong) {
        return queryInt(STRINGS[0], new String[]{String.valueOf(paramLong)}, STRINGS[12]);
    }

    /**
     * Converts every row but keeps only the last, and returns null for a null or empty cursor; the
     * cursor is closed in all cases.
     */
    private static GroupMember cursorToLastUser(Cursor paramCursor) {
        GroupMember user = null;

        if ((paramCursor != null) && (paramCursor.getCount() > 0))
            try {
                while (paramCursor.moveToNext())
                    user = cursorToUser(paramCursor);
            } finally {
                paramCursor.close();
            }
        else if (paramCursor != null)
            paramCursor.close();
        return user;
    }

    // Maps the stored gender text onto UserInfo.Gender.
    private static void applyGender(GroupMember paramGroupMember) {
        String str1 = paramGroupMember.getGenderString();
        if (str1.equals("")) {
            paramGroupMember.setGender(UserInfo.Gender.unknown);
        } else if (str1.equals("")) {
            paramGroupMember.setGender(UserInfo.Gender.male);
        } else if (str1.equals("")) {
            paramGroupMember.setGender(UserInfo.Gender.female);
        }
    }

    static int getNoDisturb(long paramLong) {
        return queryInt(STRINGS[0], new String[]{String.valueOf(paramLong)}, STRINGS[11]);
    }

    /**
     * Reads the count column STRINGS[42] of the last row and returns whether it is greater than 0;
     * a null or empty cursor gives false, which callers treat as "no such user".
     */
    private static boolean queryExists(Cursor paramCursor) {
        int count;

        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            count = 0;

            try {
                while (paramCursor.moveToNext()) {
                    count = paramCursor.getInt(paramCursor.getColumnIndex(STRINGS[42]));
                }
            } finally {
                paramCursor.close();
            }

        } else {
            if (null != paramCursor) {
                paramCursor.close();
            }
            count = 0;
        }

        return count > 0;
    }

    /**
     * Same first-row read as getBlacklist; 0 means either not a friend or no row.
     */
    static int getFriendFlag(long paramLong) {
        return queryInt(STRINGS[0], new String[]{String.valueOf(paramLong)}, STRINGS[6]);
    }

    /**
     * Slots that are not read stay null, so a missing row yields {null, null} rather than null.
     */
    private static String[] cursorToNameAndKey(Cursor paramCursor) {
        String[] arrayOfString = new String[2];
        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            try {
                boolean bool = paramCursor.moveToNext();
                if (bool) {
                    int i = paramCursor.getColumnIndex(STRINGS[14]);
                    String str = paramCursor.getString(i);
                    arrayOfString[0] = str;
                    i = paramCursor.getColumnIndex(STRINGS[15]);
                    str = paramCursor.getString(i);
                    arrayOfString[1] = str;
                }
            } finally {
                paramCursor.close();
            }
        } else if (null != paramCursor) {
            paramCursor.close();
        }
        return arrayOfString;
    }

    /**
     * Like readInt, but it reads the user ID column STRINGS[0] as a long and returns 0 for a
     * missing row.
     */
    private static long readUserId(Cursor paramCursor) {
        long userId = 0L;
        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            try {
                boolean bool = paramCursor.moveToNext();
                if (bool) {
                    int index = paramCursor.getColumnIndex(STRINGS[0]);
                    userId = paramCursor.getLong(index);
                }
            } finally {
                paramCursor.close();
            }
        } else if (paramCursor != null) {
            paramCursor.close();
        }
        return userId;
    }

    /**
     * "" for an unknown ID; null when the row exists with no stored note name.
     */
    static String getNoteName(long paramLong) {
        return queryString(STRINGS[0], new String[]{String.valueOf(paramLong)}, STRINGS[18]);
    }

    static String getNoteText(long paramLong) {
        return queryString(STRINGS[0], new String[]{String.valueOf(paramLong)}, STRINGS[1]);
    }

    /**
     * Keeps all rows in cursor order, each as a GroupMember stored in the UserInfo list; a null or
     * empty cursor gives an empty list, not null.
     */
    private static List<UserInfo> cursorToUserInfoList(Cursor paramCursor) {
        List<UserInfo> localArrayList = new ArrayList<>();
        if ((paramCursor != null) && (paramCursor.getCount() > 0)) {
            try {
                while (paramCursor.moveToNext()) {
                    GroupMember localGroupMember = cursorToUser(paramCursor);
                    localArrayList.add(localGroupMember);
                }
            } finally {
                paramCursor.close();
            }
        } else if (paramCursor != null)
            paramCursor.close();
        return localArrayList;
    }
}
