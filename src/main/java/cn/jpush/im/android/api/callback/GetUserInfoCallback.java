/*
 * RequestCallback with the result type fixed to UserInfo; the result is null when only a code and
 * message are reported.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

/** Called back with a user. */
public abstract class GetUserInfoCallback extends RequestCallback<UserInfo> {
    protected GetUserInfoCallback() {
        super();
    }

    protected GetUserInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }
}
