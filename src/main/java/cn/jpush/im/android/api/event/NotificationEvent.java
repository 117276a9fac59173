/*
 * Base of server-pushed notification events: the shared fields (event id and type, creation time,
 * description, an int extra, group id and return code) are protected and read through getters
 * only. The nested Builder fills them: a subclass builder hands a new event to its constructor,
 * each setter writes straight into that event and returns the builder, and build returns the same
 * object.
 */
package cn.jpush.im.android.api.event;

/** An event notification the server pushed, as the app reads it. */
public abstract class NotificationEvent {
    protected long eventId;
    protected int eventType;
    protected long cTime;
    protected String desc;
    protected int extra;
    protected long gid;
    protected int returnCode;

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public long getcTime() {
        return cTime;
    }

    public String getDesc() {
        return desc;
    }

    public int getExtra() {
        return extra;
    }

    public long getGid() {
        return gid;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /** Fills an event of type E; B is the builder's own type, so that the setters chain. */
    public abstract static class Builder<E extends NotificationEvent, B extends Builder<E, B>> {
        protected final E event;

        protected Builder(E event) {
            this.event = event;
        }

        /**
         * The unchecked cast is sound when the concrete builder names itself as B, as
         * ContactNotifyEvent.Builder and the ApprovalBuilder subclasses do.
         */
        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }

        public B setEventId(long eventId) {
            event.eventId = eventId;
            return self();
        }

        public B setEventType(int eventType) {
            event.eventType = eventType;
            return self();
        }

        public B setcTime(long cTime) {
            event.cTime = cTime;
            return self();
        }

        public B setDesc(String desc) {
            event.desc = desc;
            return self();
        }

        public B setExtra(int extra) {
            event.extra = extra;
            return self();
        }

        public B setGid(long gid) {
            event.gid = gid;
            return self();
        }

        public B setReturnCode(int returnCode) {
            event.returnCode = returnCode;
            return self();
        }

        /**
         * No copy is taken, so a setter called after build changes the event already handed out;
         * use one builder per event.
         */
        public E build() {
            return event;
        }
    }
}
