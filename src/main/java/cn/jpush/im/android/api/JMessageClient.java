package cn.jpush.im.android.api;

import android.content.Context;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

/** TODO(server): the library's entry: init, login, and the calls apps make. */
public final class JMessageClient {
    private JMessageClient() {
    }

    public static void init(Context context) { throw new UnsupportedOperationException("TODO"); }

    public static void login(String username, String password, BasicCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void logout() { throw new UnsupportedOperationException("TODO"); }

    public static UserInfo getMyInfo() { throw new UnsupportedOperationException("TODO"); }

    public static void getUserInfo(String username, GetUserInfoCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void getNoDisturblist(BasicCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void getBlacklist(GetUserInfoListCallback callback) { throw new UnsupportedOperationException("TODO"); }

    public static void getBlockedGroupsList(RequestCallback<List<GroupInfo>> callback) { throw new UnsupportedOperationException("TODO"); }

    public static void deleteGroupConversation(long gid) { throw new UnsupportedOperationException("TODO"); }

    public static Conversation createSingleConversation(String username, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public static Conversation createGroupConversation(long gid) { throw new UnsupportedOperationException("TODO"); }

    public static int getAllUnReadMsgCount() { throw new UnsupportedOperationException("TODO"); }

    public static void enterSingleConversation(String username, String appKey) { throw new UnsupportedOperationException("TODO"); }

    public static void enterGroupConversation(long gid) { throw new UnsupportedOperationException("TODO"); }

    public static void exitConversation() { throw new UnsupportedOperationException("TODO"); }

    public static void setNotificationFlag(int flag) { throw new UnsupportedOperationException("TODO"); }
}
