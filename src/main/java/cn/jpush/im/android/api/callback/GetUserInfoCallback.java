package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public abstract class GetUserInfoCallback extends BasicCallback {
    protected GetUserInfoCallback() {
        super();
    }

    protected GetUserInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, UserInfo userInfo);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        gotResult(responseCode, responseMessage, (UserInfo) first(results));
    }
}
