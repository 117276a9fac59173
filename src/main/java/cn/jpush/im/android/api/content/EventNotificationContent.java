/*
 * Content of a group event, filled from JSON through Gson field names: the event type, the group,
 * the operator, the members concerned and their names, whether the current user is among them, and
 * extra text. The fields are protected and have no setters, so values come from deserialization or
 * subclasses. There are getters for the type, group id, names, the contains-me flag and extra, but
 * none for the operator or member ids.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A group event shown as a message: who did what to which members. */
public class EventNotificationContent extends MessageContent {
    /**
     * The JSON "event_type" value is matched to an EventNotificationType constant by its name.
     */
    @SerializedName("event_type")
    protected EventNotificationType eventNotificationType;
    @SerializedName("group_id")
    protected long groupId;
    @SerializedName("operator")
    protected long operatorId;
    @SerializedName("members")
    protected List<Long> userIds;
    @SerializedName("member_names")
    protected List<String> userNames;
    @SerializedName("contains_me")
    protected boolean containsCurrentUser;
    @SerializedName("extra")
    protected String extra;

    public enum EventNotificationType {
        group_member_added,
        group_member_removed,
        group_member_exit,
        group_dissolved,
        group_info_updated,
        group_type_changed,
        group_max_member_count_changed,
        group_member_keep_silence,
        group_member_keep_silence_cancel,
        group_keeper_added,
        group_keeper_removed,
        group_owner_changed
    }

    /**
     * Only subclasses, or reflection such as Gson's, can create this content.
     */
    protected EventNotificationContent() {
        super(ContentType.eventNotification);
    }

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }

    public long getGroupId() {
        return groupId;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public boolean containsCurrentUser() {
        return containsCurrentUser;
    }

    public String getExtra() {
        return extra;
    }
}
