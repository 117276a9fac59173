/*
 * Fetches a batch of groups: the keys of the entity map become the gids of one get_groups request.
 * read writes each returned GroupBean into the entity with the same id, store saves every returned
 * group, and deliver hands the callback that same map rather than the list. The map is the
 * caller's own and is filled in place.
 */
package cn.jpush.im.android.tasks;

import android.content.Context;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.conversation.GroupDao;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

/** Fetches several groups at once, fills the entities (groups the server does not know stay empty), stores the groups. */
public class GetGroupInfoListTask extends ServerTask<List<GroupBean>> {
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities;

    public GetGroupInfoListTask(Context context, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities, GetGroupInfoInBatchCallback callback, boolean waitForCompletion) {
        super("get_groups", json("gids", entities.keySet()), callback, waitForCompletion);
        this.entities = entities;
    }

    @Override
    protected List<GroupBean> read(JsonObject reply) {
        List<GroupBean> groups = groups(reply, "groups");
        for (GroupBean group : groups) {
            // A returned group whose id is not among the keys is skipped here, but store still
            // saves it.
            GetGroupInfoListTaskMng.GroupEntity entity = entities.get(group.getGroupID());
            if (entity != null) {
                entity.groupInfo = group;
            }
        }
        return groups;
    }

    @Override
    protected void store(List<GroupBean> groups) {
        for (GroupBean group : groups) {
            GroupDao.saveGroup(group, false, false);
        }
    }

    /**
     * The callback gets the map, not the group list, which is why GetGroupInfoInBatchCallback is
     * typed on the map.
     */
    @Override
    protected Object deliver(List<GroupBean> groups) {
        return entities;
    }

    /** Called back with the entities, filled. */
    public abstract static class GetGroupInfoInBatchCallback extends RequestCallback<Map<Long, GetGroupInfoListTaskMng.GroupEntity>> {
        protected GetGroupInfoInBatchCallback() {
            super(false);
        }
    }
}
