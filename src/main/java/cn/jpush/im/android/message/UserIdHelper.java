package cn.jpush.im.android.message;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.List;

/** TODO(server): username and app key to uid and back; unknown ids are resolved through the server. */
public final class UserIdHelper {
    private UserIdHelper() {
    }

    /** Called back with the usernames of the ids, in their order. */
    public abstract static class ResolveCallback extends BasicCallback {
        protected ResolveCallback() {
            super(false);
        }

        public abstract void gotResult(int responseCode, String responseMessage, List<String> usernames);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            gotResult(responseCode, responseMessage, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onResult(int responseCode, String responseMessage, Object[] results) {
            gotResult(responseCode, responseMessage, (List<String>) first(results));
        }
    }

    public static long getUserId(String username, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public static String getUsername(long uid) { throw new UnsupportedOperationException("TODO"); }

    public static String getAppKey(long uid) { throw new UnsupportedOperationException("TODO"); }

    public static void saveUserId(String username, String appKey, long uid) { throw new UnsupportedOperationException("TODO"); }

    public static void getUserInfo(long uid, GetUserInfoCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void getUserInfoList(Collection<Long> uids, GetUserInfoListCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void resolveUserIds(Collection<Long> uids, ResolveCallback callback) { throw new UnsupportedOperationException("TODO"); }
}
