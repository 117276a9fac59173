/*
 * Adapts the conversation base class to chat rooms, where almost no per-message state is kept
 * locally. Unread counts, retraction and ownership setters only log and return fixed values, and
 * read and receipt updates touch only the latest message the conversation holds. Most update
 * methods first pass a key from the static string table to PermissionChecker.check and return
 * false (or null) when it fails, then validate their arguments and write straight onto the
 * MessageImpl. getTargetInfo builds a ChatRoomTargetInfo lazily, fills it through
 * GetChatRoomInfoTask and posts a ConversationRefreshEvent on EventBus once the server answers.
 * The static block must fill strings and failureMessage before any method runs, because every log
 * text and permission key is read from them.
 */
package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.conversation.ConversationManager;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ChatRoomConversation extends ConversationImpl {
    /**
     * Log tag for every Logger call here, including the one inside getTargetInfo's callback.
     */
    static final String TAG = ChatRoomConversation.class.getSimpleName();
    /**
     * Log texts and permission keys, read by fixed index, and several indices are shared: 12 by
     * all three updateMessageExtra overloads and 5 by the status and server-id errors. Changing
     * one entry therefore changes every place that uses it.
     */
    private static final String[] strings;
    /**
     * Logged by getTargetInfo's callback when the room lookup fails or returns no rooms.
     */
    private static final String failureMessage;

    @Override
    public void retractMessage(Message message, BasicCallback basicCallback) {
        // Retraction is not carried out for chat rooms; the call only logs and never invokes
        // basicCallback, so a caller waiting on it gets no answer.
        Logger.info(TAG, strings[18]);
    }

    @Override
    public final boolean markMessagesRead(Collection<Long> serverMessageIds) {
        if (!PermissionChecker.check(strings[2], null)) {
            return false;
        }

        // Only the conversation's latest message can be marked read, so ids of older messages are
        // ignored. The method returns true after the permission check even when nothing matched,
        // and an empty collection also returns true.
        for (Long serverMessageId : serverMessageIds) {
            MessageImpl latestMessage = (MessageImpl) getLatestMessage();
            // equals compares values, e.g. an id of 42 matches a latest message whose server id is
            // 42. A null element in serverMessageIds throws here.
            if (latestMessage != null && serverMessageId.equals(latestMessage.getServerMessageId())) {
                latestMessage.setHaveRead(1);
            }
        }
        return true;
    }

    @Override
    public final boolean updateMessageReceipt(Message message, int unreceiptCnt, long unreceiptMtime) {
        if (!PermissionChecker.check(strings[1], null)) {
            return false;
        }

        MessageImpl msg = (MessageImpl) message;
        // Only a strictly newer modification time is applied, so stale or repeated receipts are
        // dropped. With a stored mtime of 1000, an update at 1000 returns false, while one at 1001
        // sets both count and mtime and returns true.
        if (unreceiptMtime > msg.getUnreceiptMtime()) {
            msg.setUnreceiptCnt(unreceiptCnt);
            msg.setUnreceiptMtime(unreceiptMtime);
            return true;
        }
        return false;
    }

    @Override
    public final AsyncResult<Void> updateReceiptStatuses(Collection<GroupProto.UnreadInfo> collection) {
        // Stays null when the permission check fails, so callers get null rather than a failed
        // AsyncResult.
        AsyncResult<Void> asyncResult = null;
        if (PermissionChecker.check(strings[3], null)) {
            for (GroupProto.UnreadInfo info : collection) {
                MessageImpl latestMessage = (MessageImpl) getLatestMessage();
                // Only the latest message is updated, and count and mtime are written without the
                // newer-mtime comparison that updateMessageReceipt makes.
                if (latestMessage != null && info.getMsgId() == latestMessage.getServerMessageId()) {
                    latestMessage.setUnreceiptCnt(info.getUnreadCount());
                    latestMessage.setUnreceiptMtime(info.getMtime());
                }
            }
            // A completed result with a null value, returned whether or not any entry matched.
            asyncResult = AsyncResult.forResult(null);
        }
        return asyncResult;
    }

    @Override
    public final boolean updateMessageCreateTime(Message message, long createTime) {
        if (!PermissionChecker.check(strings[15], null)) {
            return false;
        }

        ((MessageImpl) message).setCreateTime(createTime);
        return true;
    }

    @Override
    public final boolean updateMessageContent(Message message, MessageContent messageContent) {
        if (!PermissionChecker.check(strings[10], null)) {
            return false;
        }

        // Both arguments are checked before the cast, so a null is logged and reported as false
        // instead of throwing.
        if (message == null || messageContent == null) {
            Logger.error(TAG, new StringBuilder(strings[9]).append(message).append(strings[8]).append(messageContent).toString());
            return false;
        }

        MessageImpl msg = (MessageImpl) message;
        // Type and type name come from the same value so the two fields agree; the name is the
        // toString form of the type.
        msg.setContentType(messageContent.getContentType());
        msg.setContentTypeName(messageContent.getContentType().toString());
        msg.setContent(messageContent);
        return true;
    }

    @Override
    public final boolean updateMessageStatus(Message message, MessageStatus messageStatus) {
        if (!PermissionChecker.check(strings[6], null)) {
            return false;
        }

        if (message == null || messageStatus == null) {
            Logger.error(TAG, new StringBuilder(strings[5]).append(message).append(strings[7]).append(messageStatus).toString());
            return false;
        }

        ((MessageImpl) message).setStatus(messageStatus);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Number value) {
        // All three updateMessageExtra overloads share permission key 12 and error strings 13, 14
        // and 11, and differ only in which setter they call on the content.
        if (!PermissionChecker.check(strings[12], null)) {
            return false;
        }

        // getContent is checked too because the extra is stored on the content object, not on the
        // message itself.
        if (message == null ||
                message.getContent() == null ||
                key == null ||
                value == null) {
            Logger.error(TAG, new StringBuilder(strings[13]).append(message).append(strings[14]).append(key).append(strings[11]).append(value).toString());
            return false;
        }

        ((MessageImpl) message).getContent().setNumberExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, String value) {
        if (!PermissionChecker.check(strings[12], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || key == null || value == null) {
            Logger.error(TAG, new StringBuilder(strings[13]).append(message).append(strings[14]).append(key).append(strings[11]).append(value).toString());
            return false;
        }

        ((MessageImpl) message).getContent().setStringExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message message, String key, Boolean value) {
        if (!PermissionChecker.check(strings[12], null)) {
            return false;
        }

        if (message == null ||
                message.getContent() == null ||
                key == null ||
                value == null) {
            Logger.error(TAG, new StringBuilder(strings[13]).append(message).append(strings[14]).append(key).append(strings[11]).append(value).toString());
            return false;
        }

        ((MessageImpl) message).getContent().setBooleanExtra(key, value);
        return true;
    }

    @Override
    public boolean updateMessageExtras(Message message, Map<String, String> map) {
        // The whole map is handed to setExtras; a null map is rejected, but an empty one passes
        // through.
        if (!PermissionChecker.check(strings[28], null)) {
            return false;
        }

        if (message == null || message.getContent() == null || map == null) {
            Logger.error(TAG, new StringBuilder(strings[27]).append(message).append(strings[26]).append(map).toString());
            return false;
        }

        ((MessageImpl) message).getContent().setExtras(map);
        return true;
    }

    @Override
    public final boolean updateMessageServerId(Message message, Long serverMessageId) {
        if (!PermissionChecker.check(strings[23], null)) {
            return false;
        }

        // Server ids must be positive: 0 or -5 is logged and rejected.
        if (message == null || 0 >= serverMessageId) {
            Logger.error(TAG, new StringBuilder(strings[5]).append(message).append(strings[24]).append(serverMessageId).toString());
            return false;
        }

        ((MessageImpl) message).setServerMessageId(serverMessageId);
        return true;
    }

    @Override
    public int getUnReadMsgCnt() {
        // Chat rooms keep no unread count, so this reports 0 after logging.
        Logger.info(TAG, strings[0]);
        return 0;
    }

    // Returns a local placeholder at once and fills it from the server in the background.
    @Override
    public Object getTargetInfo() {
        // Returns null when the permission check fails; otherwise returns the cached targetInfo,
        // creating it on the first call.
        if (PermissionChecker.check(strings[19], null)) {
            if (targetInfo == null) {
                // targetId must parse as a long room id; a non-numeric id throws
                // NumberFormatException here.
                ChatRoomTargetInfo info = new ChatRoomTargetInfo(Long.parseLong(targetId));
                // The title becomes the name only when it differs from the id, so a title still
                // equal to the id leaves the name unset until the server fills it.
                if (!targetId.equals(title)) {
                    info.setName(title);
                }

                // Assigned before the task starts, so the caller receives the same object that the
                // callback later fills through copyFrom. Calls made while it is non-null start no
                // second fetch.
                targetInfo = info;
                new GetChatRoomInfoTask(Collections.singleton(Long.parseLong(targetId)), new RequestCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage, Object responseObj) {
                        List<ChatRoomTargetInfo> rooms = (List) responseObj;
                        // On an error code or an empty list the cache is cleared, so the next
                        // getTargetInfo call builds a new placeholder and fetches again.
                        if (responseCode != 0 || rooms.size() <= 0) {
                            ChatRoomConversation.this.targetInfo = null;
                            Logger.warn(TAG, failureMessage);
                            return;
                        }

                        // Reads the field again at callback time and fills whatever target object
                        // the conversation holds then.
                        ChatRoomTargetInfo tempTarget = (ChatRoomTargetInfo) ChatRoomConversation.this.targetInfo;
                        tempTarget.copyFrom(rooms.get(0));
                        // The title falls back to the id when the server returns no name.
                        ChatRoomConversation.this.title = tempTarget.getName() == null ? ChatRoomConversation.this.targetId : tempTarget.getName();
                        // Tells listeners that the conversation's name and details have changed.
                        ConversationRefreshEvent event = new ConversationRefreshEvent(ChatRoomConversation.this, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
                        EventBus.getDefault().post(event);
                    }
                }, false).execute();
            }
            return targetInfo;
        }
        return null;
    }

    @Override
    protected final boolean addUnreadCount(int increment) {
        // Unread counting is disabled for chat rooms; false reports that nothing changed.
        Logger.info(TAG, strings[17]);
        return false;
    }

    @Override
    protected final String resolveTargetName() {
        // The title serves as the target name; getTargetInfo's callback sets it, or it stays as
        // given.
        return title;
    }

    @Override
    protected final Message saveMessage(MessageImpl message) {
        // Only a message at least as new as the last message date replaces the conversation's
        // latest message; older ones are returned without being stored. Equal times count as
        // newer, so a message at 5000 replaces one at 5000.
        if (message.getCreateTime() >= getLastMsgDate()) {
            ConversationManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, message);
        }
        return message;
    }

    @Override
    public final AsyncResult<Long> addReceivedMessageId(long serverMessageId, long timestamp) {
        // No id is recorded; the caller gets a completed result of 0.
        Logger.info(TAG, strings[25]);
        return AsyncResult.forResult(0L);
    }

    @Override
    public final synchronized int calculateUnreadCount() {
        // Always 0 for chat rooms; only the log call runs.
        Logger.info(TAG, strings[16]);
        return 0;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        // Nothing is reset; false reports that no count changed.
        Logger.info(TAG, strings[20]);
        return false;
    }

    @Override
    public synchronized boolean setUnReadMessageCnt(int count) {
        // The count argument is ignored and false is returned.
        Logger.info(TAG, strings[4]);
        return false;
    }

    @Override
    public final void setOwnerAppKey(String ownerAppKey) {
        // Owner fields are not tracked for chat rooms, so the argument is dropped.
        Logger.info(TAG, strings[22]);
    }

    @Override
    public final void setOwnerName(String ownerName) {
        // The name is dropped just as setOwnerAppKey drops the app key.
        Logger.info(TAG, strings[21]);
    }

    // Reverses the XOR obfuscation of the string table.
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, e.g. index 7
        // uses the case 2 key and index 10 the case 0 key. Applying the same key twice restores
        // the character, so the cycle works in both directions.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 2;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 81;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        // intern returns the pooled canonical instance of the result.
        return new String(chars).intern();
    }

    // Reverses the XOR obfuscation of the failure message.
    private static String decodeFailureMessage(String encoded) {
        // Uses the same index-modulo-5 scheme as decode but a different key cycle, so the two
        // methods are not interchangeable.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 115;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 101;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    static {
        // Order matters: the table holds 29 entries, indices 0 to 28, and each method reads a
        // fixed index.
        strings = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode(""), decode(""),
                decode(""), decode(""), decode(""), decode("")
        };
        failureMessage = decodeFailureMessage("");
    }
}
