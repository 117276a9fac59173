/*
 * Abstract conversation model: the protected fields hold what a conversation list shows, from id,
 * type and target to the latest message summary, last message time, unread count and an app extra
 * string, and plain getters read them. All else is abstract and left to a subclass: building
 * messages for this target, reading stored messages by local id, server id or page, deleting them,
 * changing unread count and extras, and retracting through a callback.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

/** A conversation with a user, a group or a chat room, and the messages kept for it. */
public abstract class Conversation {
    protected String id;
    protected ConversationType type;
    protected String targetId;
    /**
     * Transient, so serialization of this object skips it; getTargetInfo is abstract, and the
     * subclass decides whether to return this field.
     */
    protected transient Object targetInfo;
    protected String title;
    protected File avatar;
    /**
     * Transient as well, so a serialized conversation keeps only latestType and latestText, and
     * getLatestMessage is left to the subclass.
     */
    protected transient Message latestMessage;
    protected ContentType latestType;
    protected String latestText;
    protected long lastMsgDate;
    protected int unReadMsgCnt;
    protected String extra;

    public String getId() {
        return id;
    }

    public ConversationType getType() {
        return type;
    }

    public String getTargetId() {
        return targetId;
    }

    public File getAvatarFile() {
        return avatar;
    }

    public ContentType getLatestType() {
        return latestType;
    }

    public String getLatestText() {
        return latestText;
    }

    public long getLastMsgDate() {
        return lastMsgDate;
    }

    public int getUnReadMsgCnt() {
        return unReadMsgCnt;
    }

    public String getExtra() {
        return extra;
    }

    /**
     * Abstract although a title field exists, so what it returns depends on the subclass, not on
     * that field alone.
     */
    public abstract String getTitle();

    public abstract String getTargetAppKey();

    /** The user (single), the group (group) or the room (chat room) this conversation is with. */
    public abstract Object getTargetInfo();

    public abstract Message createSendMessage(MessageContent content);

    public abstract Message createSendMessage(MessageContent content, String customFromName);

    public abstract Message createSendMessage(MessageContent content, List<UserInfo> atList, String customFromName);

    public abstract Message createSendMessageAtAllMember(MessageContent content, String customFromName);

    public abstract Message createSendTextMessage(String text);

    public abstract Message createSendTextMessage(String text, String customFromName);

    /**
     * The file overloads declare FileNotFoundException as a checked exception, so callers must
     * catch or rethrow it; the file-message overloads also declare JMFileSizeExceedException.
     */
    public abstract Message createSendImageMessage(File imageFile) throws FileNotFoundException;

    public abstract Message createSendImageMessage(File imageFile, String customFromName) throws FileNotFoundException;

    public abstract Message createSendVoiceMessage(File voiceFile, int duration) throws FileNotFoundException;

    public abstract Message createSendVoiceMessage(File voiceFile, int duration, String customFromName)
            throws FileNotFoundException;

    public abstract Message createSendFileMessage(File file, String fileName)
            throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createSendFileMessage(File file, String fileName, String customFromName)
            throws FileNotFoundException, JMFileSizeExceedException;

    public abstract Message createLocationMessage(double latitude, double longitude, int scale, String address);

    /**
     * String is final, so these wildcards accept exactly Map<String, String> values, the same map
     * type MessageContent.setExtras takes.
     */
    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> values);

    public abstract Message createSendCustomMessage(Map<? extends String, ? extends String> values,
                                                    String customFromName);

    public abstract List<Message> getAllMessage();

    public abstract Message getLatestMessage();

    /**
     * Overloads on int versus long: getMessage(5) picks this local-id version, while
     * getMessage(5L) picks the server-id one below.
     */
    public abstract Message getMessage(int messageId);

    public abstract Message getMessage(long serverMessageId);

    public abstract List<Message> getMessagesFromNewest(int offset, int limit);

    public abstract List<Message> getMessagesFromOldest(int offset, int limit);

    public abstract boolean deleteMessage(int messageId);

    public abstract boolean deleteAllMessage();

    public abstract boolean resetUnreadCount();

    public abstract boolean setUnReadMessageCnt(int count);

    public abstract boolean updateConversationExtra(String extra);

    /**
     * A null literal as the value matches the Number, String and Boolean overloads equally, so
     * updateMessageExtra(m, "k", null) does not compile; a typed null variable picks one.
     */
    public abstract boolean updateMessageExtra(Message message, String key, Number value);

    public abstract boolean updateMessageExtra(Message message, String key, String value);

    public abstract boolean updateMessageExtra(Message message, String key, Boolean value);

    public abstract boolean updateMessageExtras(Message message, Map<String, String> extras);

    /**
     * Returns nothing; the outcome reaches the caller only through the callback.
     */
    public abstract void retractMessage(Message message, BasicCallback callback);
}
