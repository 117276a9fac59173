package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.protocol.model.GroupProto;

import java.util.Collection;
import java.util.List;

/** TODO(db): the messages of each conversation, one table per conversation. */
public final class MessageDbManager {
    private MessageDbManager() {
    }

    public static boolean insertMessage(MessageImpl message, String table) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<Void> insertMessages(long uid, List<MessageImpl> messages, String table) { throw new UnsupportedOperationException("TODO"); }

    public static List<Message> queryAllMessages(List<Message> out, Object targetInfo, ConversationType type, String table) { throw new UnsupportedOperationException("TODO"); }

    public static List<Message> queryMessages(List<Message> out, String order, int offset, int limit, Object targetInfo, ConversationType type, String table) { throw new UnsupportedOperationException("TODO"); }

    public static MessageImpl queryMessage(int id, Object targetInfo, ConversationType type, String table) { throw new UnsupportedOperationException("TODO"); }

    public static MessageImpl queryMessageByServerId(long serverMessageId, Object targetInfo, ConversationType type, String table) { throw new UnsupportedOperationException("TODO"); }

    public static MessageImpl queryLatestMessage(Object targetInfo, ConversationType type, String table) { throw new UnsupportedOperationException("TODO"); }

    public static List<Long> queryServerMessageIds(int offset, String table) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateContent(String table, int id, MessageContent content) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateStatus(String table, int id, MessageStatus status) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateServerMessageId(String table, int id, long serverMessageId) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateCreateTime(String table, int id, long createTime) { throw new UnsupportedOperationException("TODO"); }

    public static boolean updateUnreceipt(String table, long serverMessageId, int unreceiptCnt, long unreceiptMtime) { throw new UnsupportedOperationException("TODO"); }

    public static AsyncResult<List<Message>> updateReceipts(String table, Collection<GroupProto.UnreadInfo> infos) { throw new UnsupportedOperationException("TODO"); }

    public static boolean deleteMessage(int id, String table) { throw new UnsupportedOperationException("TODO"); }

    public static boolean deleteAllMessages(String table) { throw new UnsupportedOperationException("TODO"); }

    public static boolean deleteMessages(String table) { throw new UnsupportedOperationException("TODO"); }
}
