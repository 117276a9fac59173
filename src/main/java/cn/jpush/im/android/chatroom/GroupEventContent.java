package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.api.content.EventNotificationContent;

import java.util.List;
import java.util.Set;

/** The notification the group event handlers put into a group conversation. */
public class GroupEventContent extends EventNotificationContent {

    public GroupEventContent(long groupId, long operatorId, EventNotificationType type, boolean containsCurrentUser,
                             String extra) {
        this(groupId, operatorId, type, null, null, containsCurrentUser, extra);
    }

    public GroupEventContent(long groupId, long operatorId, EventNotificationType type, List<Long> userIds,
                             List<String> userNames, boolean containsCurrentUser, String extra) {
        this.groupId = groupId;
        this.operatorId = operatorId;
        this.eventNotificationType = type;
        this.userIds = userIds;
        this.userNames = userNames;
        this.containsCurrentUser = containsCurrentUser;
        this.extra = extra;
    }

    /**
     * The notification of an event on the given members; null when there is no event type or no member to
     * name. The group's member ids, where given, must hold the members an add event names.
     */
    public static GroupEventContent create(long groupId, long operatorId, EventNotificationType type,
                                           List<Long> userIds, List<String> userNames, Set<Long> groupMemberIds) {
        if (type == null || userIds == null || userIds.isEmpty()) {
            return null;
        }
        if (type == EventNotificationType.group_member_added && groupMemberIds != null
                && !groupMemberIds.containsAll(userIds)) {
            return null;
        }
        return new GroupEventContent(groupId, operatorId, type, userIds, userNames,
                userIds.contains(AppContext.getMyUid()), null);
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
