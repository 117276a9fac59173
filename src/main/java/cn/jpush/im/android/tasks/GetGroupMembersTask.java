package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;

/** TODO(server): fetches a group's members, stores them, calls back with them. */
public class GetGroupMembersTask {
    public GetGroupMembersTask(long gid, GetUserInfoListCallback callback, boolean syncConversation, boolean storeMemberIds) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
