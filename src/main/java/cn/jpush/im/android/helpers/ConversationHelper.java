package cn.jpush.im.android.helpers;

import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.tasks.ServerTask;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

/** Conversation calls that go through the server, and the reset of all conversations. */
public final class ConversationHelper {
    private static final String TAG = "ConversationHelper";

    private ConversationHelper() {
    }

    /** Tells the server, in the background, that the conversation's latest count messages were read. */
    public static void reportReadMessages(ConversationImpl conversation, int count, String session) {
        final JsonObject request = ServerTask.json("session", session, "target_type", conversation.getType(),
                "target_id", conversation.getTargetId(), "target_appkey", conversation.getTargetAppKey(), "count", count);
        ServerTask.background("report read", new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "read report: " + ServerTask.call("report_read", request));
            }
        });
    }

    /** Retracts a message the user sent; on success it becomes a retract prompt and a MessageRetractEvent is posted. */
    public static void retractMessage(long serverMessageId, String session, final ConversationImpl conversation,
                                      final Message message, BasicCallback callback) {
        new ServerTask<Void>("retract", ServerTask.json("session", session, "msg_id", serverMessageId), callback, false) {
            @Override
            protected Void read(JsonObject reply) {
                return null;
            }

            @Override
            protected void store(Void result) {
                conversation.updateMessageContent(message,
                        new PromptContent("you retracted a message", PromptContent.PromptType.message_retract));
                EventBus.getDefault().post(new MessageRetractEvent(conversation, message));
            }
        }.execute();
    }

    /** Forgets the session's conversations and their unread count. */
    public static void resetAll() {
        ConversationManager.getInstance().clearCache();
        IMContext.changeTotalUnreadCount(-IMContext.getTotalUnreadCount());
    }
}
