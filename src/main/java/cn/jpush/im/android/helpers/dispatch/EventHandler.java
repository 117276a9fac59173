package cn.jpush.im.android.helpers.dispatch;

import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** Handles a batch of pushed events in two steps: record what they tell, then sync it and tell the app. */
public abstract class EventHandler {
    /** Whether the events were missed while offline and come from a sync, not a live push. */
    protected boolean offline;
    /** Whether the target (a group) has to be fetched again in full. */
    protected boolean forceRefresh;

    protected abstract void recordEvents(String source, List<MessageProto.EventNotification> events, int count);

    protected abstract void syncEvents(List<MessageProto.EventNotification> events, BasicCallback callback);

    public final void handleEvents(String source, List<MessageProto.EventNotification> events, boolean offline,
                                   BasicCallback callback) {
        this.offline = offline;
        recordEvents(source, events, events.size());
        syncEvents(events, callback);
    }
}
