/*
 * Static helpers that assemble EventNotification protobuf builders and hand the built list to
 * ImServer.pushEvents. Tests get a builder from event, adjust it with more setters, and pass
 * builders to push. push builds them only then, so setters called after event still apply.
 */
package cn.jpush.im.android.helpers;

import cn.jpush.im.android.protocol.model.MessageProto.EventNotification;

import com.google.protobuf.ByteString;

import imserver.ImServer;

import java.util.ArrayList;
import java.util.List;

/** Builds event notifications and has the server stand-in push them. */
final class EventPush {
    private EventPush() {
    }

    /**
     * Event time is a fixed base plus the id, so ids 1 and 2 are one millisecond apart. Sort id
     * defaults to the id, and callers override it when order must differ. Each trailing uid
     * becomes a toUid entry in the given order; passing none leaves the list empty.
     */
    static EventNotification.Builder event(long id, int type, long from, long gid, long... to) {
        EventNotification.Builder event = EventNotification.newBuilder().setEventId(id).setEventType(type)
                .setFromUid(from).setGroupId(gid).setEventTime(1_600_000_000_000L + id).setSortId(id);
        for (long uid : to) {
            event.addToUid(uid);
        }
        return event;
    }

    static ByteString utf8(String text) {
        return ByteString.copyFromUtf8(text);
    }

    /**
     * Every call uses false and an empty string as the second and third arguments. Tests that need
     * other values call ImServer.pushEvents themselves.
     */
    static void push(int conversationType, EventNotification.Builder... events) {
        List<EventNotification> list = new ArrayList<>();
        for (EventNotification.Builder event : events) {
            list.add(event.build());
        }
        ImServer.pushEvents(conversationType, false, "", list);
    }
}
