package cn.jpush.im.android.message;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Username and app key to uid and back: kept in memory, else read from the user store; unknown users are fetched. */
public final class UserIdHelper {
    private static final Map<Long, String[]> NAMES = new ConcurrentHashMap<Long, String[]>();
    private static final Map<List<String>, Long> IDS = new ConcurrentHashMap<List<String>, Long>();

    private UserIdHelper() {
    }

    /** Called back with the usernames of the ids, in their order. */
    public abstract static class ResolveCallback extends RequestCallback<List<String>> {
        protected ResolveCallback() {
            super(false);
        }
    }

    /** The id of a username and app key (empty app key: the app's own); 0 when unknown here. */
    public static long getUserId(String username, String appKey) {
        String key = appKeyOrOwn(appKey);
        Long uid = IDS.get(Arrays.asList(username, key));
        if (uid != null) {
            return uid;
        }
        long stored = UserStore.findUserIdByAppKey(username, key);
        if (stored > 0) {
            saveUserId(username, key, stored);
        }
        return Math.max(stored, 0);
    }

    /** The username of an id, or null when it is not known here. */
    public static String getUsername(long uid) {
        String[] nameAndAppKey = findNameAndAppKey(uid);
        return nameAndAppKey == null ? null : nameAndAppKey[0];
    }

    public static String getAppKey(long uid) {
        String[] nameAndAppKey = findNameAndAppKey(uid);
        return nameAndAppKey == null ? null : nameAndAppKey[1];
    }

    public static void saveUserId(String username, String appKey, long uid) {
        if (username == null || uid <= 0) {
            return;
        }
        String key = appKeyOrOwn(appKey);
        NAMES.put(uid, new String[]{username, key});
        IDS.put(Arrays.asList(username, key), uid);
    }

    /** Forgets the ids learned in this session. */
    public static void clear() {
        NAMES.clear();
        IDS.clear();
    }

    public static void getUserInfo(long uid, final GetUserInfoCallback callback) {
        getUserInfoList(Collections.singleton(uid), new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> users) {
                PermissionChecker.invokeCallback(callback, responseCode, responseMessage,
                        users == null || users.isEmpty() ? null : users.get(0));
            }
        });
    }

    /** The users of the ids, in their order: local ones first, the others fetched from the server and stored. */
    public static void getUserInfoList(Collection<Long> uids, final GetUserInfoListCallback callback) {
        if (!PermissionChecker.check("getUserInfoList", callback)) {
            return;
        }
        final List<Long> ids = new ArrayList<Long>(uids);
        final Map<Long, UserInfo> found = new HashMap<Long, UserInfo>();
        for (GroupMember user : UserStore.getInstance().getUsers(ids)) {
            found.put(user.getUserID(), user);
        }
        List<Long> missing = new ArrayList<Long>(ids);
        missing.removeAll(found.keySet());
        fetch(missing, callback, new Runnable() {
            @Override
            public void run() {
                List<UserInfo> users = new ArrayList<UserInfo>();
                for (Long id : ids) {
                    users.add(found.get(id));
                }
                PermissionChecker.invokeCallback(callback, 0, "", users);
            }
        }, found);
    }

    /** The usernames of the ids, in their order; unknown ids are fetched from the server. */
    public static void resolveUserIds(Collection<Long> uids, final ResolveCallback callback) {
        if (!PermissionChecker.check("resolveUserIds", callback)) {
            return;
        }
        final List<Long> ids = new ArrayList<Long>(uids);
        List<Long> missing = new ArrayList<Long>();
        for (Long id : ids) {
            if (getUsername(id) == null) {
                missing.add(id);
            }
        }
        fetch(missing, callback, new Runnable() {
            @Override
            public void run() {
                List<String> usernames = new ArrayList<String>();
                for (Long id : ids) {
                    usernames.add(getUsername(id));
                }
                PermissionChecker.invokeCallback(callback, 0, "", usernames);
            }
        }, new HashMap<Long, UserInfo>());
    }

    /** Fetches the missing users into found, then runs done; a server error goes to the callback. */
    private static void fetch(List<Long> missing, final BasicCallback callback, final Runnable done,
                              final Map<Long, UserInfo> found) {
        missing.removeAll(Collections.singleton(0L)); // uid 0 is no user: the server's own events name it
        if (missing.isEmpty()) {
            done.run();
            return;
        }
        new GetUserInfoTask(missing, new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage, List<UserInfo> users) {
                if (responseCode != 0) {
                    PermissionChecker.invokeCallback(callback, responseCode, responseMessage);
                    return;
                }
                for (UserInfo user : users) {
                    found.put(user.getUserID(), user);
                }
                done.run();
            }
        }, false).execute();
    }

    private static String[] findNameAndAppKey(long uid) {
        String[] nameAndAppKey = NAMES.get(uid);
        if (nameAndAppKey == null) {
            nameAndAppKey = UserStore.getNameAndAppKey(uid);
            if (nameAndAppKey == null || nameAndAppKey[0] == null) {
                return null;
            }
            saveUserId(nameAndAppKey[0], nameAndAppKey[1], uid);
        }
        return nameAndAppKey;
    }

    private static String appKeyOrOwn(String appKey) {
        return TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
    }
}
