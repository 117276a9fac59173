package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class GetUserInfoListCallback extends BasicCallback {
    protected GetUserInfoListCallback() {
        super();
    }

    protected GetUserInfoListCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);

    @Override
    public void gotResult(int responseCode, String responseMessage) {
        gotResult(responseCode, responseMessage, null);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onResult(int responseCode, String responseMessage, Object[] results) {
        gotResult(responseCode, responseMessage, (List<UserInfo>) first(results));
    }
}
