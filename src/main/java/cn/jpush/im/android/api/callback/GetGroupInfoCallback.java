package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetGroupInfoCallback extends BasicCallback {
    protected GetGroupInfoCallback() {
        super();
    }

    protected GetGroupInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        gotResult(responseCode, responseMessage, (GroupInfo) first(results));
    }
}
