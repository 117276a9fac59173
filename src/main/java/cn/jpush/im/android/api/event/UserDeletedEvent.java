package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The logged-in user was deleted. */
public class UserDeletedEvent extends UserEvent {
    public UserDeletedEvent(UserInfo myInfo) {
        super(myInfo);
    }
}
