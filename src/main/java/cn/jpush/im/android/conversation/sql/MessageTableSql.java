package cn.jpush.im.android.conversation.sql;

/** TODO(db): the SQL of a conversation's message table. */
public final class MessageTableSql {
    private MessageTableSql() {
    }

    public static String create(String table) { throw new UnsupportedOperationException("TODO"); }
}
