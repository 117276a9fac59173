package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;

import java.util.Collection;

/** TODO(server): fetches chat rooms; calls back with a List of ChatRoomTargetInfo. */
public class GetChatRoomInfoTask {
    public GetChatRoomInfoTask(Collection<Long> roomIds, RequestCallback callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
