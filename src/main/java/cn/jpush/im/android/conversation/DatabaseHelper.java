package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.message.Logger;

import java.util.Collection;
import java.util.concurrent.Callable;

/**
 * Static helpers over the library's one database. Failures (SQL errors, and the invalid-argument errors of
 * statements without table or column names) are logged and reported as null, false or -1; the ...Async forms
 * run on the background thread.
 */
public final class DatabaseHelper {
    private static final String TAG = "DatabaseHelper";
    private static final String NAME = "im.db";
    private static SQLiteOpenHelper helper;
    private static Context helperContext;

    private DatabaseHelper() {
    }

    /** Work done inside one transaction. */
    public interface Callback {
        Object execInTransaction(TransactionScope scope);
    }

    /** Opens the database of the context's app; another app's context replaces the open one. */
    public static synchronized void open(Context context) {
        final Context app = appOf(context);
        if (app != helperContext) {
            if (helper != null) {
                helper.close();
            }
            helperContext = app;
            helper = new SQLiteOpenHelper(app, NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    db.execSQL(ReceiptHelper.CREATE_SQL);
                    db.execSQL(EventSyncRecorder.CREATE_SQL);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onCreate(db);
                }
            };
        }
    }

    // The open database; follows IMContext.context when it belongs to another app than the open one.
    private static synchronized SQLiteDatabase database() {
        final Context current = IMContext.context;
        if (current != null && appOf(current) != helperContext) {
            open(current);
        }
        if (helper == null) {
            throw new SQLException("no context to open the database with");
        }
        return helper.getWritableDatabase();
    }

    private static Context appOf(Context context) {
        return context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The table name quoted, for the digits-only names of message tables. */
    static String quote(String table) {
        return "\"" + table + "\"";
    }

    // Runs the query now, so that its errors (such as a table dropped since the statement was cached) show here.
    private static Cursor filled(Cursor cursor) {
        try {
            cursor.getCount();
            return cursor;
        } catch (SQLException e) {
            cursor.close();
            throw e;
        }
    }

    /** Adds the first column of every row to the collection, and closes the cursor; null reads nothing. */
    static <C extends Collection<Long>> C readLongs(Cursor cursor, C into) {
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    into.add(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        return into;
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        try {
            return filled(database().query(table, columns, selection, selectionArgs, null, null, orderBy, limit));
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "query failed on " + table, e);
            return null;
        }
    }

    public static Cursor rawQuery(String sql, String[] args) {
        try {
            return filled(database().rawQuery(sql, args));
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "query failed: " + sql, e);
            return null;
        }
    }

    public static AsyncResult<Cursor> rawQueryAsync(final String sql, final String[] args) {
        return AsyncResult.call(new Callable<Cursor>() {
            @Override
            public Cursor call() {
                return rawQuery(sql, args);
            }
        });
    }

    public static long insert(String table, ContentValues values) {
        return insert(table, values, SQLiteDatabase.CONFLICT_NONE);
    }

    /** Inserts with the given SQLiteDatabase.CONFLICT_... algorithm; the row id, or -1. */
    static long insert(String table, ContentValues values, int conflict) {
        try {
            return database().insertWithOnConflict(table, null, values, conflict);
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "insert failed on " + table, e);
            return -1L;
        }
    }

    public static AsyncResult<Long> insertAsync(final String table, final ContentValues values) {
        return AsyncResult.call(new Callable<Long>() {
            @Override
            public Long call() {
                return insert(table, values);
            }
        });
    }

    /** Whether at least one row changed. */
    public static boolean update(String table, ContentValues values, String where, String[] args) {
        try {
            return database().update(table, values, where, args) > 0;
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "update failed on " + table, e);
            return false;
        }
    }

    /** update for a message table. */
    public static boolean updateRows(String table, ContentValues values, String where, String[] args) {
        return update(quote(table), values, where, args);
    }

    public static AsyncResult<Boolean> updateAsync(final String table, final ContentValues values, final String where, final String[] args) {
        return AsyncResult.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update(table, values, where, args);
            }
        });
    }

    /** The number of rows deleted, or -1. */
    static int delete(String table, String where, String[] args) {
        try {
            return database().delete(table, where, args);
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "delete failed on " + table, e);
            return -1;
        }
    }

    public static AsyncResult<Boolean> deleteAsync(final String table, final String where, final String[] args) {
        return AsyncResult.call(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return delete(table, where, args) > 0;
            }
        });
    }

    public static boolean execSql(String sql) {
        try {
            database().execSQL(sql);
            return true;
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "statement failed: " + sql, e);
            return false;
        }
    }

    /** Runs the callback in one transaction; its result, or null when the transaction failed. */
    public static Object runInTransaction(Callback callback) {
        try {
            final SQLiteDatabase db = database();
            db.beginTransaction();
            try {
                final Object result = callback.execInTransaction(new TransactionScope(db));
                db.setTransactionSuccessful();
                return result;
            } finally {
                db.endTransaction();
            }
        } catch (SQLException | IllegalStateException | IllegalArgumentException e) {
            Logger.error(TAG, "transaction failed", e);
            return null;
        }
    }
}
