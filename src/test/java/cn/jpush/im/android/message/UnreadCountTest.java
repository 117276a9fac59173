package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.chatroom.ConversationImpl;

import imserver.ImServer;

import org.junit.Test;

/** Unread counts of conversations and their total: raised on receipt, set, reset, counted from the read pointer. */
public class UnreadCountTest extends ImTestCase {
    private long send(long from, ConversationType type, String target, String msgType, String body) throws Exception {
        int before = (int) events.stream().filter(e -> e instanceof MessageEvent).count();
        long id = ImServer.sendMessage(from, type, target, msgType, body);
        await(() -> events.stream().filter(e -> e instanceof MessageEvent).count() > before);
        return id;
    }

    private long text(long from) throws Exception {
        return send(from, ConversationType.single, "alice", "text", "{\"text\":\"hi\"}");
    }

    private boolean refreshed(Conversation conversation) {
        return events.stream().anyMatch(e -> e instanceof ConversationRefreshEvent && ((ConversationRefreshEvent) e).getConversation() == conversation
                && ((ConversationRefreshEvent) e).getReason() == ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED);
    }

    @Test
    public void receiptRaisesTheCountAndTheTotalButNotForCustomOrNoDisturbConversations() throws Exception {
        long team = ImServer.createGroup(carol, "Quiet", alice);
        ImServer.setGroupNoDisturb(alice, team);
        Conversation quiet = JMessageClient.createGroupConversation(team);
        await(() -> ((GroupInfo) quiet.getTargetInfo()).getNoDisturb() == 1);
        text(bob);
        text(bob);
        text(carol);
        send(bob, ConversationType.single, "alice", "custom", "{\"values\":{\"k\":\"v\"}}");
        send(carol, ConversationType.group, String.valueOf(team), "text", "{\"text\":\"hi\"}");
        assertEquals(2, JMessageClient.createSingleConversation("bob", null).getUnReadMsgCnt());
        assertEquals(1, JMessageClient.createSingleConversation("carol", null).getUnReadMsgCnt());
        assertEquals(1, quiet.getUnReadMsgCnt());
        assertEquals(3, JMessageClient.getAllUnReadMsgCount());
    }

    @Test
    public void setAndResetChangeTheCountAndTheTotal() throws Exception {
        text(bob);
        text(carol);
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        assertFalse(chat.setUnReadMessageCnt(-1));
        assertEquals(1, chat.getUnReadMsgCnt());
        events.clear();
        assertTrue(chat.setUnReadMessageCnt(5));
        assertEquals(5, chat.getUnReadMsgCnt());
        assertEquals(6, JMessageClient.getAllUnReadMsgCount());
        assertTrue(refreshed(chat));
        try {
            chat.resetUnreadCount();
        } catch (NullPointerException blankServiceName) {
            // cancelling the notification needs the NotificationManager, which the blank service name leaves out
        }
        assertEquals(0, chat.getUnReadMsgCnt());
        assertEquals(1, JMessageClient.getAllUnReadMsgCount());
    }

    @Test
    public void calculatedFromTheStoredServerIdsAboveTheReadPointer() throws Exception {
        long first = text(bob);
        text(bob);
        long third = text(bob);
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        assertTrue(chat.setUnReadMessageCnt(0));
        events.clear();
        chat.setReadPointer(first);
        assertEquals(2, chat.calculateUnreadCount());
        assertEquals(2, chat.getUnReadMsgCnt());
        assertTrue(refreshed(chat));
        chat.setReadPointer(third);
        try {
            chat.calculateUnreadCount();
        } catch (NullPointerException blankServiceName) {
            // a count of 0 cancels the notification, which needs the NotificationManager that the blank name leaves out
        }
        assertEquals(0, chat.getUnReadMsgCnt());
    }
}
