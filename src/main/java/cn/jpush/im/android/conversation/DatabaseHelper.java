package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.conversation.db.TransactionScope;

/** TODO(db): static helpers over one SQLiteOpenHelper on IMContext.context. */
public final class DatabaseHelper {
    private DatabaseHelper() {
    }

    /** Work done inside one transaction. */
    public interface Callback {
        Object execInTransaction(TransactionScope scope);
    }

    public static void open(Context context) { throw new UnsupportedOperationException("TODO"); }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) { throw new UnsupportedOperationException("TODO"); }

    public static Cursor rawQuery(String sql, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Cursor> rawQueryAsync(String sql, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static long insert(String table, ContentValues values) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Long> insertAsync(String table, ContentValues values) { throw new UnsupportedOperationException("TODO"); }

    public static boolean update(String table, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateRows(String table, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Boolean> updateAsync(String table, ContentValues values, String where, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Boolean> deleteAsync(String table, String where, String[] args) { throw new UnsupportedOperationException("TODO"); }

    public static boolean execSql(String sql) { throw new UnsupportedOperationException("TODO"); }

    public static Object runInTransaction(Callback callback) { throw new UnsupportedOperationException("TODO"); }
}
