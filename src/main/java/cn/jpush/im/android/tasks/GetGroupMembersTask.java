/*
 * Builds on GetGroupInfoTask with members always requested and both flags off. read is inherited,
 * store replaces the parent's, and deliver returns the member list instead of the group.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.UserStore;

/** Fetches a group's members, stores them (and the group, with its member ids in its conversation, when asked), calls back with them. */
public class GetGroupMembersTask extends GetGroupInfoTask {
    private final boolean syncConversation;
    private final boolean storeMemberIds;

    public GetGroupMembersTask(long gid, GetUserInfoListCallback callback, boolean syncConversation, boolean storeMemberIds) {
        super(gid, callback, true, false, false);
        this.syncConversation = syncConversation;
        this.storeMemberIds = storeMemberIds;
    }

    @Override
    protected void store(GroupBean group) {
        // Unlike the parent, this always stores the members but saves the group only when
        // storeMemberIds is set. syncConversation replaces the parent's fixed false.
        UserStore.getInstance().updateUsers(members, syncConversation, true, true, true);
        if (storeMemberIds) {
            GroupDao.saveGroup(group, false, false);
            ConversationManager.getInstance().setGroupMembers(group.getGroupID(), group.getMemberIds());
        }
    }

    @Override
    protected Object deliver(GroupBean group) {
        // members was filled by the inherited read, in reply order.
        return members;
    }
}
