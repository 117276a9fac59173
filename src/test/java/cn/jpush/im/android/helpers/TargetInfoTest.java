/*
 * Tests of what getTargetInfo returns for single and group conversations and how it changes. A
 * placeholder is returned at once and filled in place after a server fetch, which then sends
 * ConversationRefreshEvent. When the target is unknown, the cached value is dropped with no
 * refresh. Once logged out, the placeholder is kept because no fetch happens. Conversation titles
 * and extra updates, including updates after deletion, are checked too.
 */
package cn.jpush.im.android.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.ConversationImpl;

import imserver.ImServer;

import org.junit.Test;

/** A conversation's target: a placeholder filled from the server (or dropped), its title, its extra. */
public class TargetInfoTest extends ImTestCase {
    /**
     * Finds the first refresh event for this exact conversation object (identity, not equals),
     * waiting through await until one is present.
     */
    private ConversationRefreshEvent refreshOf(Conversation conversation) throws Exception {
        return await(() -> events.stream().filter(e -> e instanceof ConversationRefreshEvent)
                .map(e -> (ConversationRefreshEvent) e).filter(e -> e.getConversation() == conversation)
                .findFirst().orElse(null));
    }

    @Test
    public void userTargetIsFilledFromTheServer() throws Exception {
        Conversation conversation = JMessageClient.createSingleConversation("bob", "");
        // The placeholder already holds the username; nickname and uid arrive later on the same
        // object, as assertSame confirms.
        UserInfo target = (UserInfo) conversation.getTargetInfo();
        assertEquals("bob", target.getUserName());
        assertEquals(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, refreshOf(conversation).getReason());
        assertSame(target, conversation.getTargetInfo());
        assertEquals("Bob", target.getNickname());
        assertEquals(bob, target.getUserID());
        // The title is the username "bob", not the nickname "Bob".
        assertEquals("bob", conversation.getTitle());
    }

    @Test
    public void groupTargetIsFilledFromTheServer() throws Exception {
        long gid = ImServer.createGroup(bob, "Team", alice);
        Conversation conversation = JMessageClient.createGroupConversation(gid);
        GroupInfo target = (GroupInfo) conversation.getTargetInfo();
        assertEquals(gid, target.getGroupID());
        refreshOf(conversation);
        assertSame(target, conversation.getTargetInfo());
        assertEquals("Team", target.getGroupName());
        assertEquals(bob, target.getOwnerId());
        // The title is the gid as a string, not the group name "Team".
        assertEquals(String.valueOf(gid), conversation.getTitle());
    }

    @Test
    public void placeholderOfATargetUnknownToTheServerIsDropped() throws Exception {
        ConversationImpl user = (ConversationImpl) JMessageClient.createSingleConversation("nobody", "");
        ConversationImpl group = (ConversationImpl) JMessageClient.createGroupConversation(99);
        // Each call starts a fetch for an unknown target. Once drained, both caches are null and
        // no refresh was sent.
        user.getTargetInfo();
        group.getTargetInfo();
        drain();
        assertNull(user.getCachedTargetInfo());
        assertNull(group.getCachedTargetInfo());
        assertFalse(events.stream().anyMatch(e -> e instanceof ConversationRefreshEvent));
    }

    @Test
    public void placeholderIsKeptWithoutAFetchWhenLoggedOut() throws Exception {
        ConversationImpl conversation = (ConversationImpl) JMessageClient.createSingleConversation("nobody", "");
        drain();
        // The fetch started at creation has already dropped the cache.
        assertNull(conversation.getCachedTargetInfo());
        JMessageClient.logout();
        // After logout this creates a fresh placeholder, which stays cached because no fetch runs.
        Object placeholder = conversation.getTargetInfo();
        drain();
        assertSame(placeholder, conversation.getCachedTargetInfo());
        assertEquals("nobody", ((UserInfo) placeholder).getUserName());
    }

    @Test
    public void extraIsKeptUntilTheConversationIsGone() throws Exception {
        long gid = ImServer.createGroup(bob, "Team", alice);
        Conversation conversation = JMessageClient.createGroupConversation(gid);
        assertTrue(conversation.updateConversationExtra("{\"pinned\":true}"));
        // null is rejected with false and the stored extra is unchanged.
        assertFalse(conversation.updateConversationExtra(null));
        assertEquals("{\"pinned\":true}", conversation.getExtra());
        JMessageClient.deleteGroupConversation(gid);
        // After the conversation is deleted updates return false, while the object still reports
        // the old extra.
        assertFalse(conversation.updateConversationExtra("{}"));
        assertEquals("{\"pinned\":true}", conversation.getExtra());
    }
}
