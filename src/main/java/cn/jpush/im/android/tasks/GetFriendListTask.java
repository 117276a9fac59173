package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;

/** TODO(server): fetches the friend list, stores it, calls back with the users. */
public class GetFriendListTask {
    public GetFriendListTask(GetUserInfoListCallback callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
