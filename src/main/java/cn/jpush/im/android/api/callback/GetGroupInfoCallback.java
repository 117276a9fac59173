/*
 * RequestCallback with the result type fixed to GroupInfo; the result is null when only a code and
 * message are reported.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

/** Called back with a group. */
public abstract class GetGroupInfoCallback extends RequestCallback<GroupInfo> {
    protected GetGroupInfoCallback() {
        super();
    }

    protected GetGroupInfoCallback(boolean isRunInUIThread) {
        super(isRunInUIThread);
    }
}
