package cn.jpush.im.android.api.event;

/** A user asks to join a group, or is invited into it, and an admin is to approve. */
public class GroupApprovalEvent extends GroupApprovalBaseEvent {
    public static class Builder extends ApprovalBuilder<GroupApprovalEvent, Builder> {
        public Builder() {
            super(new GroupApprovalEvent());
        }
    }
}
