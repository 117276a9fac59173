/*
 * Sends an empty get_blacklist request, reads the users under the reply's users key, and on
 * storing swaps the whole stored blacklist for them.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.UserStore;

import com.google.gson.JsonObject;

import java.util.List;

/** Fetches the blacklist, stores it in place of the old one, calls back with the users. */
public class GetBlackListTask extends ServerTask<List<GroupMember>> {
    public GetBlackListTask(GetUserInfoListCallback callback, boolean waitForCompletion) {
        super("get_blacklist", new JsonObject(), callback, waitForCompletion);
    }

    @Override
    protected List<GroupMember> read(JsonObject reply) {
        return users(reply, "users");
    }

    @Override
    protected void store(List<GroupMember> users) {
        // The reset runs before the update so that the stored list ends up holding exactly this
        // reply's users, with no old entries left over.
        UserStore.getInstance().resetBlacklist();
        UserStore.getInstance().updateUsers(users, false, true, false, false);
    }
}
