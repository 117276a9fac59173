/*
 * Sends a get_users request in one of three shapes: one uid, one username with an app key (an
 * empty key means the app's own key from JCoreInterface), or a collection of uids. Every
 * constructor ends in the private one, which records whether one user or a list is wanted and
 * which parts updateUsers should write. read takes the users key, and deliver returns the first
 * user for the single forms and the whole list otherwise.
 */
package cn.jpush.im.android.tasks;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** Fetches users by id or by username and app key, stores them, calls back with the user (or the list). */
public class GetUserInfoTask extends ServerTask<List<GroupMember>> {
    private final boolean single;
    private final boolean syncConversation;
    private final boolean includeFlags;
    private final boolean includeNote;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean syncConversation, boolean includeFlags, boolean includeNote) {
        // A single uid still goes out as a one-element uids list, so the reply has the same shape
        // as in the list form.
        this(json("uids", Collections.singleton(uid)), callback, true, syncConversation, includeFlags, includeNote);
    }

    public GetUserInfoTask(String username, String appKey, GetUserInfoCallback callback, boolean syncConversation, boolean includeFlags, boolean includeNote) {
        this(json("username", username, "appkey", TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey),
                callback, true, syncConversation, includeFlags, includeNote);
    }

    /** Fetches several users; the callback gets them in the ids' order. */
    public GetUserInfoTask(Collection<Long> uids, GetUserInfoListCallback callback, boolean syncConversation) {
        this(json("uids", uids), callback, false, syncConversation, true, true);
    }

    private GetUserInfoTask(JsonObject request, BasicCallback callback, boolean single, boolean syncConversation,
                            boolean includeFlags, boolean includeNote) {
        // Always passes false where the list tasks pass their waitForCompletion argument.
        super("get_users", request, callback, false);
        this.single = single;
        this.syncConversation = syncConversation;
        this.includeFlags = includeFlags;
        this.includeNote = includeNote;
    }

    @Override
    protected List<GroupMember> read(JsonObject reply) {
        return users(reply, "users");
    }

    @Override
    protected void store(List<GroupMember> users) {
        // includeFlags fills both the third and the fourth updateUsers arguments, which
        // GetNoDisturbListTask and GetBlackListTask set one at a time.
        UserStore.getInstance().updateUsers(users, syncConversation, includeFlags, includeFlags, includeNote);
    }

    @Override
    protected Object deliver(List<GroupMember> users) {
        // For the single forms the reply must hold at least one user, because get(0) throws on an
        // empty list.
        return single ? users.get(0) : users;
    }
}
