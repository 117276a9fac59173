package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;

/** TODO(server): fetches the blacklist, stores it, calls back with the users. */
public class GetBlackListTask {
    public GetBlackListTask(GetUserInfoListCallback callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
