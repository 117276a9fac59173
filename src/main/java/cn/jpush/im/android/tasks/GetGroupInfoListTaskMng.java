package cn.jpush.im.android.tasks;

import cn.jpush.im.android.chatroom.GroupBean;

/** The groups of a batch fetch. */
public class GetGroupInfoListTaskMng {
    /** One group of the batch: its id, and its info once fetched. */
    public static class GroupEntity {
        public final long gid;
        public GroupBean groupInfo;

        public GroupEntity(long gid, GroupBean groupInfo) {
            this.gid = gid;
            this.groupInfo = groupInfo;
        }
    }
}
