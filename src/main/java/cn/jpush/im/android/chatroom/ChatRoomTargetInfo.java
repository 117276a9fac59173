/*
 * Holds a chat room's details as the target of a chat-room conversation and looks up the room
 * owner. ChatRoomConversation creates it with only a room id and later fills the rest through
 * copyFrom from a server result. getOwnerInfo looks up the owner directly when ownerUID is known;
 * otherwise it first fetches the room to learn the owner id and then requests that user. Results
 * reach the caller through PermissionChecker.invokeCallback or GetUserInfoTask, and no lookup
 * starts if the check on permissionKey fails.
 */
package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.util.Collections;
import java.util.List;

public class ChatRoomTargetInfo extends ChatRoomInfo {
    /**
     * Filled in the static block and passed to PermissionChecker.check by getOwnerInfo.
     */
    private static final String permissionKey;

    public ChatRoomTargetInfo(long roomID) {
        this.roomID = roomID;
    }

    /**
     * Copies the listed detail fields but not roomID, so the receiver keeps its own id. The object
     * is filled in place, so references already handed out see the new values.
     */
    final void copyFrom(ChatRoomTargetInfo targetInfo) {
        name = targetInfo.name;
        appkey = targetInfo.appkey;
        ownerUID = targetInfo.ownerUID;
        maxMemberCount = targetInfo.maxMemberCount;
        desc = targetInfo.desc;
        totalMemberCount = targetInfo.totalMemberCount;
        createTime = targetInfo.createTime;
    }

    public final void setName(String name) {
        this.name = name;
    }

    // Fetches the room first when the owner is not known yet.
    @Override
    public void getOwnerInfo(final GetUserInfoCallback callback) {
        if (PermissionChecker.check(permissionKey, callback)) {
            // An ownerUID of 0 means the owner is not known yet, so the room is fetched first.
            if (0 == ownerUID) {
                new GetChatRoomInfoTask(Collections.singleton(roomID), new RequestCallback() {
                    @Override
                    public final void gotResult(int responseCode, String responseMessage,
                                                Object responseObj) {
                        List<ChatRoomTargetInfo> list = (List) responseObj;
                        if (list != null && 0 < list.size()) {
                            ChatRoomTargetInfo info = list.get(0);
                            // Cached so that later calls take the direct lookup branch.
                            ChatRoomTargetInfo.this.ownerUID = info.ownerUID;
                            // GetUserInfoTask delivers its result to callback itself; its boolean
                            // flags are passed as given.
                            new GetUserInfoTask(info.ownerUID, callback, true, false, false).execute();
                        } else {
                            // A null or empty room list reports the server's code and message with
                            // a null user.
                            PermissionChecker.invokeCallback(callback, responseCode, responseMessage, (UserInfo) null);
                        }
                    }
                }, false).execute();
            } else {
                UserIdHelper.getUserInfoList(Collections.singleton(this.ownerUID), new GetUserInfoListCallback() {
                    @Override
                    public void gotResult(int responseCode, String responseMessage,
                                          List<UserInfo> userInfoList) {
                        UserInfo resultUserInfo = null;
                        // A null or empty list yields a null user, but the response code and
                        // message are still forwarded.
                        if (userInfoList != null && !userInfoList.isEmpty()) {
                            resultUserInfo = userInfoList.get(0);
                        }
                        PermissionChecker.invokeCallback(callback, responseCode, responseMessage, resultUserInfo);
                    }
                });
            }
        }
    }

    // Reverses the XOR obfuscation of the permission key.
    private static String decode(String encoded) {
        // Uses the same index-modulo-5 XOR cycle as the conversation's decoders, with a key set of
        // its own.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 107;
                    break;
            }
            chars[i] = (char) (key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    static {
        permissionKey = decode("");
    }
}
