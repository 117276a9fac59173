package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.protocol.model.MessageProto;

import imserver.ImServer;

import org.junit.Test;

import java.util.Collections;

/** Retracting a message: through the server, and as pushed by it (event 55). */
public class RetractTest extends ImTestCase {
    private ConversationImpl chat;

    /** A message alice sent to bob, known to the server under the id it now has here. */
    private Message sentToBob(String text) {
        chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        Message message = chat.createSendTextMessage(text);
        chat.updateMessageServerId(message, ImServer.storeMessage(alice, ConversationType.single, "bob", "text",
                "{\"text\":\"" + text + "\"}"));
        return message;
    }

    private void assertRetracted(Message message) throws Exception {
        assertEquals(message.getId(), awaitEvent(MessageRetractEvent.class).getRetractedMessage().getId());
        Message stored = chat.getAllMessage().stream().filter(m -> m.getId() == message.getId()).findFirst().get();
        assertEquals(ContentType.prompt, stored.getContentType());
        assertEquals(PromptContent.PromptType.message_retract, ((PromptContent) stored.getContent()).getPromptType());
    }

    @Test
    public void ownMessageIsRetractedThroughTheServer() throws Exception {
        Message earlier = sentToBob("earlier");
        Message message = sentToBob("oops");
        Result first = new Result() { };
        chat.retractMessage(earlier, first);
        assertEquals(0, first.await());
        assertRetracted(earlier);
        assertEquals("oops", chat.getLatestText());
        events.clear();
        Result result = new Result() { };
        chat.retractMessage(message, result);
        assertEquals(0, result.await());
        assertRetracted(message);
        assertEquals(ContentType.prompt, chat.getLatestType());
        assertEquals(((PromptContent) message.getContent()).getPromptText(), chat.getLatestText());
        Result again = new Result() { };
        chat.retractMessage(message, again);
        assertEquals(ImServer.ERROR_NO_MESSAGE, again.await());
    }

    @Test
    public void othersMessagesAreRefused() throws Exception {
        ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"mine\"}");
        Message message = awaitEvent(MessageEvent.class).getMessage();
        chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        Result result = new Result() { };
        chat.retractMessage(message, result);
        assertEquals(ImServer.ERROR_NOT_SENDER, result.await());
        Result none = new Result() { };
        chat.retractMessage(null, none);
        assertEquals(871301, none.await());
        drain();
        assertEquals(ContentType.text, chat.getAllMessage().get(0).getContentType());
        assertFalse(events.stream().anyMatch(e -> e instanceof MessageRetractEvent));
    }

    @Test
    public void retractFromAnotherDeviceArrivesAsEvent55() throws Exception {
        Message message = sentToBob("oops");
        Message kept = sentToBob("kept");
        ImServer.pushEvents(9, false, "", Collections.singletonList(MessageProto.EventNotification.newBuilder()
                .setEventId(1).setEventType(55).setFromUid(alice).addToUid(bob).setMsgId(message.getServerMessageId())
                .setEventTime(System.currentTimeMillis()).build()));
        assertRetracted(message);
        assertEquals("kept", ((TextContent) chat.getLatestMessage().getContent()).getText());
        assertEquals(kept.getId(), chat.getLatestMessage().getId());
    }

    @Test
    public void retractBySenderNotCachedArrivesAsEvent55() throws Exception {
        ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"oops\"}");
        Message message = awaitEvent(MessageEvent.class).getMessage();
        chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        drain();
        UserStore.getInstance().clearCache();
        ImServer.pushEvents(9, false, "", Collections.singletonList(MessageProto.EventNotification.newBuilder()
                .setEventId(1).setEventType(55).setFromUid(bob).setMsgId(message.getServerMessageId())
                .setEventTime(System.currentTimeMillis()).build()));
        assertRetracted(message);
    }
}
