/*
 * Drives the library end to end in one JUnit method under Robolectric and prints each result
 * instead of asserting. It adds two users and a group to ImServer, initialises the client, logs in
 * twice, creates a text message and reads it back, then has ImServer push one single and one group
 * message and prints the unread counts. The login callbacks and the EventBus subscriber both feed
 * the one `results` queue: callbacks add Integer response codes and the subscriber adds
 * MessageEvent objects. Each poll takes whatever arrived next, so every step must finish before
 * the next one starts.
 */
package example;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

import imserver.ImServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the app, under Robolectric: seeds the server stand-in, starts the library, logs in, creates and reads
 * back a message, has the server push messages from another user, and prints what comes back. Not a test: it
 * asserts nothing. Run it with: mvn -B -q test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Unbounded and thread-safe, so callbacks and bus events on other threads can add to it while
     * the test thread waits in poll.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();

    /**
     * Runs once this instance is registered on the default bus, and only queues the event so the
     * test thread can read it in order.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        results.add(event);
    }

    @Test
    public void run() throws Exception {
        long alice = ImServer.addUser("alice", "secret", "Alice");
        long bob = ImServer.addUser("bob", "secret", "Bob");
        long team = ImServer.createGroup(alice, "Team", bob);
        print("server: users alice=" + alice + " and bob=" + bob + ", group 'Team' " + team);

        JMessageClient.init(RuntimeEnvironment.getApplication());
        // Registration must happen before the pushes from ImServer below, or their MessageEvents
        // would never reach the queue.
        EventBus.getDefault().register(this);
        JMessageClient.login("alice", "wrong", callback());
        // poll waits at most ten seconds and gives null on timeout, so a missing callback prints
        // "code null" instead of blocking forever.
        print("login with a wrong password: code " + results.poll(10, TimeUnit.SECONDS));
        JMessageClient.login("alice", "secret", callback());
        // getMyInfo is read only after the login code has been taken from the queue, so the
        // session that the login reply set is already in place.
        print("login: code " + results.poll(10, TimeUnit.SECONDS) + ", my info " + JMessageClient.getMyInfo());

        // A null app key means the app's own key, because createSingleConversation falls back to
        // it when the key is empty.
        Conversation chat = JMessageClient.createSingleConversation("bob", null);
        Message sent = chat.createSendTextMessage("Hi Bob");
        print("created message " + sent.getId() + " to " + sent.getTargetID() + ": "
                + ((TextContent) sent.getContent()).getText() + " (" + sent.getStatus() + ")");
        // Looks up the message by the local id that createSendTextMessage gave it.
        Message stored = chat.getMessage(sent.getId());
        print("read back: " + ((TextContent) stored.getContent()).getText() + ", latest message is "
                + chat.getLatestMessage().getId());

        // The cast expects the next queued item to be the MessageEvent caused by this push, with a
        // text body given as JSON.
        ImServer.sendMessage(bob, ConversationType.single, "alice", "text", "{\"text\":\"Hello Alice\"}");
        printEvent((MessageEvent) results.poll(10, TimeUnit.SECONDS));
        print("unread: " + chat.getUnReadMsgCnt() + " in the chat with bob, " + JMessageClient.getAllUnReadMsgCount()
                + " in all");

        // A group message targets the group id written as a string.
        ImServer.sendMessage(bob, ConversationType.group, String.valueOf(team), "text", "{\"text\":\"Hello team\"}");
        printEvent((MessageEvent) results.poll(10, TimeUnit.SECONDS));
        // Fetched after the push, so its unread count includes the message that was just received.
        Conversation group = JMessageClient.createGroupConversation(team);
        print("unread: " + group.getUnReadMsgCnt() + " in 'Team', " + JMessageClient.getAllUnReadMsgCount() + " in all;"
                + " messages in the chat with bob: " + chat.getAllMessage().size());

        // Unregistering before logout stops any later event from reaching the queue.
        EventBus.getDefault().unregister(this);
        JMessageClient.logout();
        print("logged out: my info " + JMessageClient.getMyInfo());
    }

    /**
     * Each login gets a new callback that queues only the response code. The false argument is the
     * flag that the subclasses call isRunInUIThread.
     */
    private BasicCallback callback() {
        return new BasicCallback(false) {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
                results.add(responseCode);
            }
        };
    }

    /**
     * Casts the content to TextContent, so only events carrying a text message can be printed.
     */
    private static void printEvent(MessageEvent event) {
        Message message = event.getMessage();
        print("MessageEvent: code " + event.getResponseCode() + ", from " + message.getFromID() + " in "
                + message.getTargetType() + " " + message.getTargetID() + ": "
                + ((TextContent) message.getContent()).getText() + " (server id " + message.getServerMessageId() + ")");
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
