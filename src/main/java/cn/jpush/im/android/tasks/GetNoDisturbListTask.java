/*
 * Handles the no-disturb settings. read records the reply's global value in AppContext and passes
 * the whole reply on. store replaces the stored no-disturb users and groups with the reply's and
 * then announces the change.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

/** Fetches the no-disturb users, groups and the global flag, and stores them in place of the old ones. */
public class GetNoDisturbListTask extends ServerTask<JsonObject> {
    public GetNoDisturbListTask(boolean waitForCompletion) {
        this(null, waitForCompletion);
    }

    public GetNoDisturbListTask(BasicCallback callback, boolean waitForCompletion) {
        super("get_nodisturb", new JsonObject(), callback, waitForCompletion);
    }

    @Override
    protected JsonObject read(JsonObject reply) {
        AppContext.setNoDisturbGlobal(reply.get("global").getAsInt());
        return reply;
    }

    @Override
    protected void store(JsonObject reply) {
        // Each reset runs before its update, so users and groups no longer on the server's list
        // lose the setting.
        UserStore.getInstance().resetNoDisturb();
        UserStore.getInstance().updateUsers(users(reply, "users"), false, false, true, false);
        GroupDao.clearNoDisturbAll();
        for (GroupBean group : groups(reply, "groups")) {
            // True is saveGroup's no-disturb argument, matching includeNoDisturb in
            // GetGroupInfoTask.
            GroupDao.saveGroup(group, true, false);
        }
        // Listeners are told only after both the users and the groups are written, so they see the
        // new state.
        IMContext.notifyNoDisturbChanged();
    }
}
