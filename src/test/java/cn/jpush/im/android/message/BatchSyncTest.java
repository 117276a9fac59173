/*
 * Tests one batch of a single conversation's messages pushed by ImServer: some are offline, the
 * rest roaming. Messages stored on the server before the push, one live message, and a read
 * pointer set between them form the fixture. The test checks the offline announcement, the
 * roaming-complete refresh, local order by create time, local ids, the latest message, unread
 * counts and the own message's direction and receipt count.
 */
package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;

import imserver.ImServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A batch of offline and roaming messages of one conversation, synced at once. */
public class BatchSyncTest extends ImTestCase {
    /**
     * Stores, without delivering, a text message from bob to alice and returns its server id. The
     * JSON is built by concatenation, so text containing quotes would break it.
     */
    private long fromBob(String text) {
        return ImServer.storeMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"" + text + "\"}");
    }

    @Test
    public void batchIsStoredInOrderCountedAgainstTheReadPointerAndAnnounced() throws Exception {
        long early = fromBob("early");
        // Live is delivered at once, and its create time becomes the read pointer, placing early
        // before the pointer and the later four after it.
        long live = ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"live\"}");
        Message liveMessage = awaitEvent(MessageEvent.class).getMessage();
        ConversationImpl chat = (ConversationImpl) JMessageClient.createSingleConversation("bob", null);
        chat.setReadPointer(liveMessage.getCreateTime());
        long roaming = fromBob("roaming");
        long mine = ImServer.storeMessage(alice, ConversationType.single, "bob", "text", "{\"text\":\"mine\"}");
        long custom = ImServer.storeMessage(bob, ConversationType.single, "alice", "custom", "{\"values\":{}}");
        long offline = fromBob("offline");
        events.clear();

        // The first list is every message in mixed order and the second is the offline subset. The
        // announcement lists early, custom, offline by creation, not in push order.
        ImServer.pushBatch(Arrays.asList(offline, early, custom, mine, roaming), Arrays.asList(early, custom, offline));
        OfflineMessageEvent offlineEvent = awaitEvent(OfflineMessageEvent.class);
        assertEquals(Arrays.asList(early, custom, offline), ids(offlineEvent.getOfflineMessageList()));
        await(() -> events.stream().anyMatch(e -> e instanceof ConversationRefreshEvent
                && ((ConversationRefreshEvent) e).getReason() == ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE));
        List<Message> stored = chat.getAllMessage();
        // Stored order follows create time, and live falls between early and roaming.
        assertEquals(Arrays.asList(early, live, roaming, mine, custom, offline), ids(stored));
        for (int i = 1; i < stored.size(); i++) {
            assertTrue(stored.get(i).getCreateTime() > stored.get(i - 1).getCreateTime());
        }
        // Local ids increase with create time as well: offline's id exceeds mine's, which exceeds
        // early's.
        assertTrue(stored.get(5).getId() > stored.get(3).getId() && stored.get(3).getId() > stored.get(0).getId());
        assertEquals(offline, (long) chat.getLatestMessage().getServerMessageId());
        // Early is before the pointer and mine is alice's own, leaving roaming, custom and offline
        // as candidates. The expected count is 2, and the global unread total matches it.
        assertEquals(2, chat.getUnReadMsgCnt());
        assertEquals(2, JMessageClient.getAllUnReadMsgCount());
        Message own = stored.get(3);
        assertEquals(MessageDirect.send, own.getDirect());
        // Alice's own message is stored as sent, with a receipt count of 1.
        assertEquals(1, ((MessageImpl) own).getUnreceiptCnt());
    }

    private static List<Long> ids(List<Message> messages) {
        return messages.stream().map(Message::getServerMessageId).collect(Collectors.toList());
    }
}
