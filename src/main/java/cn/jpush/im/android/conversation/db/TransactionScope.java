package cn.jpush.im.android.conversation.db;

import android.database.sqlite.SQLiteDatabase;

/** The database of the transaction a DatabaseHelper.Callback runs in. */
public final class TransactionScope {
    private final SQLiteDatabase database;

    public TransactionScope(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
