package cn.jpush.im.android.conversation;

import cn.jpush.im.android.protocol.model.MessageProto;

import java.util.List;

/** TODO(db): the events already handled, per group (0 for events of no group). */
public final class EventSyncRecorder {
    public static synchronized EventSyncRecorder getInstance() { throw new UnsupportedOperationException("TODO"); }

    public boolean isEventSynced(long gid, long eventId) { throw new UnsupportedOperationException("TODO"); }

    public void markEventSynced(long gid, long eventId, long eventTime) { throw new UnsupportedOperationException("TODO"); }

    public void markEventsSynced(long gid, List<MessageProto.EventNotification> events) { throw new UnsupportedOperationException("TODO"); }
}
