package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The logged-in user was logged out by the server. */
public class UserLogoutEvent extends UserEvent {
    public UserLogoutEvent(UserInfo myInfo) {
        super(myInfo);
    }
}
