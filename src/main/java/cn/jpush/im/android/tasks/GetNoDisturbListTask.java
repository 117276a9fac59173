package cn.jpush.im.android.tasks;

import cn.jpush.im.api.BasicCallback;

/** TODO(server): fetches the no-disturb users, groups and the global flag, and stores them. */
public class GetNoDisturbListTask {
    public GetNoDisturbListTask(boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public GetNoDisturbListTask(BasicCallback callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }
}
