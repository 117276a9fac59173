package cn.jpush.im.android.api.event;

import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.protocol.model.MessageProto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/** A join request was approved: the approval event it answers, the group, the approver and the users. */
public class GroupApprovedNotificationEvent {
    /** The description key of a member-added event that carries out an approval. */
    static final String ORIGIN_EVENT_KEY = "origin_event_id";

    private final boolean membersAdded;
    private final long approvalEventId;
    private final long gid;
    private final long operatorUid;
    private final List<Long> approvedUidList;

    public GroupApprovedNotificationEvent(boolean membersAdded, long approvalEventId, long gid, long operatorUid,
                                          List<Long> approvedUidList) {
        this.membersAdded = membersAdded;
        this.approvalEventId = approvalEventId;
        this.gid = gid;
        this.operatorUid = operatorUid;
        this.approvedUidList = approvedUidList;
    }

    /** Posts the approval that a member-added event carries out, if it carries one out. */
    public static void processAndSendGroupApprovedEvent(MessageProto.EventNotification event) {
        JsonObject description = ExtrasUtil.fromJsonNullable(event.getDescription().toStringUtf8(), JsonObject.class);
        JsonElement origin = description == null ? null : description.get(ORIGIN_EVENT_KEY);
        if (origin != null && origin.isJsonPrimitive()) {
            EventBus.getDefault().post(new GroupApprovedNotificationEvent(true, origin.getAsLong(),
                    event.getGroupId(), event.getFromUid(), event.getToUidList()));
        }
    }

    /** Whether the approved users have joined the group already. */
    public boolean isMembersAdded() {
        return membersAdded;
    }

    public long getApprovalEventId() {
        return approvalEventId;
    }

    public long getGid() {
        return gid;
    }

    public long getOperatorUid() {
        return operatorUid;
    }

    public List<Long> getApprovedUidList() {
        return approvedUidList;
    }
}
