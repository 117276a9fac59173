/*
 * Stores the messages of each conversation in a table whose name the caller passes, and reads them
 * back as MessageImpl objects. insertMessage runs the table's create statement and then the
 * insert, so the first message of a conversation makes its table. Writes go through toValues.
 * Reads go through select, then read or first, then toMessage, which rebuilds each message from
 * the BODY JSON and then overwrites its fields from the row's columns. Table names are passed
 * through DatabaseHelper.quote, and a null table gives false, null or an empty list without
 * touching the database.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.protocol.model.GroupProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static cn.jpush.im.android.conversation.sql.MessageTableSql.*;

/**
 * The messages of each conversation, one table per conversation named by its owner app key (null for chat
 * rooms, whose messages are not kept: then nothing is read or written). A row keeps the wire JSON in BODY and
 * the local state in its other columns.
 */
public final class MessageDbManager {
    /**
     * Rows with equal CREATE_TIME are ordered by ID, so the order among messages created at the
     * same moment stays stable between pages.
     */
    private static final String OLDEST_FIRST = CREATE_TIME + " ASC, " + ID + " ASC";
    private static final String NEWEST_FIRST = CREATE_TIME + " DESC, " + ID + " DESC";
    /**
     * Page size for queryServerMessageIds.
     */
    private static final int ID_PAGE = 100;

    private MessageDbManager() {
    }

    /** Inserts the message and gives it the row id. */
    public static boolean insertMessage(MessageImpl message, String table) {
        // If the create statement fails, nothing is inserted and the result is false.
        if (table == null || !DatabaseHelper.execSql(create(table))) {
            return false;
        }
        // DatabaseHelper.insert returns -1 on failure, so only a positive row id counts as success
        // and is copied into the message.
        final long rowId = DatabaseHelper.insert(DatabaseHelper.quote(table), toValues(message));
        if (rowId > 0) {
            message.setId((int) rowId);
        }
        return rowId > 0;
    }

    public static AsyncResult<Void> insertMessages(long uid, final List<MessageImpl> messages, final String table) {
        return AsyncResult.call(new Callable<Void>() {
            @Override
            public Void call() {
                // A null table or list skips the work, but the task still completes with null.
                if (table != null && messages != null) {
                    // Each insertMessage also runs the create statement, inside this transaction.
                    // A failed insert returns false instead of throwing, so the other messages are
                    // still committed.
                    DatabaseHelper.runInTransaction(new DatabaseHelper.Callback() {
                        @Override
                        public Object execInTransaction(TransactionScope scope) {
                            for (MessageImpl message : messages) {
                                insertMessage(message, table);
                            }
                            return null;
                        }
                    });
                }
                return null;
            }
        });
    }

    public static List<Message> queryAllMessages(List<Message> out, Object targetInfo, ConversationType type, String table) {
        return read(select(table, null, null, OLDEST_FIRST, null), out, targetInfo, type);
    }

    /** A page ordered by creation time; order is the direction ("DESC" for newest first, else oldest first). */
    public static List<Message> queryMessages(List<Message> out, String order, int offset, int limit, Object targetInfo, ConversationType type, String table) {
        // Example: " desc " is trimmed and matched case-insensitively, giving NEWEST_FIRST; null,
        // "ASC" or any other text gives OLDEST_FIRST.
        final String orderBy = order != null && "DESC".equalsIgnoreCase(order.trim()) ? NEWEST_FIRST : OLDEST_FIRST;
        // SQLite's "offset,count" limit form with negatives clamped: offset -5 and limit 20 give
        // "0,20"; a limit of 0 returns no rows.
        final String page = Math.max(offset, 0) + "," + Math.max(limit, 0);
        return read(select(table, null, null, orderBy, page), out, targetInfo, type);
    }

    public static MessageImpl queryMessage(int id, Object targetInfo, ConversationType type, String table) {
        return first(select(table, ID + "=?", new String[]{String.valueOf(id)}, null, "1"), targetInfo, type);
    }

    public static MessageImpl queryMessageByServerId(long serverMessageId, Object targetInfo, ConversationType type, String table) {
        // One server id can be on several rows, so NEWEST_FIRST with limit "1" picks the most
        // recently created one.
        return first(select(table, SERVER_MESSAGE_ID + "=?", new String[]{String.valueOf(serverMessageId)}, NEWEST_FIRST, "1"), targetInfo, type);
    }

    public static MessageImpl queryLatestMessage(Object targetInfo, ConversationType type, String table) {
        return first(select(table, null, null, NEWEST_FIRST, "1"), targetInfo, type);
    }

    /** A page of 100 server ids, the highest first. */
    public static List<Long> queryServerMessageIds(int offset, String table) {
        // Example: offset 200 gives "200,100", the 201st to 300th ids ranked by server id. A null
        // table or a failed query yields an empty list.
        final Cursor cursor = table == null ? null : DatabaseHelper.query(DatabaseHelper.quote(table), new String[]{SERVER_MESSAGE_ID},
                null, null, SERVER_MESSAGE_ID + " DESC", Math.max(offset, 0) + "," + ID_PAGE);
        return DatabaseHelper.readLongs(cursor, new ArrayList<Long>());
    }

    /** Rewrites the content type and the body's content. */
    public static boolean updateContent(String table, int id, MessageContent content) {
        // The message is read back first, so only its content changes and every other field in the
        // rewritten BODY stays as stored.
        final MessageImpl stored = queryMessage(id, null, null, table);
        // No write happens when the row is missing or the content is null.
        if (stored == null || content == null) {
            return false;
        }
        stored.setContent(content);
        stored.setContentType(content.getContentType());
        stored.setContentTypeName(content.getContentType().toString());
        final ContentValues values = new ContentValues();
        values.put(CONTENT_TYPE, stored.getContentTypeName());
        // BODY is rewritten as well as CONTENT_TYPE because toMessage rebuilds the content from
        // the body's content JSON.
        values.put(BODY, ExtrasUtil.serialize(stored));
        return updateById(table, id, values);
    }

    public static boolean updateStatus(String table, int id, MessageStatus status) {
        final ContentValues values = new ContentValues();
        // Status is stored as the enum name, or null, and read back with MessageStatus.valueOf.
        values.put(STATUS, name(status));
        return updateById(table, id, values);
    }

    public static boolean updateServerMessageId(String table, int id, long serverMessageId) {
        final ContentValues values = new ContentValues();
        values.put(SERVER_MESSAGE_ID, serverMessageId);
        return updateById(table, id, values);
    }

    public static boolean updateCreateTime(String table, int id, long createTime) {
        final ContentValues values = new ContentValues();
        values.put(CREATE_TIME, createTime);
        return updateById(table, id, values);
    }

    /** Updates the receipt of the message with the server id when the time is newer than the stored one. */
    public static boolean updateUnreceipt(String table, long serverMessageId, int unreceiptCnt, long unreceiptMtime) {
        final ContentValues values = new ContentValues();
        values.put(UNRECEIPT_COUNT, unreceiptCnt);
        values.put(UNRECEIPT_MTIME, unreceiptMtime);
        // The mtime test in the WHERE clause turns a receipt that is not newer into a no-op. With
        // a stored mtime of 100, an incoming 100 matches no row and gives false, while 150 updates
        // the row and gives true.
        return table != null && DatabaseHelper.updateRows(table, values, SERVER_MESSAGE_ID + "=? AND " + UNRECEIPT_MTIME + "<?",
                new String[]{String.valueOf(serverMessageId), String.valueOf(unreceiptMtime)});
    }

    /** Applies the newer receipts in the background; the result is the messages updated, as now stored. */
    public static AsyncResult<List<Message>> updateReceipts(final String table, final Collection<GroupProto.UnreadInfo> infos) {
        // Only receipts that actually changed a row add a message, each re-read so it carries the
        // stored values.
        return AsyncResult.call(new Callable<List<Message>>() {
            @Override
            public List<Message> call() {
                final List<Message> updated = new ArrayList<Message>();
                for (GroupProto.UnreadInfo info : infos) {
                    if (updateUnreceipt(table, info.getMsgId(), info.getUnreadCount(), info.getMtime())) {
                        // The re-read takes the newest row with that server id, through
                        // queryMessageByServerId.
                        final MessageImpl message = queryMessageByServerId(info.getMsgId(), null, null, table);
                        if (message != null) {
                            updated.add(message);
                        }
                    }
                }
                return updated;
            }
        });
    }

    public static boolean deleteMessage(int id, String table) {
        // True only when a row was removed. A missing id gives 0 and a failure gives -1, and both
        // are false.
        return table != null && DatabaseHelper.delete(DatabaseHelper.quote(table), ID + "=?", new String[]{String.valueOf(id)}) > 0;
    }

    /** Empties the table; true when that succeeded. */
    public static boolean deleteAllMessages(String table) {
        // The test is >= 0, so emptying a table that is already empty (0 rows) still counts as
        // success; only the -1 failure value is false.
        return table != null && DatabaseHelper.delete(DatabaseHelper.quote(table), null, null) >= 0;
    }

    /** Drops the table. */
    public static boolean deleteMessages(String table) {
        // After the drop, the next insertMessage recreates the table through its create statement.
        return table != null && DatabaseHelper.execSql("DROP TABLE IF EXISTS " + DatabaseHelper.quote(table));
    }

    private static boolean updateById(String table, int id, ContentValues values) {
        // updateRows quotes the table name itself, so the name is passed here unquoted.
        return table != null && DatabaseHelper.updateRows(table, values, ID + "=?", new String[]{String.valueOf(id)});
    }

    private static Cursor select(String table, String where, String[] args, String orderBy, String limit) {
        // A null cursor, from a null table or a failed query, is read as no rows by read and
        // first.
        return table == null ? null : DatabaseHelper.query(DatabaseHelper.quote(table), null, where, args, orderBy, limit);
    }

    private static MessageImpl first(Cursor cursor, Object targetInfo, ConversationType type) {
        final List<Message> messages = read(cursor, new ArrayList<Message>(1), targetInfo, type);
        // Every element comes from toMessage, so the cast to MessageImpl holds.
        return messages.isEmpty() ? null : (MessageImpl) messages.get(0);
    }

    /**
     * Rows are appended to the caller's list without clearing it, and the finally closes the
     * cursor even when toMessage throws.
     */
    private static List<Message> read(Cursor cursor, List<Message> out, Object targetInfo, ConversationType type) {
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    out.add(toMessage(cursor, targetInfo, type));
                }
            } finally {
                cursor.close();
            }
        }
        return out;
    }

    private static ContentValues toValues(MessageImpl message) {
        final ContentValues values = new ContentValues();
        values.put(SERVER_MESSAGE_ID, message.getServerMessageId());
        values.put(CREATE_TIME, message.getCreateTime());
        values.put(STATUS, name(message.getStatus()));
        values.put(DIRECT, name(message.getDirect()));
        values.put(CONTENT_TYPE, name(message.getContentType()));
        values.put(UNRECEIPT_COUNT, message.getUnreceiptCnt());
        values.put(UNRECEIPT_MTIME, message.getUnreceiptMtime());
        values.put(HAVE_READ, message.getHaveRead());
        // BODY keeps the whole serialized message, while the columns above hold the fields that
        // are queried or updated on their own.
        values.put(BODY, ExtrasUtil.serialize(message));
        values.put(RAW_JSON, message.rawJson);
        return values;
    }

    private static MessageImpl toMessage(Cursor cursor, Object targetInfo, ConversationType type) {
        // The body is parsed first, and the column values set after it take precedence.
        // updateStatus, updateServerMessageId and updateCreateTime change only their column, not
        // BODY.
        final MessageImpl message = ExtrasUtil.fromJson(text(cursor, BODY), MessageImpl.class);
        message.setId(cursor.getInt(cursor.getColumnIndexOrThrow(ID)));
        message.setServerMessageId(cursor.getLong(cursor.getColumnIndexOrThrow(SERVER_MESSAGE_ID)));
        message.setCreateTime(cursor.getLong(cursor.getColumnIndexOrThrow(CREATE_TIME)));
        final String status = text(cursor, STATUS);
        message.setStatus(status == null ? null : MessageStatus.valueOf(status));
        final String direct = text(cursor, DIRECT);
        message.setDirect(direct == null ? null : MessageDirect.valueOf(direct));
        final String contentType = text(cursor, CONTENT_TYPE);
        // A null content type keeps whatever type and content the body JSON produced.
        if (contentType != null) {
            final ContentType parsed = ContentType.valueOf(contentType);
            message.setContentType(parsed);
            message.setContent(MessageContent.fromJson(message.getContentJson(), parsed));
        }
        message.setUnreceiptCnt(cursor.getInt(cursor.getColumnIndexOrThrow(UNRECEIPT_COUNT)));
        message.setUnreceiptMtime(cursor.getLong(cursor.getColumnIndexOrThrow(UNRECEIPT_MTIME)));
        message.setHaveRead(cursor.getInt(cursor.getColumnIndexOrThrow(HAVE_READ)));
        message.rawJson = text(cursor, RAW_JSON);
        message.setTargetInfo(targetInfo);
        // A null type keeps the target type parsed from the body; internal callers pass null for
        // both the type and targetInfo.
        if (type != null) {
            message.setTargetType(type);
        }
        return message;
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent from the
        // row.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }
}
