/*
 * Abstract message model read through getters only. The transient fields stay out of both Gson and
 * Java serialization, so only the seven @SerializedName fields travel, under snake_case keys. Each
 * getter returns its field as stored except getFromUser, which looks the sender up in the
 * UserStore singleton on every call.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.conversation.UserStore;

import com.google.gson.annotations.SerializedName;

/**
 * A message. The serialized fields are its wire form, the JSON body that the server delivers; the transient
 * ones are kept locally.
 */
public abstract class Message {
    protected transient int id;
    /**
     * Boxed but set to 0L, so getServerMessageId returns 0 rather than null until a subclass
     * assigns a server id.
     */
    protected transient Long serverMessageId = 0L;
    protected transient long createTime;
    protected transient MessageContent content;
    /**
     * Stored apart from content's own type; getContentType returns this field, not
     * content.getContentType(), so the two match only while the subclass keeps them in step.
     */
    protected transient ContentType contentType;
    protected transient MessageStatus status;
    protected transient MessageDirect direct;
    protected transient Object targetInfo;

    @SerializedName("target_type")
    protected ConversationType targetType;
    @SerializedName("target_id")
    protected String targetID;
    @SerializedName("target_name")
    protected String targetName;
    @SerializedName("target_appkey")
    protected String targetAppKey;
    @SerializedName("from_id")
    protected String fromID;
    @SerializedName("from_name")
    protected String fromName;
    @SerializedName("from_appkey")
    protected String fromAppKey;

    public int getId() {
        return id;
    }

    public Long getServerMessageId() {
        return serverMessageId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public MessageContent getContent() {
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public ConversationType getTargetType() {
        return targetType;
    }

    public String getTargetID() {
        return targetID;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetAppKey() {
        return targetAppKey;
    }

    public String getFromID() {
        return fromID;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    /** The user (single) or group (group) the message belongs to. */
    public Object getTargetInfo() {
        return targetInfo;
    }

    /** The sender, when known locally. */
    public UserInfo getFromUser() {
        // Passes fromID as the username argument together with fromAppKey; nothing is cached, so
        // each call looks the sender up again.
        return UserStore.getInstance().getUserByName(fromID, fromAppKey);
    }
}
