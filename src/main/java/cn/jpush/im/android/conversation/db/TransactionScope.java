package cn.jpush.im.android.conversation.db;

import android.database.sqlite.SQLiteDatabase;

/** TODO(db): the transaction a DatabaseHelper.Callback runs in. */
public final class TransactionScope {
    public TransactionScope(SQLiteDatabase database) { throw new UnsupportedOperationException("TODO"); }
}
