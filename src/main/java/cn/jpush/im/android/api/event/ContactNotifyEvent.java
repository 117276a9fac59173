/*
 * Adds the sender's username and app key to the shared notification fields; both are set only
 * through the nested builder and read through getters.
 */
package cn.jpush.im.android.api.event;

/** A contact event: a friend request, its answer, or a friend's removal. */
public class ContactNotifyEvent extends NotificationEvent {
    private String fromUsername;
    private String fromUserAppKey;

    public String getFromUsername() {
        return fromUsername;
    }

    public String getfromUserAppKey() {
        return fromUserAppKey;
    }

    /**
     * Hands a new event to the generic builder, so the inherited setters and these two return this
     * Builder in one chain.
     */
    public static class Builder extends NotificationEvent.Builder<ContactNotifyEvent, Builder> {
        public Builder() {
            super(new ContactNotifyEvent());
        }

        public Builder setFromUsername(String fromUsername) {
            event.fromUsername = fromUsername;
            return this;
        }

        public Builder setfromUserAppKey(String fromUserAppKey) {
            event.fromUserAppKey = fromUserAppKey;
            return this;
        }
    }
}
