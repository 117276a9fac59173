package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.UserStore;

import com.google.gson.JsonObject;

import java.util.List;

/** Fetches the friend list, stores it in place of the old one, calls back with the users. */
public class GetFriendListTask extends ServerTask<List<GroupMember>> {
    public GetFriendListTask(GetUserInfoListCallback callback, boolean waitForCompletion) {
        super("get_friends", new JsonObject(), callback, waitForCompletion);
    }

    @Override
    protected List<GroupMember> read(JsonObject reply) {
        return users(reply, "users");
    }

    @Override
    protected void store(List<GroupMember> friends) {
        UserStore.getInstance().clearAllNotes();
        UserStore.getInstance().updateUsers(friends, true, false, false, true);
    }
}
