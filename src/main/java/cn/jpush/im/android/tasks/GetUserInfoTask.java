package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;

/** TODO(server): fetches a user, stores them, calls back with them. */
public class GetUserInfoTask {
    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean syncConversation, boolean includeFlags, boolean includeNote) { throw new UnsupportedOperationException("TODO"); }

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean syncConversation, boolean includeFlags, boolean includeNote) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
