/*
 * Checks that deleting a message removes it from the conversation's table and moves the latest
 * message back to the one before, that deleting the same id again reports false, and that
 * deleteAllMessage empties only its own conversation while new messages can still be added to it
 * afterwards.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import org.junit.Test;

/** Deleting one message (the latest follows) or all of a conversation's messages. */
public class MessageDeleteTest extends ImTestCase {
    @Test
    public void deletingTheLatestMovesTheLatestBack() {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        Message first = c.createSendTextMessage("first");
        Message second = c.createSendTextMessage("second");
        // Deleting the newest of two makes first the latest again, with its text as latest text.
        assertTrue(c.deleteMessage(second.getId()));
        assertEquals(1, c.getAllMessage().size());
        assertEquals(first.getId(), c.getLatestMessage().getId());
        assertEquals("first", c.getLatestText());
        assertNull(c.getMessage(second.getId()));
        // A second delete of the same id finds nothing and returns false.
        assertFalse(c.deleteMessage(second.getId()));
        assertTrue(c.deleteMessage(first.getId()));
        // With no messages left the latest is null and the latest text is empty, not null.
        assertNull(c.getLatestMessage());
        assertEquals("", c.getLatestText());
    }

    @Test
    public void deleteAllEmptiesOnlyThatConversation() {
        Conversation c = JMessageClient.createSingleConversation("bob", null);
        Conversation other = JMessageClient.createSingleConversation("carol", null);
        c.createSendTextMessage("one");
        c.createSendTextMessage("two");
        other.createSendTextMessage("kept");
        try {
            c.deleteAllMessage();
        } catch (NullPointerException blankServiceName) { // no NotificationManager: its service name is blank
        }
        // Checked whether or not the call above threw: the rows are gone.
        assertTrue(c.getAllMessage().isEmpty());
        assertEquals(1, other.getAllMessage().size());
        Message again = c.createSendTextMessage("again");
        // The emptied conversation still accepts and stores new messages.
        assertEquals(again.getId(), c.getAllMessage().get(0).getId());
    }
}
