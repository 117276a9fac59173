package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.message.PermissionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/** The server ids of the messages each owner (the logged-in username) has received, in their own table. */
public final class ReceiptHelper {
    private static final String TABLE = "received_message_ids";
    private static final String OWNER = "owner";
    private static final String MSG_ID = "msg_id";
    private static final String CTIME = "ctime";
    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + OWNER + " TEXT, " + MSG_ID
            + " INTEGER, " + CTIME + " INTEGER, PRIMARY KEY(" + OWNER + ", " + MSG_ID + "))";

    private ReceiptHelper() {
    }

    /** The owner's id set: the one all its conversations share, else a new one loaded from the table. */
    public static Set<Long> loadMessageIds(String owner) {
        final Set<Long> cached = PermissionChecker.getCachedIdSet(owner);
        if (cached != null) {
            return cached;
        }
        final Cursor cursor = DatabaseHelper.query(TABLE, new String[]{MSG_ID}, OWNER + "=?", new String[]{key(owner)}, null, null);
        return DatabaseHelper.readLongs(cursor, Collections.synchronizedSet(new LinkedHashSet<Long>()));
    }

    /** Saves the id in the background; the result is the row id, or -1 when it was already saved. */
    public static AsyncResult<Long> saveMessageId(final long serverMessageId, final long time, final String owner) {
        return AsyncResult.call(new Callable<Long>() {
            @Override
            public Long call() {
                return insert(serverMessageId, time, owner);
            }
        });
    }

    /** Adds the messages' ids to the conversation's set, and saves them in one background transaction. */
    public static AsyncResult<Void> saveMessageIds(ConversationImpl conversation, Collection messages, final String owner) {
        final List<MessageImpl> saved = new ArrayList<MessageImpl>();
        for (Object item : messages) {
            final MessageImpl message = (MessageImpl) item;
            conversation.addMessageId(message.getServerMessageId());
            saved.add(message);
        }
        return AsyncResult.call(new Callable<Void>() {
            @Override
            public Void call() {
                DatabaseHelper.runInTransaction(new DatabaseHelper.Callback() {
                    @Override
                    public Object execInTransaction(TransactionScope scope) {
                        for (MessageImpl message : saved) {
                            insert(message.getServerMessageId(), message.getCreateTime(), owner);
                        }
                        return null;
                    }
                });
                return null;
            }
        });
    }

    private static long insert(long serverMessageId, long time, String owner) {
        final ContentValues values = new ContentValues();
        values.put(OWNER, key(owner));
        values.put(MSG_ID, serverMessageId);
        values.put(CTIME, time);
        return DatabaseHelper.insert(TABLE, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    // Rows of no owner are kept under "".
    private static String key(String owner) {
        return owner == null ? "" : owner;
    }
}
