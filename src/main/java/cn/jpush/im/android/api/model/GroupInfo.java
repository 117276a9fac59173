/*
 * Abstract group model whose protected fields a subclass fills. Member, admin and friend ids sit
 * in LinkedHashSets, so an id is held once and iteration keeps insertion order. The avatar is a
 * string key: getAvatarFile asks MessageQueue for its downloaded file, and getGroupMembers turns
 * memberIds into users through the UserStore singleton.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.message.download.MessageQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A group: its profile, its members, the silenced members and the keepers. */
public abstract class GroupInfo {
    protected long groupID;
    protected String groupName;
    protected String groupDescription;
    protected int groupLevel;
    protected int groupFlag;
    protected long ownerId;
    protected String ownerName;
    protected int maxMemberCount;
    protected int noDisturb;
    protected int groupBlocked;
    protected String avatar;
    /**
     * Created here rather than left null, so getGroupMembers can pass it to UserStore before a
     * subclass adds any ids.
     */
    protected Set<Long> memberIds = new LinkedHashSet<Long>();
    protected Set<Long> adminIds = new LinkedHashSet<Long>();
    protected Set<Long> friendIds = new LinkedHashSet<Long>();

    public long getGroupID() {
        return groupID;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public int getGroupFlag() {
        return groupFlag;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public int isGroupBlocked() {
        return groupBlocked;
    }

    public String getAvatar() {
        return avatar;
    }

    public File getAvatarFile() {
        return MessageQueue.downloaded(avatar);
    }

    /** The members known locally. */
    public List<UserInfo> getGroupMembers() {
        // The new ArrayList is a copy, so a caller can change the returned list without altering
        // what UserStore returned.
        return new ArrayList<UserInfo>(UserStore.getInstance().getUsers(memberIds));
    }
}
