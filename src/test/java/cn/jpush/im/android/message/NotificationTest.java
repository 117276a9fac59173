package cn.jpush.im.android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.ImTestCase;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.helpers.IMReceiver;
import cn.jpush.im.android.protocol.model.MessageProto;

import com.google.protobuf.ByteString;

import imserver.ImServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

/** When a received message gets a notification, and the queue that holds messages until the notifier starts. */
public class NotificationTest extends ImTestCase {
    private MessageImpl receive(long from, ConversationType type, String target, String msgType, String body) throws Exception {
        long id = ImServer.sendMessage(from, type, target, msgType, body);
        return (MessageImpl) await(() -> events.stream().filter(e -> e instanceof MessageEvent).map(e -> ((MessageEvent) e).getMessage())
                .filter(m -> m != null && m.getServerMessageId() == id).findFirst().orElse(null));
    }

    private MessageImpl fromBob() throws Exception {
        return receive(bob, ConversationType.single, "alice", "text", "{\"text\":\"hi\"}");
    }

    /** Whether showing the message gets as far as building the notification's intent. */
    private static boolean shown(MessageImpl message) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, IMReceiver.class).addCategory(app.getPackageName());
        int code = (message.getTargetID() + message.getTargetAppKey()).hashCode();
        PendingIntent earlier = PendingIntent.getBroadcast(app, code, intent, PendingIntent.FLAG_NO_CREATE);
        if (earlier != null) {
            earlier.cancel();
        }
        try {
            MessageNotifier.getInstance().showNotificationFor(message);
        } catch (NullPointerException blankServiceName) {
            // an allowed notification ends at the NotificationManager, which the blank service name leaves out
        }
        return PendingIntent.getBroadcast(app, code, intent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    @Test
    public void focusAndNoDisturbSuppressIt() throws Exception {
        long team = ImServer.createGroup(carol, "Quiet", alice);
        ImServer.setGroupNoDisturb(alice, team);
        MessageImpl message = fromBob();
        assertTrue(shown(message));
        MessageImpl quiet = receive(carol, ConversationType.group, String.valueOf(team), "text", "{\"text\":\"hi\"}");
        await(() -> ((GroupInfo) quiet.getTargetInfo()).getNoDisturb() == 1);
        assertFalse(shown(quiet));
        String focused = IMContext.currentTarget;
        try {
            JMessageClient.enterSingleConversation("bob", null);
            assertFalse(shown(message));
            JMessageClient.enterSingleConversation("carol", null);
            assertTrue(shown(message));
        } finally {
            IMContext.currentTarget = focused;
        }
        ImServer.setGlobalNoDisturb(alice, true);
        Result result = new Result() { };
        JMessageClient.getNoDisturblist(result);
        assertEquals(0, result.await());
        assertFalse(shown(message));
    }

    @Test
    public void hiddenFlagAndSuppressionHideIt() throws Exception {
        MessageImpl message = fromBob();
        int flag = AppContext.getNotificationFlag();
        try {
            JMessageClient.setNotificationFlag(flag | 0x80000000);
            assertFalse(shown(message));
        } finally {
            JMessageClient.setNotificationFlag(flag);
        }
        boolean suppressed = IMContext.suppressNotification;
        try {
            IMContext.suppressNotification = true;
            assertFalse(shown(message));
        } finally {
            IMContext.suppressNotification = suppressed;
        }
        assertTrue(shown(message));
    }

    @Test
    public void messageOptionsAndCustomContentDecide() throws Exception {
        MessageImpl custom = receive(bob, ConversationType.single, "alice", "custom", "{\"values\":{}}");
        assertFalse(shown(custom));
        MessageSendingOptions options = new MessageSendingOptions();
        options.setShowNotification(true);
        options.setCustomNotificationEnabled(true);
        options.setNotificationTitle("title");
        options.setNotificationText("text");
        custom.setMessageSendingOptions(options);
        assertTrue(shown(custom));
        MessageImpl text = fromBob();
        MessageSendingOptions hidden = new MessageSendingOptions();
        hidden.setShowNotification(false);
        text.setMessageSendingOptions(hidden);
        assertFalse(shown(text));
    }

    @Test
    public void chatRoomMessagesGetNone() throws Exception {
        long room = ImServer.createChatRoom(carol, "Lobby", "talk", 100);
        ImServer.sendMessage(bob, ConversationType.chatroom, String.valueOf(room), "text", "{\"text\":\"hi\"}");
        assertFalse(shown((MessageImpl) awaitEvent(ChatRoomMessageEvent.class).getMessages().get(0)));
    }

    @Test
    public void messagesWaitInTheQueueUntilStart() throws Exception {
        Constructor<MessageNotifier> constructor = MessageNotifier.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        MessageNotifier notifier = constructor.newInstance();
        String body = "{\"version\":1,\"target_type\":\"single\",\"target_id\":\"alice\",\"from_id\":\"bob\","
                + "\"msg_type\":\"text\",\"msg_body\":{\"text\":\"queued\"}}";
        notifier.scheduleReceive(MessageProto.SendMessagePacket.newBuilder().setMsgId(1).setFromUid(bob)
                .setCtime(System.currentTimeMillis()).setOption(MessageProto.Option.newBuilder().setNoNotification(true))
                .setBody(MessageProto.Payload.newBuilder().setContent(ByteString.copyFromUtf8(body))).build(), 0);
        drain();
        assertFalse(events.stream().anyMatch(e -> e instanceof MessageEvent));
        assertEquals(1, JMessageClient.createSingleConversation("bob", null).getAllMessage().size());
        notifier.start();
        assertEquals("queued", ((TextContent) awaitEvent(MessageEvent.class).getMessage().getContent()).getText());
    }
}
