/*
 * Sends an empty get_blocked_groups request, reads the reply's groups key into GroupBean objects,
 * and on storing swaps the stored blocked set for this one.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.conversation.GroupDao;

import com.google.gson.JsonObject;

import java.util.List;

/** Fetches the blocked groups, stores them in place of the old ones, calls back with them. */
public class GetBlockedGroupsTask extends ServerTask<List<GroupBean>> {
    public GetBlockedGroupsTask(RequestCallback<List<GroupInfo>> callback, boolean waitForCompletion) {
        super("get_blocked_groups", new JsonObject(), callback, waitForCompletion);
    }

    @Override
    protected List<GroupBean> read(JsonObject reply) {
        return groups(reply, "groups");
    }

    @Override
    protected void store(List<GroupBean> groups) {
        // Every group is unblocked before the loop saves the reply's groups, so an empty reply
        // leaves no group blocked.
        GroupDao.unblockAllGroups();
        for (GroupBean group : groups) {
            // The third argument is the includeBlocked flag that GetGroupInfoTask also passes, so
            // the reply's blocked state is written.
            GroupDao.saveGroup(group, false, true);
        }
    }
}
