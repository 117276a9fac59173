package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupInfo;

import java.util.List;

/** TODO(server): fetches the blocked groups, stores them, calls back with them. */
public class GetBlockedGroupsTask {
    public GetBlockedGroupsTask(RequestCallback<List<GroupInfo>> callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
