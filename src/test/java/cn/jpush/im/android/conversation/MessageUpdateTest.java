/*
 * Each test starts from two sent messages in a chat with bob and changes the first, which is not
 * the latest, through the conversation's update calls. stored() reads it again from the table and
 * asserts it is a fresh object, so every check sees stored values. Content, status, server id,
 * create time, extras of several types and receipt counts are covered.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

/** Updating a stored message; every change is read back from the table (the message is not the latest). */
public class MessageUpdateTest extends ImTestCase {
    private ConversationImpl c;
    private Message m;

    @Before
    public void twoMessages() {
        // Runs after the login in ImTestCase, since JUnit runs the superclass's @Before first.
        c = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        m = c.createSendTextMessage("first");
        c.createSendTextMessage("latest");
    }

    private MessageImpl stored() {
        MessageImpl read = (MessageImpl) c.getMessage(m.getId());
        // A different object proves the read came from the table and not from the object held in
        // m.
        assertNotSame(m, read);
        return read;
    }

    @Test
    public void contentStatusServerIdAndTimeAreStored() {
        CustomContent custom = new CustomContent();
        custom.setAllValues(Collections.singletonMap("k", "v"));
        assertTrue(c.updateMessageContent(m, custom));
        assertTrue(c.updateMessageStatus(m, MessageStatus.send_success));
        assertTrue(c.updateMessageServerId(m, 4242L));
        assertTrue(c.updateMessageCreateTime(m, 5L));
        // A server id of 0 and a null status are refused and leave the values set above.
        assertFalse(c.updateMessageServerId(m, 0L));
        assertFalse(c.updateMessageStatus(m, null));
        MessageImpl read = stored();
        assertEquals(ContentType.custom, read.getContentType());
        assertEquals("v", ((CustomContent) read.getContent()).getAllValues().get("k"));
        assertEquals(MessageStatus.send_success, read.getStatus());
        assertEquals(4242L, (long) read.getServerMessageId());
        assertEquals(5L, read.getCreateTime());
        // Create time 5 is earlier than the other message's, so m now sorts first.
        assertEquals(m.getId(), c.getAllMessage().get(0).getId());
    }

    @Test
    public void extrasOfEveryKindAreStored() {
        assertTrue(c.updateMessageExtra(m, "n", 3));
        assertTrue(c.updateMessageExtra(m, "s", "x"));
        assertTrue(c.updateMessageExtra(m, "b", true));
        assertTrue(c.updateMessageExtras(m, Collections.singletonMap("map", "y")));
        // A null key is refused.
        assertFalse(c.updateMessageExtra(m, null, "z"));
        // All four extras land in one extras object in the content's JSON, with the number and
        // boolean keeping their JSON types.
        assertEquals(JsonParser.parseString("{\"n\":3,\"s\":\"x\",\"b\":true,\"map\":\"y\"}"),
                stored().getContent().toJsonElement().getAsJsonObject().get("extras"));
    }

    @Test
    public void aStaleReceiptIsIgnored() {
        // older is a copy read before any receipt was recorded.
        c.updateMessageServerId(m, 9L);
        MessageImpl older = stored();
        // Count 2 at time 100 is stored.
        assertTrue(c.updateMessageReceipt(m, 2, 100L));
        assertEquals(2, stored().getUnreceiptCnt());
        assertEquals(100L, stored().getUnreceiptMtime());
        // A receipt at time 50, earlier than the stored 100, is refused whether given m or the
        // older copy.
        assertFalse(c.updateMessageReceipt(m, 1, 50L));
        assertFalse(c.updateMessageReceipt(older, 1, 50L));
        assertEquals(2, stored().getUnreceiptCnt());
        // The in-memory m was also given the count of 2.
        assertEquals(2, ((MessageImpl) m).getUnreceiptCnt());
        // Time 150 is accepted even through the older copy, which carries no receipt time, so the
        // check compares against the stored time rather than the passed object's.
        assertTrue(c.updateMessageReceipt(older, 0, 150L));
        assertEquals(0, stored().getUnreceiptCnt());
    }
}
