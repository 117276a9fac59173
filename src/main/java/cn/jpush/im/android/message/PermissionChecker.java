package cn.jpush.im.android.message;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Guards the library's calls: they need the library initialised and a user logged in. */
public final class PermissionChecker {
    /** The code a callback gets when the library is not initialised or no user is logged in. */
    public static final int ERROR_NOT_LOGGED_IN = 871300;
    private static final String TAG = "PermissionChecker";
    private static final Map<String, Set<Long>> ID_SETS = new HashMap<String, Set<Long>>();

    private PermissionChecker() {
    }

    public static boolean check(String action) {
        return check(action, null);
    }

    /** Whether the call may go on; if not, the callback gets the error. */
    public static boolean check(String action, BasicCallback callback) {
        if (IMContext.context == null || AppContext.getMyUid() == 0) {
            Logger.warn(TAG, "not logged in: " + action);
            invokeCallback(callback, ERROR_NOT_LOGGED_IN, "not initialised or not logged in");
            return false;
        }
        return true;
    }

    public static void invokeCallback(BasicCallback callback, int responseCode, String responseMessage,
                                      Object... results) {
        if (callback != null) {
            callback.dispatch(responseCode, responseMessage, results);
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** Keeps an owner's received-id set, so that every conversation of the owner shares it. */
    public static synchronized void cacheIdSet(Set<Long> ids, String owner) {
        ID_SETS.put(owner, ids);
    }

    public static synchronized Set<Long> getCachedIdSet(String owner) {
        return ID_SETS.get(owner);
    }

    /** Orders messages by creation time, oldest first. */
    public static class MessageTimeComparator implements Comparator<Message> {
        @Override
        public int compare(Message first, Message second) {
            return Long.compare(first.getCreateTime(), second.getCreateTime());
        }
    }
}
