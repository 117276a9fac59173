/*
 * RequestCallback with the result type fixed to a list of users; the list is null when only a code
 * and message are reported.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/** Called back with users. */
public abstract class GetUserInfoListCallback extends RequestCallback<List<UserInfo>> {
    protected GetUserInfoListCallback() {
        super();
    }

    protected GetUserInfoListCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }
}
