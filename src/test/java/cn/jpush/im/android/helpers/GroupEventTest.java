/*
 * Tests of group events pushed as conversation type 3. The checks cover which events turn into
 * offline notification messages, whether a group conversation gets created, which event ids are
 * recorded as synced under the group id, and which users or groups are fetched along the way. Each
 * test first stores its group id in gid, which the helpers then read. Cases that produce no
 * notification, and an event naming an unknown uid, mark the boundaries.
 */
package cn.jpush.im.android.helpers;

import static cn.jpush.im.android.helpers.EventPush.event;
import static cn.jpush.im.android.helpers.EventPush.push;
import static cn.jpush.im.android.helpers.EventPush.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.message.UserIdHelper;

import com.google.protobuf.ByteString;

import imserver.ImServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Group events (conversation type 3, GroupEventBatchHandler): members, silence, keepers, owner, info, dissolution. The
 * notification messages stop at the blank sender name, so the tests check what happens before them.
 */
public class GroupEventTest extends ImTestCase {
    /**
     * Set by each test before pushing; assertSynced and hasConversation read it, and sync records
     * are keyed by this group id.
     */
    private long gid;

    private void assertSynced(long... eventIds) {
        for (long id : eventIds) {
            // The message names the failing event id, so a failure shows which of several ids was
            // not synced.
            assertTrue("event " + id, EventSyncRecorder.getInstance().isEventSynced(gid, id));
        }
    }

    private long offlineEvents() {
        return events.stream().filter(e -> e instanceof OfflineMessageEvent).count();
    }

    /**
     * Depends on getOrCreateGroupConversation giving null when no conversation exists for gid; the
     * tests assert both outcomes.
     */
    private boolean hasConversation() {
        return ConversationManager.getInstance().getOrCreateGroupConversation(gid) != null;
    }

    @Test
    public void eachGroupEventBecomesANotificationOfTheNewConversation() throws Exception {
        gid = ImServer.createGroup(bob, "Team", alice);
        ByteString owner = utf8("{\"owner\":" + bob + "}");
        ByteString info = utf8("{\"type\":0,\"result\":\"\"}");
        // Nine events, ids 1 to 9; types 65 and 80 appear twice with extras 1 and 2. All nine
        // become messages in one OfflineMessageEvent, one message per event.
        push(3, event(1, 10, bob, gid, carol), event(2, 65, bob, gid, carol).setExtra(1),
                event(3, 65, bob, gid, carol).setExtra(2), event(4, 80, bob, gid, carol).setExtra(1),
                event(5, 80, bob, gid, carol).setExtra(2), event(6, 82, bob, gid, carol),
                event(7, 9, carol, gid, carol).setDescription(owner), event(8, 11, bob, gid, carol),
                event(9, 12, bob, gid).setDescription(info));
        OfflineMessageEvent offline = awaitEvent(OfflineMessageEvent.class);
        assertEquals(String.valueOf(gid), offline.getConversation().getTargetId());
        assertEquals(9, offline.getOfflineMessageList().size());
        assertTrue(hasConversation());
        assertSynced(1, 2, 3, 4, 5, 6, 7, 8, 9);
        // Carol's username resolves, so the users named in the events were fetched.
        assertEquals("carol", UserIdHelper.getUsername(carol));
    }

    @Test
    public void aliceAddedRefreshesTheGroupWithItsMembers() throws Exception {
        gid = ImServer.createGroup(bob, "Team", carol, alice);
        // Creating the conversation before the push yields the GroupBean that the handler later
        // updates in place; the await polls this same object.
        GroupBean group = (GroupBean) JMessageClient.createGroupConversation(gid).getTargetInfo();
        drain();
        push(3, event(1, 10, bob, gid, alice));
        // The member set becomes bob, carol and alice as ImServer holds it, so the group was
        // refreshed after the push.
        await(() -> new HashSet<>(Arrays.asList(bob, carol, alice)).equals(group.getMemberIds()));
        assertEquals("carol", UserIdHelper.getUsername(carol));
        awaitEvent(OfflineMessageEvent.class);
        assertSynced(1);
    }

    @Test
    public void exitAndDissolutionNamingNoNewOwnerAreHandled() throws Exception {
        gid = ImServer.createGroup(bob, "Team", alice, carol);
        // Two separate pushes. Event 2 has from uid 0 and no target uid, and each push brings its
        // own OfflineMessageEvent, hence waiting for a count of 2.
        push(3, event(1, 9, carol, gid, carol));
        push(3, event(2, 9, 0, gid));
        await(() -> offlineEvents() == 2);
        assertSynced(1, 2);
    }

    @Test
    public void aliceLeavingOpensNoConversation() throws Exception {
        gid = ImServer.createGroup(bob, "Team", alice);
        // Alice is the logged-in user. Her leaving is synced but creates no conversation and no
        // notification.
        push(3, event(1, 9, alice, gid, alice).setDescription(utf8("{\"owner\":" + bob + "}")));
        drain();
        assertSynced(1);
        assertFalse(hasConversation());
        assertEquals(0, offlineEvents());
    }

    @Test
    public void eventsThatMakeNoNotificationLeaveNoConversation() throws Exception {
        gid = ImServer.createGroup(bob, "Team", alice);
        // Extra 3 here, and an info change of type 2 with result "600" below, both produce no
        // notification, yet both ids are synced.
        push(3, event(1, 80, bob, gid, carol).setExtra(3));
        push(3, event(2, 12, bob, gid).setDescription(utf8("{\"type\":2,\"result\":\"600\"}")));
        drain();
        assertSynced(1, 2);
        assertFalse(hasConversation());
        assertEquals(0, offlineEvents());
    }

    @Test
    public void eventNamingAUserUnknownToTheServerIsLeftUnsynced() throws Exception {
        gid = ImServer.createGroup(bob, "Team", alice);
        // 999 is not a user ImServer knows. The event stays unsynced and no conversation appears.
        push(3, event(1, 10, bob, gid, 999));
        drain();
        assertFalse(EventSyncRecorder.getInstance().isEventSynced(gid, 1));
        assertFalse(hasConversation());
    }
}
