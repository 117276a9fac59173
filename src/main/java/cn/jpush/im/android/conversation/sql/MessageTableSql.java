package cn.jpush.im.android.conversation.sql;

/** The columns and the creation SQL of a conversation's message table. */
public final class MessageTableSql {
    public static final String ID = "_id";
    public static final String SERVER_MESSAGE_ID = "server_msg_id";
    public static final String CREATE_TIME = "create_time";
    public static final String STATUS = "status";
    public static final String DIRECT = "direct";
    public static final String CONTENT_TYPE = "content_type";
    public static final String UNRECEIPT_COUNT = "unreceipt_cnt";
    public static final String UNRECEIPT_MTIME = "unreceipt_mtime";
    public static final String HAVE_READ = "have_read";
    /** The message's wire JSON. */
    public static final String BODY = "body";
    /** The received body of a message whose content type this version does not know. */
    public static final String RAW_JSON = "raw_json";

    private MessageTableSql() {
    }

    /** The table is named by digits, hence quoted. */
    public static String create(String table) {
        return "CREATE TABLE IF NOT EXISTS \"" + table + "\" (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SERVER_MESSAGE_ID + " INTEGER, " + CREATE_TIME + " INTEGER, " + STATUS + " TEXT, " + DIRECT + " TEXT, "
                + CONTENT_TYPE + " TEXT, " + UNRECEIPT_COUNT + " INTEGER, " + UNRECEIPT_MTIME + " INTEGER, "
                + HAVE_READ + " INTEGER, " + BODY + " TEXT, " + RAW_JSON + " TEXT)";
    }
}
