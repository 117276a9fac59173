package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;

/** TODO(server): fetches a group (with its members when asked), stores it, calls back with it. */
public class GetGroupInfoTask {
    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers) { throw new UnsupportedOperationException("TODO"); }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean includeNoDisturb) { throw new UnsupportedOperationException("TODO"); }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean includeNoDisturb, boolean includeBlocked) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
