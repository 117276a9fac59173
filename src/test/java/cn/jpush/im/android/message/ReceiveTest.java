package cn.jpush.im.android.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ConversationManager;

import imserver.ImServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/** Messages pushed by the server: parsed, checked, stored in their conversation, media fetched, then posted. */
public class ReceiveTest extends ImTestCase {
    private static final String HI = "{\"text\":\"hi\"}";

    private Message receive(long msgId) throws Exception {
        return await(() -> events.stream().filter(e -> e instanceof MessageEvent).map(e -> ((MessageEvent) e).getMessage())
                .filter(m -> m != null && m.getServerMessageId() == msgId).findFirst().orElse(null));
    }

    @Test
    public void aMessageIsStoredInANewConversationCountedAndPosted() throws Exception {
        long id = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", HI);
        Message message = receive(id);
        assertEquals(0, awaitEvent(MessageEvent.class).getResponseCode());
        assertEquals(MessageDirect.receive, message.getDirect());
        assertEquals(MessageStatus.receive_success, message.getStatus());
        assertEquals("bob", message.getTargetID());
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        assertEquals(1, chat.getUnReadMsgCnt());
        Message stored = chat.getAllMessage().get(0);
        assertEquals("hi", ((TextContent) stored.getContent()).getText());
        assertEquals(id, (long) stored.getServerMessageId());
        long untyped = ImServer.sendRaw(bob, "{\"version\":1,\"target_id\":\"alice\",\"from_id\":\"bob\","
                + "\"msg_type\":\"text\",\"msg_body\":" + HI + "}");
        assertEquals("bob", receive(untyped).getTargetID());
        assertEquals(2, chat.getAllMessage().size());
    }

    @Test
    public void aContentMessageToAGroupLandsInTheGroupConversation() throws Exception {
        long team = ImServer.createGroup(bob, "Team", alice);
        long id = ImServer.storeMessage(bob, ConversationType.group, String.valueOf(team), "text", HI);
        assertTrue(ImServer.pushContent(id));
        Message message = receive(id);
        assertEquals(ConversationType.group, message.getTargetType());
        Conversation group = ConversationManager.getInstance().getOrCreateGroupConversation(team);
        assertEquals(1, group.getUnReadMsgCnt());
        assertEquals(message.getId(), group.getLatestMessage().getId());
    }

    @Test
    public void ownMessageFromAnotherDeviceIsSentAndNotUnread() throws Exception {
        long id = ImServer.storeMessage(alice, ConversationType.single, "bob", "text", HI);
        ImServer.pushContent(id);
        Message message = receive(id);
        assertEquals(MessageDirect.send, message.getDirect());
        assertEquals(MessageStatus.send_success, message.getStatus());
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        assertEquals(message.getId(), chat.getLatestMessage().getId());
        assertEquals(0, chat.getUnReadMsgCnt());
    }

    @Test
    public void badBodiesAreRefusedWithTheirCodes() throws Exception {
        String ok = "\"target_type\":\"single\",\"target_id\":\"alice\",\"from_id\":\"bob\",\"msg_type\":\"text\","
                + "\"msg_body\":{\"text\":\"hi\"}";
        assertRefused(871313, "{\"version\":2," + ok + "}");
        assertRefused(871314, "{\"version\":1," + ok.replace("\"from_id\":\"bob\",", "") + "}");
        assertRefused(871314, "{\"version\":1," + ok.replace("\"msg_body\":{\"text\":\"hi\"}", "\"x\":1") + "}");
        assertRefused(871315, "{\"version\":1," + ok.replace("single\",\"target_id\":\"alice", "group\",\"target_id\":\"team") + "}");
        assertRefused(871315, "not json");
        assertRefused(871315, "");
        assertNull(ConversationManager.getInstance().getConversation(ConversationType.single, "bob", null));
    }

    private void assertRefused(int code, String body) throws Exception {
        events.clear();
        ImServer.sendRaw(bob, body);
        MessageEvent event = awaitEvent(MessageEvent.class);
        assertEquals(code, event.getResponseCode());
        assertNull(event.getMessage());
    }

    @Test
    public void imageAndVoiceAreDownloadedBeforeTheMessageIsPosted() throws Exception {
        byte[] picture = {1, 2, 3};
        byte[] sound = {4, 5};
        long image = ImServer.sendMessage(bob, ConversationType.single, "alice", "image",
                "{\"media_id\":\"" + ImServer.putMedia(picture) + "\",\"width\":2,\"height\":3}");
        long voice = ImServer.sendMessage(bob, ConversationType.single, "alice", "voice",
                "{\"media_id\":\"" + ImServer.putMedia(sound) + "\",\"duration\":4}");
        Message imageMessage = receive(image);
        Message voiceMessage = receive(voice);
        assertEquals(MessageStatus.receive_success, imageMessage.getStatus());
        assertArrayEquals(picture, Files.readAllBytes(new File(((ImageContent) imageMessage.getContent()).getLocalThumbnailPath()).toPath()));
        assertEquals(MessageStatus.receive_success, voiceMessage.getStatus());
        assertArrayEquals(sound, Files.readAllBytes(new File(((VoiceContent) voiceMessage.getContent()).getLocalPath()).toPath()));
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        Message stored = chat.getAllMessage().stream().filter(m -> m.getId() == voiceMessage.getId()).findFirst().get();
        assertEquals(MessageStatus.receive_success, stored.getStatus());
        assertEquals(((VoiceContent) voiceMessage.getContent()).getLocalPath(), ((VoiceContent) stored.getContent()).getLocalPath());
    }
}
