/*
 * Entry point of the library. init keeps the application context, opens the database, starts the
 * notifier and installs a push listener that sends each push to route, which chooses by command
 * code. A single pushed message, or one from a batch, is dropped when its conversation already
 * holds its message id, and batch and event pushes are handled off the push thread through
 * ServerTask.background. login fills AppContext and the user store from the server reply, and
 * logout clears them, so login must come after init. The other methods create conversations, read
 * counts and start server tasks.
 */
package cn.jpush.im.android.api;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.DatabaseHelper;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.helpers.ConversationHelper;
import cn.jpush.im.android.helpers.SessionCleaner;
import cn.jpush.im.android.helpers.dispatch.HandlerFactory;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.MessageConverter;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.protocol.model.ContentProto;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.ServerTask;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The library's entry: init, login and logout, and the calls apps make. */
public final class JMessageClient {
    /** The code login gets before init. */
    public static final int ERROR_NOT_INITIALISED = 871308;
    private static final String TAG = "JMessageClient";
    /** The logged-in user as the login reply carried them. */
    private static volatile GroupMember loginUser;

    private JMessageClient() {
    }

    /** Keeps the app context, opens the database, starts receiving, and registers for the server's pushes. */
    public static void init(Context context) {
        // Keeping the application context rather than the caller's means an Activity passed in is
        // not held. A non-null value is also the signal login checks to know that init has run.
        IMContext.context = context.getApplicationContext();
        DatabaseHelper.open(IMContext.context);
        MessageNotifier.getInstance().start();
        // Every push goes through route; a packet that fails to parse is logged and dropped, so
        // one bad push does not stop the listener.
        JCoreInterface.init(IMContext.context, new JCoreInterface.PushListener() {
            @Override
            public void onPush(int command, byte[] data) {
                try {
                    route(command, data);
                } catch (InvalidProtocolBufferException e) {
                    Logger.error(TAG, "unreadable push " + command, e);
                }
            }
        });
    }

    /** Hands a push to the code that handles it. */
    private static void route(int command, byte[] data) throws InvalidProtocolBufferException {
        switch (command) {
            case JCoreInterface.CMD_MESSAGE:
                MessageProto.SendMessagePacket packet = MessageProto.SendMessagePacket.parseFrom(data);
                // A message is forwarded only when isNew finds its id missing from its
                // conversation, or when no conversation could be worked out.
                if (isNew(conversationOf(packet.getFromUid(), packet.getCtime(), packet.getBody().getContent()),
                        packet.getMsgId())) {
                    MessageNotifier.getInstance().scheduleReceive(packet, 0);
                }
                break;
            case JCoreInterface.CMD_CONTENT_MESSAGE:
                ContentProto.ContentMessage content = ContentProto.ContentMessage.parseFrom(data);
                if (isNew(conversationOf(content.getFromUid(), content.getCtime(), content.getContent()),
                        content.getMsgId())) {
                    MessageNotifier.getInstance().dispatchSyncMessage(content);
                }
                break;
            case JCoreInterface.CMD_MESSAGE_BATCH:
                // final so the Runnable below can read it. The work then runs on a background
                // task, not on the push thread.
                final MessageProto.MessageBatch batch = MessageProto.MessageBatch.parseFrom(data);
                ServerTask.background("message batch", new Runnable() {
                    @Override
                    public void run() {
                        // Indexes the batch's unread info by message id, so each message can be
                        // matched to its receipt data in one lookup.
                        Map<Long, GroupProto.UnreadInfo> unread = new HashMap<Long, GroupProto.UnreadInfo>();
                        for (GroupProto.UnreadInfo info : batch.getUnreadInfosList()) {
                            unread.put(info.getMsgId(), info);
                        }
                        // Only the messages not received yet are synced; the stored ones' receipts are updated.
                        List<MessageProto.SendMessagePacket> fresh = new ArrayList<MessageProto.SendMessagePacket>();
                        List<GroupProto.UnreadInfo> receipts = new ArrayList<GroupProto.UnreadInfo>();
                        // Holds the conversation of the last message that is already stored and
                        // has unread info; all the receipts gathered go to that one conversation.
                        ConversationImpl stored = null;
                        for (MessageProto.SendMessagePacket message : batch.getMessagesList()) {
                            ConversationImpl conversation = conversationOf(message.getFromUid(), message.getCtime(),
                                    message.getBody().getContent());
                            if (isNew(conversation, message.getMsgId())) {
                                fresh.add(message);
                            } else if (unread.containsKey(message.getMsgId())) {
                                stored = conversation;
                                receipts.add(unread.get(message.getMsgId()));
                            }
                        }
                        if (stored != null) {
                            stored.updateReceiptStatuses(receipts);
                        }
                        // Only the unseen messages are passed on, but the full unread map and both
                        // id lists are passed unchanged.
                        MessageNotifier.getInstance().processMessageBatch(batch.getUid(), fresh,
                                unread, batch.getOfflineMsgIdsList(), batch.getRoamingMsgIdsList());
                    }
                });
                break;
            case JCoreInterface.CMD_EVENTS:
                final MessageProto.EventBatch events = MessageProto.EventBatch.parseFrom(data);
                // The handler is chosen from the first event's type, so an empty batch has nothing
                // to choose by and is dropped.
                if (events.getEventsCount() == 0) {
                    return;
                }
                ServerTask.background("events", new Runnable() {
                    @Override
                    public void run() {
                        // The handler is picked by the batch's conversation type and the first
                        // event's type, so the whole batch is handled as that one kind. The events
                        // are copied into a new ArrayList before being passed on.
                        HandlerFactory.create(events.getConversationType(), events.getEvents(0).getEventType())
                                .handleEvents(events.getSource(), new ArrayList<MessageProto.EventNotification>(
                                        events.getEventsList()), events.getOffline(), new BasicCallback(false) {
                                    @Override
                                    public void gotResult(int responseCode, String responseMessage) {
                                        // The outcome is only logged; no caller waits for it.
                                        Logger.debug(TAG, "events handled: " + responseCode + " " + responseMessage);
                                    }
                                });
                    }
                });
                break;
            default:
                // Unknown commands are ignored after a warning.
                Logger.warn(TAG, "unknown push " + command);
        }
    }

    /** The conversation of a pushed message, found as receiving it finds it; null when the message is unreadable. */
    private static ConversationImpl conversationOf(long fromUid, long ctime, ByteString body) {
        try {
            // Builds a temporary message from the body only to find its conversation, the same way
            // receiving does. Direction is send when the sender is the logged-in uid, else
            // receive; the other arguments are zeros, null and false.
            MessageImpl message = MessageConverter.createMessage(body.toStringUtf8(), fromUid == AppContext.getMyUid()
                    ? MessageDirect.send : MessageDirect.receive, ctime, 0L, 0, 0L, null, false);
            return message == null ? null : MessageConverter.findConversation(message);
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    /** Whether the message was not received yet: the received ids that its conversation shares lack it. */
    private static boolean isNew(ConversationImpl conversation, long msgId) {
        // Filters a one-element id list. For example, if id 42 is already stored the filter
        // returns an empty list, the method returns false and the push is dropped.
        return conversation == null
                || !conversation.filterNewMessageIds(new ArrayList<Long>(Collections.singleton(msgId))).isEmpty();
    }

    /** Logs in through the server; the callback gets 0, or the server's error code. */
    public static void login(String username, String password, BasicCallback callback) {
        // Before init, the callback gets ERROR_NOT_INITIALISED at once and no request is sent.
        if (IMContext.context == null) {
            PermissionChecker.invokeCallback(callback, ERROR_NOT_INITIALISED, "init has not run");
            return;
        }
        // The ServerTask sends the username and password. read turns the reply into a user and the
        // session, then store writes the results locally.
        new ServerTask<GroupMember>("login", ServerTask.json("username", username, "password", password), callback, false) {
            @Override
            protected boolean mayRun() {
                // Returns true every time, so this task is never held back by whatever mayRun
                // checks in other tasks.
                return true;
            }

            @Override
            protected GroupMember read(JsonObject reply) {
                GroupMember me = user(reply.get("user"));
                // The session takes the uid, session and app key from the reply, and the username
                // from the parsed user object.
                AppContext.setSession(reply.get("uid").getAsLong(), me.getUserName(),
                        reply.get("session").getAsString(), reply.get("appkey").getAsString());
                loginUser = me;
                return me;
            }

            @Override
            protected void store(GroupMember me) {
                // Runs after read, writes the user into UserStore, then recounts the total unread
                // count so that no-disturb conversations are left out.
                UserStore.getInstance().updateUsers(Collections.singletonList(me), false, true, true, true);
                IMContext.notifyNoDisturbChanged();
            }
        }.execute();
    }

    /** Ends the session at the server and here. */
    public static void logout() {
        // The server is told only when a uid is set; the local clean-up below runs either way.
        if (AppContext.getMyUid() != 0) {
            ServerTask.call("logout", new JsonObject());
        }
        loginUser = null;
        SessionCleaner.clearSession();
        ConversationHelper.resetAll();
    }

    /** The logged-in user, null when none. */
    public static UserInfo getMyInfo() {
        // Returns null when uid is 0. Otherwise it tries UserStore first, then the login reply's
        // user.
        long uid = AppContext.getMyUid();
        if (uid == 0) {
            return null;
        }
        GroupMember stored = UserStore.getInstance().getUser(uid);
        if (stored != null) {
            return stored;
        }
        GroupMember kept = loginUser;
        // Uses the kept user only if its id matches the current uid; for example, a user kept from
        // uid 5 is not returned once uid 7 is logged in.
        return kept != null && kept.getUserID() == uid ? kept : null;
    }

    public static void getUserInfo(String username, GetUserInfoCallback callback) {
        new GetUserInfoTask(username, AppContext.getAppKey(), callback, true, true, true).execute();
    }

    public static void getNoDisturblist(BasicCallback callback) {
        new GetNoDisturbListTask(callback, false).execute();
    }

    public static void getBlacklist(GetUserInfoListCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    public static void getBlockedGroupsList(RequestCallback<List<GroupInfo>> callback) {
        new GetBlockedGroupsTask(callback, false).execute();
    }

    public static void deleteGroupConversation(long gid) {
        // Groups are stored with an empty app key.
        ConversationManager.getInstance().deleteConversation(ConversationType.group, String.valueOf(gid), "");
    }

    /** The single conversation with the user (empty app key: the app's own), created when missing. */
    public static Conversation createSingleConversation(String username, String appKey) {
        // Returns null when PermissionChecker refuses the call.
        if (!PermissionChecker.check("createSingleConversation")) {
            return null;
        }
        // Gets the existing conversation or creates one, stamped with the current time.
        return ConversationManager.getInstance().getOrCreateConversationWithTime(ConversationType.single, username,
                ownAppKeyIfEmpty(appKey), null, PermissionChecker.currentTimeMillis());
    }

    public static Conversation createGroupConversation(long gid) {
        if (!PermissionChecker.check("createGroupConversation")) {
            return null;
        }
        return ConversationManager.getInstance().getGroupConversation(gid);
    }

    public static int getAllUnReadMsgCount() {
        return IMContext.getTotalUnreadCount();
    }

    /** The user is in this conversation: no notifications for it. */
    public static void enterSingleConversation(String username, String appKey) {
        // Username and app key are joined with no separator, so "bob" with key "k1" gives "bobk1".
        IMContext.currentTarget = username + ownAppKeyIfEmpty(appKey);
    }

    public static void enterGroupConversation(long gid) {
        // A group is identified only by its id as a string, with no app key.
        IMContext.currentTarget = String.valueOf(gid);
    }

    public static void exitConversation() {
        IMContext.currentTarget = null;
    }

    public static void setNotificationFlag(int flag) {
        AppContext.setNotificationFlag(flag);
    }

    private static String ownAppKeyIfEmpty(String appKey) {
        // Both null and "" fall back to the app key JCoreInterface reports.
        return TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
    }
}
