package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.MessageReceiptStatusChangeEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.helpers.ConversationHelper;
import cn.jpush.im.android.protocol.model.GroupProto;

import imserver.ImServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** Receipts of the user's own messages, messages marked read, and the set of received message ids. */
public class ReceiptTest extends ImTestCase {
    private static GroupProto.UnreadInfo info(long msgId, int unread, long mtime) {
        return GroupProto.UnreadInfo.newBuilder().setMsgId(msgId).setUnreadCount(unread).setMtime(mtime).build();
    }

    @Test
    public void newerReceiptsUpdateTheMessageAndArePosted() throws Exception {
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        MessageImpl message = (MessageImpl) chat.createSendTextMessage("hi");
        chat.updateMessageServerId(message, 900L);
        chat.updateMessageReceipt(message, 1, 100L);
        chat.updateReceiptStatuses(Collections.singletonList(info(900L, 0, 200L)));
        MessageReceiptStatusChangeEvent event = awaitEvent(MessageReceiptStatusChangeEvent.class);
        assertEquals(0, ((MessageImpl) event.getMessages().get(0)).getUnreceiptCnt());
        assertEquals(200L, ((MessageImpl) chat.getLatestMessage()).getUnreceiptMtime());
        assertEquals(0, ((MessageImpl) chat.getAllMessage().get(0)).getUnreceiptCnt());
        events.clear();
        chat.updateReceiptStatuses(Arrays.asList(info(900L, 1, 150L), info(901L, 0, 300L)));
        drain();
        assertEquals(0, events.stream().filter(e -> e instanceof MessageReceiptStatusChangeEvent).count());
        assertEquals(0, ((MessageImpl) chat.getAllMessage().get(0)).getUnreceiptCnt());
    }

    @Test
    public void ownMessageStoredAlreadyTakesTheNewerReceiptOfTheNextBatch() throws Exception {
        long mine = ImServer.storeMessage(alice, ConversationType.single, "bob", "text", "{\"text\":\"hi\"}");
        ImServer.pushBatch(Collections.singletonList(mine), Collections.emptyList());
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        assertEquals(1, ((MessageImpl) await(() -> chat.getMessage(mine))).getUnreceiptCnt());
        Thread.sleep(2); // bob reads it later than it was sent
        ImServer.handle("login", "{\"username\":\"bob\",\"password\":\"secret\"}");
        ImServer.handle("report_read", "{\"target_type\":\"single\",\"target_id\":\"alice\",\"count\":1}");
        assertEquals(0, login("alice", "secret"));
        ImServer.pushBatch(Collections.singletonList(mine), Collections.emptyList());
        MessageReceiptStatusChangeEvent event = awaitEvent(MessageReceiptStatusChangeEvent.class);
        assertEquals(0, ((MessageImpl) event.getMessages().get(0)).getUnreceiptCnt());
        assertEquals(1, chat.getAllMessage().size());
        assertEquals(0, ((MessageImpl) chat.getAllMessage().get(0)).getUnreceiptCnt());
    }

    @Test
    public void readReportFlagsTheMessagesTheServerMarkedRead() throws Exception {
        long id = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"hi\"}");
        awaitEvent(MessageEvent.class);
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        chat.markMessagesRead(Collections.singletonList(id + 1));
        assertEquals(0, ((MessageImpl) chat.getLatestMessage()).getHaveRead());
        ConversationHelper.reportReadMessages(chat, 1, AppContext.getSession());
        await(() -> ((MessageImpl) chat.getLatestMessage()).getHaveRead() == 1);
    }

    @Test
    public void messagePushedAgainIsStoredAndToldOnce() throws Exception {
        long id = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"hi\"}");
        awaitEvent(MessageEvent.class);
        ImServer.pushContent(id);
        ImServer.pushBatch(Collections.singletonList(id), Collections.singletonList(id));
        drain();
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        assertEquals(1, chat.getAllMessage().size());
        assertEquals(1, chat.getUnReadMsgCnt());
        assertEquals(1, events.stream().filter(e -> e instanceof MessageEvent).count());
        assertFalse(events.stream().anyMatch(e -> e instanceof OfflineMessageEvent));
    }

    @Test
    public void receivedIdsAreRecordedSharedAndKeptAcrossSessions() throws Exception {
        long team = ImServer.createGroup(bob, "Team", alice);
        long single = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"hi\"}");
        awaitEvent(MessageEvent.class);
        long synced = ImServer.storeMessage(bob, ConversationType.group, String.valueOf(team), "text", "{\"text\":\"hi\"}");
        ImServer.pushBatch(Collections.singletonList(synced), Collections.singletonList(synced));
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        await(() -> chat.filterNewMessageIds(new ArrayList<>(Arrays.asList(synced))).isEmpty());
        assertNotNull(chat.addReceivedMessageId(5L, 1L));
        assertNull(chat.addReceivedMessageId(5L, 1L));
        drain();
        JMessageClient.logout();
        login("alice", "secret");
        ConversationImpl group = (ConversationImpl) JMessageClient.createGroupConversation(team);
        assertEquals(Collections.singletonList(7L), group.filterNewMessageIds(new ArrayList<>(Arrays.asList(single, synced, 5L, 7L))));
    }
}
