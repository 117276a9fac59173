/*
 * Shared base of group approval notifications: it adds the requester's uid, name and app key, a
 * group id and the target uids to the common notification fields. Each subclass gets its builder
 * by extending ApprovalBuilder with its own event and builder types, so every setter at both
 * levels returns that subclass builder.
 */
package cn.jpush.im.android.api.event;

import java.util.List;

/** A group approval event: who asked, for which users, in which group. */
public abstract class GroupApprovalBaseEvent extends NotificationEvent {
    protected long fromUid;
    protected List<Long> toUidList;
    protected long fromGid;
    protected String fromName;
    protected String fromAppKey;

    public long getFromUid() {
        return fromUid;
    }

    public List<Long> getToUidList() {
        return toUidList;
    }

    public long getFromGid() {
        return fromGid;
    }

    public String getFromName() {
        return fromName;
    }

    public String getFromAppKey() {
        return fromAppKey;
    }

    /**
     * This is what lets new GroupApprovalEvent.Builder().setFromUid(1).setEventId(2).build()
     * type-check and return a GroupApprovalEvent.
     */
    public abstract static class ApprovalBuilder<E extends GroupApprovalBaseEvent, B extends ApprovalBuilder<E, B>>
            extends NotificationEvent.Builder<E, B> {
        protected ApprovalBuilder(E event) {
            super(event);
        }

        public B setFromUid(long fromUid) {
            event.fromUid = fromUid;
            return self();
        }

        public B setToUidList(List<Long> toUidList) {
            // The list reference is stored, not copied, so later changes to the caller's list show
            // in the event.
            event.toUidList = toUidList;
            return self();
        }

        public B setFromGid(long fromGid) {
            event.fromGid = fromGid;
            return self();
        }

        public B setFromName(String fromName) {
            event.fromName = fromName;
            return self();
        }

        public B setFromAppKey(String fromAppKey) {
            event.fromAppKey = fromAppKey;
            return self();
        }
    }
}
