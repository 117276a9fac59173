package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.ChatRoomInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.ChatRoomConversation;
import cn.jpush.im.android.chatroom.ChatRoomTargetInfo;
import cn.jpush.im.android.conversation.ConversationManager;

import imserver.ImServer;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/** Chat rooms: their messages are posted and kept in memory only, never unread; the room and its owner are fetched. */
public class ChatRoomTest extends ImTestCase {
    private long room;
    private ChatRoomConversation conversation;

    private Message receive(String text) throws Exception {
        room = ImServer.createChatRoom(carol, "Lobby", "talk", 100);
        ImServer.sendMessage(bob, ConversationType.chatroom, String.valueOf(room), "text", "{\"text\":\"" + text + "\"}");
        Message message = awaitEvent(ChatRoomMessageEvent.class).getMessages().get(0);
        conversation = (ChatRoomConversation) ConversationManager.getInstance().getConversation(ConversationType.chatroom, String.valueOf(room), "");
        return message;
    }

    private String ownerName(ChatRoomInfo info) throws Exception {
        AtomicReference<UserInfo> owner = new AtomicReference<>();
        info.getOwnerInfo(new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                owner.set(userInfo);
            }
        });
        return await(owner::get).getUserName();
    }

    @Test
    public void messagesArePostedAndKeptInMemoryWithoutUnreadCount() throws Exception {
        Message message = receive("hello room");
        assertEquals("hello room", ((TextContent) message.getContent()).getText());
        assertFalse(events.stream().anyMatch(e -> e instanceof MessageEvent));
        assertEquals(message, conversation.getLatestMessage());
        assertEquals(0, conversation.getUnReadMsgCnt());
        assertEquals(0, JMessageClient.getAllUnReadMsgCount());
        assertTrue(conversation.getAllMessage().isEmpty());
        assertTrue(conversation.updateMessageContent(message, new TextContent("edited")));
        assertTrue(conversation.updateMessageStatus(message, MessageStatus.receive_fail));
        assertEquals("edited", ((TextContent) conversation.getLatestMessage().getContent()).getText());
        assertEquals(MessageStatus.receive_fail, conversation.getLatestMessage().getStatus());
        assertFalse(conversation.setUnReadMessageCnt(3));
        assertEquals(0, conversation.getUnReadMsgCnt());
    }

    @Test
    public void roomInfoAndOwnerAreFetched() throws Exception {
        receive("hi");
        ChatRoomInfo info = (ChatRoomInfo) conversation.getTargetInfo();
        ConversationRefreshEvent refresh = awaitEvent(ConversationRefreshEvent.class);
        assertEquals(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, refresh.getReason());
        assertEquals(conversation, refresh.getConversation());
        assertEquals("Lobby", info.getName());
        assertEquals("talk", info.getDescription());
        assertEquals("Lobby", conversation.getTitle());
        assertEquals("carol", ownerName(info));
        assertEquals("carol", ownerName(new ChatRoomTargetInfo(room)));
        AtomicReference<Integer> unknown = new AtomicReference<>();
        new ChatRoomTargetInfo(room + 1).getOwnerInfo(new GetUserInfoCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                unknown.set(responseCode);
            }
        });
        await(unknown::get);
    }
}
