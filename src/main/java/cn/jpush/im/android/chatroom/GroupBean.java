/*
 * Extends the public group model with setters for its inherited fields, a row id and a
 * whole-object copy, so the library can fill a group and refresh a cached instance in place.
 * ConversationManager reloads a group and calls copyFrom on the cached object, and it replaces the
 * object's id sets through the setters. The silenced accessors read and write the inherited
 * adminIds field, and the keeper accessors read and write friendIds.
 */
package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.api.model.GroupInfo;

import java.util.Set;

/** The library's group: read from the server's JSON and the group table. */
public class GroupBean extends GroupInfo {
    /** The row id in the group table. */
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public void setGroupID(long groupID) {
        this.groupID = groupID;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    public void setGroupFlag(int groupFlag) {
        this.groupFlag = groupFlag;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setGroupBlocked(int groupBlocked) {
        this.groupBlocked = groupBlocked;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setGroupMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

    /** The silenced members. */
    public Set<Long> getSilencedIds() {
        return adminIds;
    }

    public void setSilencedIds(Set<Long> adminIds) {
        this.adminIds = adminIds;
    }

    /** The keepers. */
    public Set<Long> getKeeperIds() {
        return friendIds;
    }

    public void setKeeperIds(Set<Long> friendIds) {
        this.friendIds = friendIds;
    }

    /**
     * Assigns every field, row id included, so the receiver also takes the other's identity. The
     * three id sets are shared by reference, not copied, so an in-place change to one of them
     * shows in both objects.
     */
    public void copyFrom(GroupBean other) {
        id = other.id;
        groupID = other.groupID;
        groupName = other.groupName;
        groupDescription = other.groupDescription;
        groupLevel = other.groupLevel;
        groupFlag = other.groupFlag;
        ownerId = other.ownerId;
        ownerName = other.ownerName;
        maxMemberCount = other.maxMemberCount;
        noDisturb = other.noDisturb;
        groupBlocked = other.groupBlocked;
        avatar = other.avatar;
        memberIds = other.memberIds;
        adminIds = other.adminIds;
        friendIds = other.friendIds;
    }

    @Override
    public String toString() {
        return "GroupBean{groupID=" + groupID + ", groupName='" + groupName + "', members=" + memberIds + '}';
    }
}
