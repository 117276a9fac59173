/*
 * Carries one of four reasons next to the user info held by UserEvent; the reason is final and
 * returned as given.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The logged-in user's session ended, and why. */
public class LoginStateChangeEvent extends UserEvent {
    public enum Reason {
        user_disabled, user_deleted, user_logout, user_password_change
    }

    private final Reason reason;

    public LoginStateChangeEvent(UserInfo myInfo, Reason reason) {
        super(myInfo);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
