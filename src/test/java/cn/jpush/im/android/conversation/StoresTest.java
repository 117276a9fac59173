/*
 * Exercises the conversation, group and user stores directly, below the client API. getOrCreate is
 * checked for its owner key, a numeric hash of target and app key that names the message table,
 * for the inputs that give null, and for how a title is chosen. ConversationManager is checked for
 * its find-versus-create group calls, extra and unread updates, and the member, silenced and
 * keeper id sets of a cached group. UserStore is checked serving and updating users in its
 * in-memory cache, which the tests fill by reflection.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import android.content.ContentValues;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.chatroom.ChatRoomConversation;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.helpers.cache.lru.LruMapCache;
import cn.jpush.im.android.message.UserIdHelper;

import imserver.ImServer;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The conversation, group and user stores up to their blank table names: ConversationStore.getOrCreate,
 * titles, GroupDao.buildGroupName, ConversationManager's cache and group-member calls, UserStore's cache.
 */
public class StoresTest extends ImTestCase {
    private static final ConversationType SINGLE = ConversationType.single, GROUP = ConversationType.group;
    /**
     * One shared instance for all the tests.
     */
    private final ConversationManager manager = ConversationManager.getInstance();

    // Puts a user into UserStore's cache, as a user read from the user table would be.
    @SuppressWarnings("unchecked")
    private static GroupMember cacheUser(long uid, String name, String nickname) throws Exception {
        GroupMember user = new GroupMember();
        user.setUserID(uid);
        user.setUserName(name);
        user.setAppKey(JCoreInterface.getAppKey());
        user.setNickname(nickname);
        // Reflection reaches the private userCache field; this relies on its name and its
        // LruMapCache type.
        Field cache = UserStore.class.getDeclaredField("userCache");
        cache.setAccessible(true);
        ((LruMapCache<Long, GroupMember>) cache.get(UserStore.getInstance())).put(uid, user);
        // Records the name-to-id mapping so lookups by username find the cached user.
        UserIdHelper.saveUserId(name, null, uid);
        return user;
    }

    @Test
    public void getOrCreateGivesAWorkingMessageTable() {
        String appKey = JCoreInterface.getAppKey();
        ConversationImpl c = ConversationStore.getOrCreate(SINGLE, "bob", null);
        assertEquals(appKey, c.getTargetAppKey());
        // The owner app key is hashKey of target and app key, digits only, and differs for another
        // target or for a group.
        assertEquals(ConversationStore.hashKey("bob", appKey), c.getOwnerAppKey());
        assertTrue(c.getOwnerAppKey().matches("\\d+"));
        assertNotEquals(c.getOwnerAppKey(), ConversationStore.hashKey("carol", appKey));
        assertNotEquals(c.getOwnerAppKey(), ConversationStore.getOrCreate(GROUP, "42", null).getOwnerAppKey());
        c.createSendTextMessage("x");
        assertEquals(1, c.getAllMessage().size());
        // Querying by that hash key directly finds the message made through the conversation, so
        // the key names its table.
        assertEquals(1, MessageDbManager.queryAllMessages(new ArrayList<>(), null, null,
                ConversationStore.hashKey("bob", appKey)).size());

        // A chatroom gives a ChatRoomConversation; a non-numeric group id, an empty target or a
        // null type give null.
        assertTrue(ConversationStore.getOrCreate(ConversationType.chatroom, "5", null) instanceof ChatRoomConversation);
        assertNull(ConversationStore.getOrCreate(GROUP, "abc", null));
        assertNull(ConversationStore.getOrCreate(SINGLE, "", null));
        assertNull(ConversationStore.getOrCreate(null, "bob", null));
        Conversation cached = JMessageClient.createSingleConversation("carol", null);
        // An empty app key finds the conversation cached under a null one.
        assertSame(cached, ConversationStore.getOrCreate(SINGLE, "carol", ""));
    }

    @Test
    public void titlesComeFromTheTitleTheUserOrTheTarget() throws Exception {
        GroupMember b = cacheUser(bob, "bob", "Bobby");
        // A title passed in wins over everything else.
        assertEquals("Given", ConversationStore.getOrCreate(SINGLE, "bob", null, "Given", 1, false).getTitle());
        assertEquals("Bobby", ConversationStore.getOrCreate(SINGLE, "bob", null).getTitle());
        b.setNotename("B.");
        // The note name wins over the nickname Bobby.
        assertEquals("B.", ConversationStore.getOrCreate(SINGLE, "bob", null).getTitle());
        b.setNotename(null);
        b.setNickname(null);
        // With neither note name nor nickname, the username is the title; carol, not cached, gets
        // hers too.
        assertEquals("bob", ConversationStore.getOrCreate(SINGLE, "bob", null).getTitle());
        assertEquals("carol", ConversationStore.getOrCreate(SINGLE, "carol", null).getTitle());
        assertEquals("G", ConversationStore.getOrCreate(GROUP, "77", null, "G", 1, false).getTitle());
        // A group or chatroom with no title passed in uses its id.
        assertEquals("77", ConversationStore.getOrCreate(GROUP, "77", null).getTitle());
        assertEquals("5", ConversationStore.getOrCreate(ConversationType.chatroom, "5", null).getTitle());

        // buildGroupName keeps a given name and falls back on the id for null or empty.
        assertEquals("Old", GroupDao.buildGroupName(77, "Old"));
        assertEquals("77", GroupDao.buildGroupName(77, null));
        assertEquals("77", GroupDao.buildGroupName(77, ""));
    }

    @Test
    public void groupLookUpFindsAndGetCreates() {
        long gid = ImServer.createGroup(alice, "Team", bob);
        // getOrCreateGroupConversation gives null for a group with no conversation yet, while
        // getGroupConversation creates one; both then return it.
        assertNull(manager.getOrCreateGroupConversation(gid));
        ConversationImpl group = manager.getGroupConversation(gid);
        assertSame(group, manager.getOrCreateGroupConversation(gid));
        assertSame(group, manager.getGroupConversation(gid));
        assertSame(group, JMessageClient.createGroupConversation(gid));
        Conversation single = JMessageClient.createSingleConversation("bob", null);
        // An empty and a null app key find the same single conversation.
        assertSame(single, JMessageClient.createSingleConversation("bob", ""));
        assertSame(single, manager.loadSingleConversation("bob", JCoreInterface.getAppKey()));
        // Another app key finds nothing and makes a new conversation.
        assertNull(manager.loadSingleConversation("bob", "otherKey"));
        assertNotSame(single, JMessageClient.createSingleConversation("bob", "otherKey"));

        // Updating the group's extra works with an empty app key.
        assertTrue(manager.updateExtra(GROUP, String.valueOf(gid), "", "x"));
        assertEquals("x", group.getExtra());
        // carol has no conversation, so updates return false and the lookup gives null.
        assertFalse(manager.updateExtra(SINGLE, "carol", null, "x"));
        assertFalse(manager.updateUnreadCount(SINGLE, "carol", null, 3, false));
        assertNull(manager.getConversation(SINGLE, "carol", null));
        JMessageClient.deleteGroupConversation(gid);
        // After deleting, the lookup gives null again.
        assertNull(manager.getOrCreateGroupConversation(gid));
    }

    @Test
    public void groupMemberCallsChangeTheCachedGroup() throws Exception {
        long gid = ImServer.createGroup(alice, "Team", bob);
        GroupBean group = (GroupBean) manager.getGroupConversation(gid).getTargetInfo();
        // Lets the background work queued by creating the conversation finish before the id sets
        // change below.
        drain();
        // Each set type goes through the same set, add and remove sequence.
        ids(gid, group::getMemberIds, manager::setGroupMembers, manager::addGroupMembersByIds, manager::removeGroupMembersByIds);
        ids(gid, group::getSilencedIds, manager::setSilencedMembers, manager::addSilencedMembers, manager::removeSilencedMembers);
        ids(gid, group::getKeeperIds, manager::setKeepers, manager::addKeepers, manager::removeKeepers);
        // The member set ends as {4} from the last set call in ids.
        assertEquals(Set.of(4L), group.getMemberIds());
        // A group id with no cached conversation; the call must not throw.
        manager.setGroupMembers(gid + 1, List.of(9L));
        group.setNoDisturb(1);
        group.setGroupBlocked(1);
        // After these resets the no-disturb and blocked flags set just above are back to 0.
        manager.resetGroupUnread();
        manager.resetGroupAtCount();
        assertEquals(0, group.getNoDisturb());
        assertEquals(0, group.isGroupBlocked());
    }

    /**
     * Runs set, add, remove and set against one id set: {1,2}, then {1,2,3}, then {2,3}, then {4},
     * so set replaces and add and remove change in place.
     */
    private static void ids(long gid, Supplier<Set<Long>> get, BiConsumer<Long, Collection<Long>> set,
                            BiConsumer<Long, Collection<Long>> add, BiConsumer<Long, Collection<Long>> remove) {
        set.accept(gid, List.of(1L, 2L));
        Set<Long> before = get.get();
        add.accept(gid, List.of(3L));
        // The snapshot taken before add still reads {1,2}, so the getter's set is not the one add
        // changes.
        assertEquals(Set.of(1L, 2L), before);
        assertEquals(Set.of(1L, 2L, 3L), get.get());
        remove.accept(gid, List.of(1L));
        assertEquals(Set.of(2L, 3L), get.get());
        set.accept(gid, List.of(4L));
        assertEquals(Set.of(4L), get.get());
    }

    @Test
    public void userStoreServesAndUpdatesItsCache() throws Exception {
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        GroupMember target = (GroupMember) chat.getTargetInfo();
        // Lets the conversation's background work finish before the cache is filled.
        drain();
        GroupMember b = cacheUser(bob, "bob", "Bobby");
        UserStore store = UserStore.getInstance();
        // The cached object itself is served, by id and by name with an empty app key.
        assertSame(b, store.getUser(bob));
        assertSame(b, store.getUserByName("bob", ""));
        // carol is not cached, so only bob comes back; null ids give null.
        assertEquals(List.of(b), store.getUsers(List.of(carol, bob)));
        assertNull(store.getUsers(null));
        manager.updateUserValues("bob", null, new ContentValues());
        // After the call the conversation's target carries the cached nickname Bobby.
        assertEquals("Bobby", target.getNickname());

        store.updateNickname(bob, "Bo");
        store.updateNoteName(bob, "B.");
        store.updateBlacklist(bob, true);
        store.updateNoDisturb(bob, true);
        store.updateFriendFlag(bob, true);
        // The update calls change the cached object in place.
        assertEquals("Bo", b.getNickname());
        assertEquals("B.", b.getNotename());
        b.setRegion("Bay");
        store.updateUserInfo(bob, Map.of("nickname", "Bob"));
        assertEquals("Bob", b.getNickname());
        // updateUserInfo changes only the keys given: region Bay is kept.
        assertEquals("Bay", b.getRegion());
        assertEquals(1, b.getBlacklist());
        assertEquals(1, b.getNoDisturb());
        assertTrue(b.isFriend());
        store.clearNotes(List.of(bob));
        store.resetBlacklist();
        store.resetNoDisturb();
        assertFalse(b.isFriend());
        // clearNotes sets the note name to empty, and the friend, blacklist and no-disturb flags
        // end cleared.
        assertEquals("", b.getNotename());
        assertEquals(0, b.getBlacklist());
        assertEquals(0, b.getNoDisturb());
        store.clearCache();
        // Once the cache is cleared, getUser gives null for bob.
        assertNull(store.getUser(bob));
    }
}
