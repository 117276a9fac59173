/*
 * Tests push event notifications through EventPush into ImServer, then check what the client
 * produced. They look at three things: the delivered SDK events in the inherited events list, the
 * ids EventSyncRecorder marks as synced, and AppContext settings. Each test sets up groups of bob,
 * alice and carol on ImServer, pushes events, and waits on awaitEvent or await for asynchronous
 * delivery. It calls drain before asserting counts or sync state. Some tests push an event id a
 * second time to show that repeats are not announced again.
 */
package cn.jpush.im.android.helpers;

import static cn.jpush.im.android.helpers.EventPush.event;
import static cn.jpush.im.android.helpers.EventPush.push;
import static cn.jpush.im.android.helpers.EventPush.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.helpers.dispatch.HandlerFactory;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.api.BasicCallback;

import imserver.ImServer;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

/** Group approval events (GroupApprovalSync) and contact list events (ContactListSync). */
public class ApprovalAndContactEventTest extends ImTestCase {
    /**
     * Counts delivered events assignable to the given type; isInstance also matches subclasses.
     */
    private long count(Class<?> type) {
        return events.stream().filter(type::isInstance).count();
    }

    @Test
    public void approvalEventsAreToldOnceEach() throws Exception {
        // Bob is the group's owner and alice its member. Carol is the user the approval events
        // name as target.
        long gid = ImServer.createGroup(bob, "Team", alice);
        // Four type 6 events with ids and sort ids 1 to 4. Each carries the group as its source
        // via setFromGid. Event 4 names no target uid.
        push(6, event(1, 56, carol, gid, carol).setFromGid(gid), event(2, 57, bob, gid, carol).setFromGid(gid),
                event(3, 58, bob, gid, carol).setFromGid(gid), event(4, 56, carol, gid).setFromGid(gid));
        GroupApprovalEvent request = awaitEvent(GroupApprovalEvent.class);
        // The from name is the capitalised nickname "Carol", not the username. The app key is the
        // one JCoreInterface reports.
        assertEquals("Carol", request.getFromName());
        assertEquals(JCoreInterface.getAppKey(), request.getFromAppKey());
        assertEquals(Collections.singletonList(carol), request.getToUidList());
        assertEquals(gid, request.getGid());
        assertEquals("Bob", awaitEvent(GroupApprovalRefuseEvent.class).getFromName());
        GroupApprovedNotificationEvent approved = awaitEvent(GroupApprovedNotificationEvent.class);
        assertFalse(approved.isMembersAdded());
        assertEquals(gid, approved.getGid());
        assertEquals(bob, approved.getOperatorUid());
        assertEquals(Collections.singletonList(carol), approved.getApprovedUidList());
        // Waiting here lets every handler finish before sync state is checked.
        drain();
        // Sync is recorded under key 0, not under gid, so type 6 events are not filed under the
        // group's key.
        assertTrue(EventSyncRecorder.getInstance().isEventSynced(0, 4));
        // Events 2 and 3 are repeated, this time without a from gid. The total of 3 below shows
        // that they produce no second announcement.
        push(6, event(2, 57, bob, gid, carol), event(3, 58, bob, gid, carol));
        drain();
        assertEquals(3, count(GroupApprovalEvent.class) + count(GroupApprovalRefuseEvent.class)
                + count(GroupApprovedNotificationEvent.class));
    }

    @Test
    public void memberAddedByAnApprovalTellsTheApproval() throws Exception {
        long gid = ImServer.createGroup(bob, "Team", alice, carol);
        // The description is UTF-8 JSON whose origin_event_id 77 comes back as
        // getApprovalEventId(). Here isMembersAdded() is true, while the type 6 path above gives
        // false.
        push(3, event(1, 10, bob, gid, carol).setDescription(utf8("{\"origin_event_id\":77}")));
        GroupApprovedNotificationEvent approved = awaitEvent(GroupApprovedNotificationEvent.class);
        assertTrue(approved.isMembersAdded());
        assertEquals(77, approved.getApprovalEventId());
        assertEquals(gid, approved.getGid());
        assertEquals(bob, approved.getOperatorUid());
        assertEquals(Collections.singletonList(carol), approved.getApprovedUidList());
    }

    @Test
    public void blacklistChangeIsRoutedByItsTypeAndResolvesTheUser() throws Exception {
        // A type 0 push with extra 1 that names carol. Waiting for her username to resolve shows
        // the handler fetched the named user.
        push(0, event(1, 101, 0, 0, carol).setExtra(1));
        await(() -> UserIdHelper.getUsername(carol));
        drain();
        assertTrue(EventSyncRecorder.getInstance().isEventSynced(0, 1));
    }

    @Test
    public void noDisturbSyncOfAUserAndAGroupIsToldOnce() throws Exception {
        long gid = ImServer.createGroup(bob, "Team", alice);
        AtomicInteger told = new AtomicInteger();
        // Calls the handler directly with two events in one batch, one naming carol (extra 1) and
        // one naming the group (extra 33). The callback fires per batch, not per event.
        HandlerFactory.create(7, 102).handleEvents("", Arrays.asList(event(1, 102, 0, 0, carol).setExtra(1).build(),
                event(2, 102, 0, 0, gid).setExtra(33).build()), false, new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                told.incrementAndGet();
            }
        });
        // await returns after the first callback. drain then gives any second call time to land,
        // so the check for exactly 1 is meaningful.
        await(() -> told.get() > 0);
        drain();
        assertEquals(1, told.get());
    }

    @Test
    public void globalNoDisturbFollowsTheLastEventBySortIdButNotOwnOrOfflineOnes() throws Exception {
        // Event 3 comes from alice, the own user, and is ignored despite the highest sort id 3. Of
        // the other two, event 1 has sort id 2 and event 2 has sort id 1. So event 1's extra 35
        // wins over event 2's 36 even though event 2 arrives later, and the result is 1.
        push(7, event(1, 102, 0, 0).setExtra(35).setSortId(2), event(2, 102, 0, 0).setExtra(36).setSortId(1),
                event(3, 102, alice, 0).setExtra(36).setSortId(3));
        drain();
        assertEquals(1, AppContext.getNoDisturbGlobal());
        // Pushed with true and type string "102", unlike push's false and empty string. The value
        // stays 1, but event 4 is still marked synced.
        ImServer.pushEvents(7, true, "102", Collections.singletonList(event(4, 102, 0, 0).setExtra(36).build()));
        drain();
        assertEquals(1, AppContext.getNoDisturbGlobal());
        assertTrue(EventSyncRecorder.getInstance().isEventSynced(0, 4));
    }
}
