/*
 * Subclasses pass the user's info up here; it is final and getMyInfo returns it unchanged.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** An event about the logged-in user. */
public abstract class UserEvent {
    private final UserInfo myInfo;

    protected UserEvent(UserInfo myInfo) {
        this.myInfo = myInfo;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
