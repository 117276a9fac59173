/*
 * Checks how a conversation reads messages back from its table. getAllMessage and the page calls
 * order by creation time rather than by insert order, and a direct descending queryMessages
 * agrees. A message bob sends through the server is found by local id and by server id, and after
 * the conversation cache is cleared a reloaded conversation recovers its latest message and count
 * from storage.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;

import imserver.ImServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Reading a conversation's messages back from its table: all, pages, by id, by server id, the latest. */
public class MessageReadTest extends ImTestCase {
    /**
     * Maps messages to their text; every message used with it is a text message.
     */
    private static List<String> texts(List<Message> messages) {
        return messages.stream().map(m -> ((TextContent) m.getContent()).getText()).collect(Collectors.toList());
    }

    @Test
    public void pagesFollowCreationTime() {
        ConversationImpl c = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        Message first = c.createSendTextMessage("a");
        c.createSendTextMessage("b");
        Message third = c.createSendTextMessage("c");
        // Puts a after c: with a's time set to c's time plus 1000, creation order becomes b, c, a.
        c.updateMessageCreateTime(first, third.getCreateTime() + 1000);
        assertEquals(List.of("b", "c", "a"), texts(c.getAllMessage()));
        // From the oldest, offset 1 and count 2 skip b and give c, a; offset 0 and count 1 give
        // only b.
        assertEquals(List.of("c", "a"), texts(c.getMessagesFromOldest(1, 2)));
        assertEquals(List.of("b"), texts(c.getMessagesFromOldest(0, 1)));
        assertEquals(2, c.getMessagesFromNewest(0, 2).size());
        // Descending from offset 0 with count 2 gives the two newest, a then c.
        assertEquals(List.of("a", "c"), texts(MessageDbManager.queryMessages(new ArrayList<>(), "DESC", 0, 2,
                null, ConversationType.single, c.getOwnerAppKey())));
        // An offset past the last message gives an empty list, not null.
        assertTrue(c.getMessagesFromOldest(3, 5).isEmpty());
    }

    @Test
    public void readsOneByIdOrServerIdAndTheLatest() throws Exception {
        long serverId = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"from bob\"}");
        // Waits for bob's message to arrive, then drains so its storing has finished before it is
        // read.
        Message received = awaitEvent(MessageEvent.class).getMessage();
        drain();
        ConversationImpl c = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        Message mine = c.createSendTextMessage("mine");

        Message byServerId = c.getMessage(serverId);
        // A different object, read from the table, with the same local id as the received one.
        assertNotSame(received, byServerId);
        assertEquals(received.getId(), byServerId.getId());
        assertEquals("from bob", ((TextContent) byServerId.getContent()).getText());
        assertEquals(MessageDirect.receive, byServerId.getDirect());
        assertEquals("bob", byServerId.getFromID());
        Message byId = c.getMessage(received.getId());
        assertEquals(serverId, (long) byId.getServerMessageId());
        // An unknown local id or server id gives null.
        assertNull(c.getMessage(mine.getId() + 1));
        assertNull(c.getMessage(serverId + 1));

        // Clearing the cache makes the next create call load the conversation from storage.
        ConversationManager.getInstance().clearCache();
        ConversationImpl reloaded = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        assertNotSame(c, reloaded);
        Message latest = reloaded.getLatestMessage();
        assertEquals(mine.getId(), latest.getId());
        assertEquals("mine", ((TextContent) latest.getContent()).getText());
        // Both the received and the sent message are found after the reload.
        assertEquals(2, reloaded.getAllMessage().size());
    }
}
