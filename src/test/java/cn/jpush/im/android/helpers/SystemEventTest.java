/*
 * Tests of contact and system events. Contact pushes produce ContactNotifyEvent, and system pushes
 * either end the session or make the client fetch lists and settings from ImServer. Session-ending
 * cases go through sessionEnd, which expects alice to be logged in. So a test calls login again
 * before it can end a second session. Repeated event ids are checked not to be announced twice.
 */
package cn.jpush.im.android.helpers;

import static cn.jpush.im.android.helpers.EventPush.event;
import static cn.jpush.im.android.helpers.EventPush.push;
import static cn.jpush.im.android.helpers.EventPush.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent.Reason;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.message.UserIdHelper;

import imserver.ImServer;

import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

/** Contact (conversation type 8) and system (type 9) events, handled by GroupEventHandler. */
public class SystemEventTest extends ImTestCase {
    /**
     * Delivered events of the type, cast, in the order they were delivered.
     */
    private <E> List<E> all(Class<E> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Clears earlier events so awaitEvent matches this session end, then pushes one type 9 event
     * with from uid 0. The returned event still reports alice as the user, and the method waits
     * until the stored uid drops to 0.
     */
    private LoginStateChangeEvent sessionEnd(int eventId, int type, long from, int extra) throws Exception {
        events.clear();
        push(9, event(eventId, type, from, 0).setExtra(extra));
        LoginStateChangeEvent event = awaitEvent(LoginStateChangeEvent.class);
        assertEquals("alice", event.getMyInfo().getUserName());
        await(() -> AppContext.getMyUid() == 0);
        return event;
    }

    @Test
    public void friendRequestIsToldOnceWithTheSendersUsername() throws Exception {
        push(8, event(1, 5, bob, 0).setExtra(1).setDescription(utf8("hi")));
        ContactNotifyEvent request = awaitEvent(ContactNotifyEvent.class);
        assertEquals("bob", request.getFromUsername());
        assertEquals(JCoreInterface.getAppKey(), request.getfromUserAppKey());
        assertEquals(5, request.getEventType());
        assertEquals("hi", request.getDesc());
        drain();
        // Same event id 1 again, without a description; the count of 1 below shows it is not told
        // twice.
        push(8, event(1, 5, bob, 0).setExtra(1));
        drain();
        assertEquals(1, all(ContactNotifyEvent.class).size());
    }

    @Test
    public void friendListChangeFetchesTheListBeforeTelling() throws Exception {
        // Carol becomes alice's friend on the server first.
        ImServer.addFriend(alice, carol, "C", "");
        push(8, event(1, 7, bob, 0));
        ContactNotifyEvent changed = awaitEvent(ContactNotifyEvent.class);
        assertEquals(7, changed.getEventType());
        // This event has no from username. Carol's username already resolves when it is told, so
        // the friend list was fetched before the event was delivered.
        assertNull(changed.getFromUsername());
        assertEquals("carol", UserIdHelper.getUsername(carol));
    }

    @Test
    public void disabledOrDeletedAccountEndsTheSession() throws Exception {
        // Type 1 with extra 1 gives user_disabled and no UserDeletedEvent. Type 1 with extra 0
        // gives user_deleted plus exactly one UserDeletedEvent.
        assertEquals(Reason.user_disabled, sessionEnd(1, 1, 0, 1).getReason());
        assertTrue(all(UserDeletedEvent.class).isEmpty());
        // A login result of 0 restores the session that sessionEnd expects.
        assertEquals(0, login("alice", "secret"));
        assertEquals(Reason.user_deleted, sessionEnd(2, 1, 0, 0).getReason());
        assertEquals(1, all(UserDeletedEvent.class).size());
    }

    @Test
    public void logoutOrPasswordChangeLogsOut() throws Exception {
        // Type 1 from alice herself gives user_logout and a UserLogoutEvent, and the server
        // session uid is cleared as well.
        assertEquals(Reason.user_logout, sessionEnd(1, 1, alice, 0).getReason());
        assertEquals(1, all(UserLogoutEvent.class).size());
        assertEquals(0, ImServer.sessionUid());
        assertEquals(0, login("alice", "secret"));
        // Type 2 gives user_password_change, which also clears the server session.
        assertEquals(Reason.user_password_change, sessionEnd(2, 2, 0, 0).getReason());
        assertEquals(0, ImServer.sessionUid());
    }

    @Test
    public void listAndProfileChangesAreFetchedFromTheServer() throws Exception {
        // Server state is set first, so the four events can only be seen to work through what the
        // client fetches: global no disturb becomes 1 and blacklisted carol's username resolves.
        ImServer.setGlobalNoDisturb(alice, true);
        ImServer.addToBlacklist(alice, carol);
        push(9, event(1, 37, 0, 0), event(2, 38, 0, 0), event(3, 39, 0, 0), event(4, 40, 0, 0));
        await(() -> AppContext.getNoDisturbGlobal() == 1 && UserIdHelper.getUsername(carol) != null);
        drain();
        for (long id = 1; id <= 4; id++) {
            // All four are recorded under key 0.
            assertTrue(EventSyncRecorder.getInstance().isEventSynced(0, id));
        }
    }
}
