/*
 * Abstract chat room model whose protected fields a subclass fills; getters exist here only for
 * room id, name, description (the desc field) and total member count, and the owner's info is
 * handed to a callback instead of returned.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;

/** A chat room as the server describes it. */
public abstract class ChatRoomInfo {
    protected long roomID;
    protected String name;
    protected String appkey;
    protected long ownerUID;
    protected int maxMemberCount;
    protected String desc;
    protected int totalMemberCount;
    protected long createTime;

    public long getRoomID() {
        return roomID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return desc;
    }

    public int getTotalMemberCount() {
        return totalMemberCount;
    }

    public abstract void getOwnerInfo(GetUserInfoCallback callback);
}
