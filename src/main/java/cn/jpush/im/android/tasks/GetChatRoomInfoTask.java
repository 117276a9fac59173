/*
 * Sends the room ids under ids in a get_chatrooms request and maps each element of the reply's
 * rooms array to a ChatRoomTargetInfo, in reply order.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.chatroom.ChatRoomTargetInfo;
import cn.jpush.im.android.message.ExtrasUtil;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Fetches chat rooms; calls back with a List of ChatRoomTargetInfo (the rooms the server knows). */
public class GetChatRoomInfoTask extends ServerTask<List<ChatRoomTargetInfo>> {
    public GetChatRoomInfoTask(Collection<Long> roomIds, RequestCallback callback, boolean waitForCompletion) {
        super("get_chatrooms", json("ids", roomIds), callback, waitForCompletion);
    }

    @Override
    protected List<ChatRoomTargetInfo> read(JsonObject reply) {
        List<ChatRoomTargetInfo> rooms = new ArrayList<ChatRoomTargetInfo>();
        // A room the server does not know has no element here, so the list can be shorter than the
        // ids asked for.
        for (JsonElement room : reply.getAsJsonArray("rooms")) {
            rooms.add(ExtrasUtil.fromJson(room, ChatRoomTargetInfo.class));
        }
        return rooms;
    }

    /**
     * Nothing is written locally, so every call of this task asks the server again.
     */
    @Override
    protected void store(List<ChatRoomTargetInfo> rooms) {
        // chat rooms are not stored
    }
}
