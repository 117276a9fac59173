package cn.jpush.im.android.helpers;

import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.tasks.ServerTask;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.Arrays;

/** Conversation calls that go through the server, and the reset of all conversations. */
public final class ConversationHelper {
    private static final String TAG = "ConversationHelper";

    private ConversationHelper() {
    }

    /**
     * Tells the server, in the background, that the conversation's latest count messages were read; the messages
     * that the server marks read are flagged.
     */
    public static void reportReadMessages(final ConversationImpl conversation, int count, String session) {
        final JsonObject request = ServerTask.json("session", session, "target_type", conversation.getType(),
                "target_id", conversation.getTargetId(), "target_appkey", conversation.getTargetAppKey(), "count", count);
        ServerTask.background("report read", new Runnable() {
            @Override
            public void run() {
                final JsonObject reply = ServerTask.call("report_read", request);
                Logger.debug(TAG, "read report: " + reply);
                if (reply.has("msg_ids")) {
                    conversation.markMessagesRead(Arrays.asList(ExtrasUtil.fromJson(reply.get("msg_ids"), Long[].class)));
                }
            }
        });
    }

    /**
     * Retracts a message the user sent; on success it becomes a retract prompt, also as the conversation's latest
     * message when it is that, and a MessageRetractEvent is posted.
     */
    public static void retractMessage(final long serverMessageId, String session, final ConversationImpl conversation,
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
                if (serverMessageId == conversation.getLatestMessage().getServerMessageId()) {
                    ConversationManager.getInstance().updateLatestMessage(conversation.getType(),
                            conversation.getTargetId(), conversation.getTargetAppKey(), message);
                }
            }
        }.execute();
    }

    /** Forgets the session's conversations and their unread count. */
    public static void resetAll() {
        ConversationManager.getInstance().clearCache();
        IMContext.changeTotalUnreadCount(-IMContext.getTotalUnreadCount());
    }
}
