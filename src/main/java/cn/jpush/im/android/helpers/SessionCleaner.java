package cn.jpush.im.android.helpers;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.UserIdHelper;

/**
 * Ends the logged-in session: forgets the session, the focused conversation, the users known in memory and the
 * user's shared received-id set.
 */
public final class SessionCleaner {
    private SessionCleaner() {
    }

    public static void clearSession() {
        PermissionChecker.cacheIdSet(null, AppContext.getMyUsername());
        AppContext.clear();
        IMContext.currentTarget = null;
        UserStore.getInstance().clearCache();
        UserIdHelper.clear();
    }
}
