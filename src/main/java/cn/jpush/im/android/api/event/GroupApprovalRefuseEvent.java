package cn.jpush.im.android.api.event;

/** A request to join a group was refused. */
public class GroupApprovalRefuseEvent extends GroupApprovalBaseEvent {
    public static class Builder extends ApprovalBuilder<GroupApprovalRefuseEvent, Builder> {
        public Builder() {
            super(new GroupApprovalRefuseEvent());
        }
    }
}
