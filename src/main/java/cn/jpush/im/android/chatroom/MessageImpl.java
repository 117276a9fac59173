/*
 * Carries a chat message both as the public Message model and as its JSON wire form. The
 * @SerializedName fields are what gson reads from and writes to a message body. The transient
 * fields hold local state that gson skips: receipts, the read flag, sending options and the raw
 * body. Local messages go through the full constructor and then init, which derives the wire type
 * name and body from the content. Setters fill the inherited fields after construction.
 */
package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The library's message: built locally by a conversation, or by gson from a received message's JSON body. */
public class MessageImpl extends Message {
    /** The @ list's marker for "everyone". */
    static final long AT_ALL = 1L;

    @SerializedName("version")
    private int version;
    @SerializedName("msg_type")
    private String contentTypeName;
    @SerializedName("msg_body")
    private JsonElement contentJson;
    @SerializedName("from_name_type")
    private int fromNameType;
    @SerializedName("sui_mtime")
    private int senderUserInfoMTime;
    @SerializedName("at_list")
    private List<Long> atList;
    @SerializedName("at_not_specified")
    private int atNotSpecified;
    /**
     * Package-private, unlike the other wire fields, so code in this package reads and writes it
     * directly.
     */
    @SerializedName("guid")
    String guid;

    /** The received body, kept when its content type is unknown to this version. */
    public transient String rawJson;
    /**
     * None of these transient fields appear in the JSON body, so they return to their defaults
     * whenever a message is rebuilt from that body.
     */
    private transient int unreceiptCnt;
    private transient long unreceiptMtime;
    private transient int haveRead;
    private transient MessageSendingOptions sendingOptions;

    /**
     * Leaves every field at its default; parsing fills the wire fields and the setters fill the
     * rest.
     */
    MessageImpl() {
    }

    MessageImpl(MessageDirect direct, MessageContent content, String fromID, String fromAppKey, String fromName,
                String targetID, String targetAppKey, String targetName, ConversationType targetType,
                List<Long> atList) {
        this.direct = direct;
        this.content = content;
        this.fromID = fromID;
        this.fromAppKey = fromAppKey;
        this.fromName = fromName;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.targetName = targetName;
        this.targetType = targetType;
        // The @ list is kept by reference, and init does not touch it.
        this.atList = atList;
    }

    /** Completes a locally built message: wire version, type and body from its content, initial status. */
    final void init() {
        // Wire version 1 is written for every message that goes through init.
        version = 1;
        // Only outgoing messages start as created; any other direction is marked as received
        // successfully.
        status = direct == MessageDirect.send ? MessageStatus.created : MessageStatus.receive_success;
        // Calls setContent rather than relying on the field alone, so contentJson is rebuilt from
        // the content. content must be non-null here, since its content type is read next.
        setContent(content);
        setContentType(content.getContentType());
        setContentTypeName(content.getContentType().toString());
    }

    public int getVersion() {
        return version;
    }

    public String getContentTypeName() {
        return contentTypeName;
    }

    public void setContentTypeName(String contentTypeName) {
        this.contentTypeName = contentTypeName;
    }

    public JsonElement getContentJson() {
        return contentJson;
    }

    public int getFromNameType() {
        return fromNameType;
    }

    public int getSenderUserInfoMTime() {
        return senderUserInfoMTime;
    }

    public List<Long> getAtList() {
        return atList;
    }

    public boolean isAtMe() {
        // True when the @ list holds the current user's id; a null list counts as no mention.
        return atList != null && atList.contains(AppContext.getMyUid());
    }

    public boolean isAtAll() {
        // Matches the AT_ALL marker, so a list of [1, 42] is an @everyone message whatever else it
        // names.
        return atList != null && atList.contains(AT_ALL);
    }

    public void setAtNotSpecified(int atNotSpecified) {
        this.atNotSpecified = atNotSpecified;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setServerMessageId(Long serverMessageId) {
        this.serverMessageId = serverMessageId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /** Sets the content and the body that carries it. */
    public void setContent(MessageContent content) {
        this.content = content;
        // A null content leaves the previous contentJson in place rather than clearing it.
        if (content != null) {
            this.contentJson = content.toJsonElement();
        }
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    public void setDirect(MessageDirect direct) {
        this.direct = direct;
    }

    public void setTargetType(ConversationType targetType) {
        this.targetType = targetType;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public void setTargetAppKey(String targetAppKey) {
        this.targetAppKey = targetAppKey;
    }

    public void setFromAppKey(String fromAppKey) {
        this.fromAppKey = fromAppKey;
    }

    public void setTargetInfo(Object targetInfo) {
        this.targetInfo = targetInfo;
    }

    public int getUnreceiptCnt() {
        return unreceiptCnt;
    }

    public void setUnreceiptCnt(int unreceiptCnt) {
        this.unreceiptCnt = unreceiptCnt;
    }

    public long getUnreceiptMtime() {
        return unreceiptMtime;
    }

    public void setUnreceiptMtime(long unreceiptMtime) {
        this.unreceiptMtime = unreceiptMtime;
    }

    public int getHaveRead() {
        return haveRead;
    }

    public void setHaveRead(int haveRead) {
        this.haveRead = haveRead;
    }

    public MessageSendingOptions getSendingOptions() {
        return sendingOptions;
    }

    public void setMessageSendingOptions(MessageSendingOptions sendingOptions) {
        this.sendingOptions = sendingOptions;
    }

    @Override
    public String toString() {
        return "MessageImpl{id=" + id + ", serverMessageId=" + serverMessageId + ", createTime=" + createTime
                + ", type=" + contentType + ", direct=" + direct + ", status=" + status + ", target=" + targetID
                + ", from=" + fromID + '}';
    }
}
