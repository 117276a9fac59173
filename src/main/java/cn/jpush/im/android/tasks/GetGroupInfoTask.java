/*
 * Fetches one group by gid with a get_group request whose members flag also asks for the member
 * list. read parses the group and, when members were asked for, the members; their ids become the
 * group's member ids. store then saves the members, sets the conversation's member ids and saves
 * the group. store depends on read having run first on the same task, because it uses the members
 * field that read fills. GetGroupMembersTask reuses this path with members always on.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Fetches a group (with its members when asked), stores it, calls back with it. */
public class GetGroupInfoTask extends ServerTask<GroupBean> {
    private final boolean withMembers;
    /**
     * Passed on as saveGroup's second argument, where GetNoDisturbListTask passes true.
     */
    private final boolean includeNoDisturb;
    private final boolean includeBlocked;
    /** The members the reply carried, when asked for. */
    protected List<GroupMember> members;

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers) {
        this(gid, callback, withMembers, false, false);
    }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean includeNoDisturb) {
        this(gid, callback, withMembers, includeNoDisturb, false);
    }

    public GetGroupInfoTask(long gid, GetGroupInfoCallback callback, boolean withMembers, boolean includeNoDisturb, boolean includeBlocked) {
        this(gid, (BasicCallback) callback, withMembers, includeNoDisturb, includeBlocked); // the cast picks the constructor below
    }

    /**
     * Protected and typed on BasicCallback so that subclasses can pass other callback types, as
     * GetGroupMembersTask does with a user-list callback.
     */
    protected GetGroupInfoTask(long gid, BasicCallback callback, boolean withMembers, boolean includeNoDisturb, boolean includeBlocked) {
        // Always passes false where the list tasks pass their waitForCompletion argument.
        super("get_group", json("gid", gid, "members", withMembers), callback, false);
        this.withMembers = withMembers;
        this.includeNoDisturb = includeNoDisturb;
        this.includeBlocked = includeBlocked;
    }

    @Override
    protected GroupBean read(JsonObject reply) {
        GroupBean group = ExtrasUtil.fromJson(reply.get("group"), GroupBean.class);
        if (withMembers) {
            members = users(reply, "members");
            // The LinkedHashSet keeps reply order and drops repeats, so members 5, 3, 5 give ids
            // [5, 3].
            Set<Long> ids = new LinkedHashSet<Long>();
            for (GroupMember member : members) {
                ids.add(member.getUserID());
            }
            group.setGroupMemberIds(ids);
        }
        return group;
    }

    @Override
    protected void store(GroupBean group) {
        if (withMembers) {
            UserStore.getInstance().updateUsers(members, false, true, true, true);
            ConversationManager.getInstance().setGroupMembers(group.getGroupID(), group.getMemberIds());
        }
        GroupDao.saveGroup(group, includeNoDisturb, includeBlocked);
    }
}
