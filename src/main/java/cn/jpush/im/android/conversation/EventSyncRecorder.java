/*
 * Records which event notifications have already been handled, keyed by group id and event id, in
 * a table that DatabaseHelper creates from CREATE_SQL. The lazily made singleton holds no state of
 * its own; every method goes straight to DatabaseHelper, so the table is the only shared state.
 * markEventsSynced groups the per-event inserts of a batch into one transaction, while
 * isEventSynced looks up a single pair.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.protocol.model.MessageProto;

import java.util.List;

/** The events already handled, per group (0 for events of no group), in their own table. Synchronous. */
public final class EventSyncRecorder {
    private static final String TABLE = "synced_events";
    private static final String GID = "gid";
    private static final String EVENT_ID = "event_id";
    private static final String EVENT_TIME = "event_time";
    /**
     * The composite primary key allows one row per (gid, event_id) pair, so marking an event again
     * replaces its row and keeps the latest event_time.
     */
    static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" + GID + " INTEGER, " + EVENT_ID
            + " INTEGER, " + EVENT_TIME + " INTEGER, PRIMARY KEY(" + GID + ", " + EVENT_ID + "))";
    private static EventSyncRecorder instance;

    private EventSyncRecorder() {
    }

    public static synchronized EventSyncRecorder getInstance() {
        if (instance == null) {
            instance = new EventSyncRecorder();
        }
        return instance;
    }

    public boolean isEventSynced(long gid, long eventId) {
        final Cursor cursor = DatabaseHelper.query(TABLE, new String[]{EVENT_ID}, GID + "=? AND " + EVENT_ID + "=?",
                new String[]{String.valueOf(gid), String.valueOf(eventId)}, null, "1");
        // DatabaseHelper returns null when the query failed (it has already logged it), so a
        // failed lookup reports the event as not yet synced.
        if (cursor == null) {
            return false;
        }
        try {
            // moveToFirst is true only if a row matched; the limit "1" keeps the cursor to at most
            // that one row.
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    public void markEventSynced(long gid, long eventId, long eventTime) {
        final ContentValues values = new ContentValues();
        values.put(GID, gid);
        values.put(EVENT_ID, eventId);
        values.put(EVENT_TIME, eventTime);
        // CONFLICT_REPLACE overwrites an existing row for the pair; a failure only returns -1,
        // which is ignored here.
        DatabaseHelper.insert(TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void markEventsSynced(final long gid, final List<MessageProto.EventNotification> events) {
        // The inserts run on the same thread and database, so they join this transaction. Each
        // insert catches its own SQL errors, so one failed event does not stop the rest from being
        // committed.
        DatabaseHelper.runInTransaction(new DatabaseHelper.Callback() {
            @Override
            public Object execInTransaction(TransactionScope scope) {
                for (MessageProto.EventNotification event : events) {
                    markEventSynced(gid, event.getEventId(), event.getEventTime());
                }
                return null;
            }
        });
    }
}
