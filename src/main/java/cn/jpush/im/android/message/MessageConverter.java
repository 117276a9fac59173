/*
 * Turns JSON message bodies carried in protocol packets into MessageImpl objects and attaches them
 * to conversations. parseReceivedMessage and parseSendingMessage each handle one packet: they take
 * its UTF-8 body, build the message with createMessage, and then fillMessage appends it to the
 * conversation that findConversation finds or creates. processMessages does the same for a batch:
 * it resolves one conversation, counts unread offline messages and hands the time-sorted list to
 * that conversation's syncRoamingMessages. Failures are logged and end in a null result, and some
 * failure paths also post an event through MessageNotifier.
 */
package cn.jpush.im.android.message;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.protocol.model.ContentProto;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.protocol.model.MessageProto;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MessageConverter {
    /**
     * Text table filled once by the static initializer; its entries are used only as Logger
     * arguments and event payloads, and s[5] is the first argument of every Logger call in this
     * class.
     */
    private static final String[] s;

    static {
        // Each entry goes through decode once at class load, so the table is ready before any
        // static method reads it.
        String[] encoded = new String[] {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        s = decoded;
    }

    public MessageConverter() {
    }

    // Reverses the XOR obfuscation of the string table
    private static String decode(String encoded) {
        // Works on a copy of the characters and XORs each one with a mask picked by its position
        // modulo 5, so positions 0, 5, 10… use 22, positions 1, 6, 11… use 94, and so on; running
        // the same step twice gives back the input.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 22;
                    break;
                case 1:
                    mask = 94;
                    break;
                case 2:
                    mask = 97;
                    break;
                case 3:
                    mask = 64;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[index] = (char) (mask ^ chars[index]);
            index++;
        }
        // Interning makes equal table entries share one String instance.
        return new String(chars).intern();
    }

    /**
     * Builds a Message from a pushed content packet and appends it to its conversation. It returns
     * null, logging and posting event 871315, when the packet is null, when its body is empty or
     * when building throws; a null from createMessage or a missing conversation also ends in null
     * by way of fillMessage.
     */
    public static Message parseReceivedMessage(ContentProto.ContentMessage contentMsg, int unReceiptCnt) {
        if (contentMsg != null) {
            // A packet whose sender is the current user is treated as sent, so createMessage marks
            // it send_success instead of applying the receive rules.
            MessageDirect direct = contentMsg.getFromUid() == AppContext.getMyUid() ? MessageDirect.send : MessageDirect.receive;
            String msgContent = contentMsg.getContent().toStringUtf8();
            if (TextUtils.isEmpty(msgContent)) {
                Logger.error(s[5], s[3]);
                MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
                return null;
            } else {
                try {
                    Logger.debug(s[5], s[4] + msgContent);
                    // The packet ctime is passed both as the creation time and as the unreceipt
                    // mtime, and shouldNotify is true, so validation failures inside createMessage
                    // post their own events.
                    MessageImpl msg = createMessage(msgContent, direct, contentMsg.getCtime(), contentMsg.getMsgId(), unReceiptCnt, contentMsg.getCtime(), null, true);
                    msg = fillMessage(msg);
                    Logger.debug(s[5], s[0] + msg);
                    return msg;
                } catch (Exception e) {
                    Logger.error(s[5], s[1] + e.getMessage(), e);
                    MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
                    return null;
                }
            }
        } else {
            Logger.error(s[5], s[3]);
            MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
            return null;
        }
    }

    /**
     * Same flow as parseReceivedMessage, but for a SendMessagePacket: the notification flags and
     * texts in the packet are also copied into MessageSendingOptions that are stored on the
     * message.
     */
    public static Message parseSendingMessage(MessageProto.SendMessagePacket sendBean, int unReceiptCnt) {
        if (sendBean != null) {
            MessageDirect direct = sendBean.getFromUid() == AppContext.getMyUid() ? MessageDirect.send : MessageDirect.receive;
            String contentBody = sendBean.getBody().getContent().toStringUtf8();
            if (TextUtils.isEmpty(contentBody)) {
                Logger.error(s[5], s[3]);
                MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
                return null;
            } else {
                try {
                    Logger.debug(s[5], s[4] + contentBody);
                    MessageSendingOptions options = new MessageSendingOptions();
                    // The packet carries a no-notification flag, so it is negated to get
                    // showNotification.
                    options.setShowNotification(!sendBean.getOption().getNoNotification());
                    options.setCustomNotificationEnabled(sendBean.getBody().getNotification().getCustom());
                    options.setNotificationTitle(sendBean.getBody().getNotification().getTitle().toStringUtf8());
                    options.setNotificationText(sendBean.getBody().getNotification().getAlert().toStringUtf8());
                    options.setNotificationAtPrefix(sendBean.getBody().getNotification().getAtPrefix().toStringUtf8());
                    MessageImpl msg = createMessage(contentBody, direct, sendBean.getCtime(), sendBean.getMsgId(), unReceiptCnt, sendBean.getCtime(), options, true);
                    msg = fillMessage(msg);
                    Logger.debug(s[5], s[0] + msg);
                    return msg;
                } catch (Exception e) {
                    Logger.error(s[5], s[1] + e.getMessage(), e);
                    MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
                    return null;
                }
            }
        } else {
            Logger.error(s[5], s[3]);
            MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
            return null;
        }
    }

    /**
     * Parses contentBody into a MessageImpl, validates it and fills in defaults and server fields;
     * it returns null on any failed check. The checks run in this order: unparsable JSON (no
     * event), missing version, target, sender, content type or content (871314), a version other
     * than 1 (871313), and a non-numeric group or chatroom target id (871315). Events are posted
     * only when shouldNotify is true.
     */
    public static MessageImpl createMessage(String contentBody, MessageDirect direct, long timestamp, long serverMsgId, int unReceiptCnt, long serverMsgMtime, MessageSendingOptions messageSendingOptions, boolean shouldNotify) {
        MessageImpl msg = ExtrasUtil.fromJson(contentBody, MessageImpl.class);
        if (msg == null) {
            Logger.warn(s[5], s[10]);
            return null;
        } else {
            int version = msg.getVersion();
            String targetId = msg.getTargetID();
            String fromId = msg.getFromID();
            String contentType = msg.getContentTypeName();
            JsonElement contentJson = msg.getContentJson();
            // A non-positive version is rejected here, but version 2 with every field present
            // passes this check and is rejected by the next one.
            if (version <= 0 || SqlUtils.isEmpty(targetId) || SqlUtils.isEmpty(fromId) || contentType == null || contentJson == null) {
                String errorCode = s[14];
                Logger.error(s[5], s[6] + errorCode + s[16] + version + s[12] + targetId + s[8] + fromId + s[17] + contentType + s[13] + contentJson);
                if (shouldNotify) {
                    MessageNotifier.getInstance().postMessageEvent(871314, errorCode, null);
                }

                return null;
            } else if (1 != msg.getVersion()) {
                String errorCode = s[9];
                Logger.error(s[5], s[6] + errorCode + s[16] + msg.getVersion());
                if (shouldNotify) {
                    MessageNotifier.getInstance().postMessageEvent(871313, errorCode, null);
                }

                return null;
            } else {
                // Group and chatroom ids must parse as a long: a targetId of "123" passes, while
                // "abc" logs an error and returns null.
                if (ConversationType.group == msg.getTargetType() || ConversationType.chatroom == msg.getTargetType()) {
                    try {
                        Long.parseLong(targetId);
                    } catch (NumberFormatException e) {
                        Logger.error(s[5], s[15]);
                        if (shouldNotify) {
                            MessageNotifier.getInstance().postMessageEvent(871315, s[2], null);
                        }

                        return null;
                    }
                }

                ConversationType targetType = msg.getTargetType();
                String targetApp = msg.getTargetAppKey();
                String fromApp = msg.getFromAppKey();
                // A missing target type defaults to single, and that value then drives the app key
                // default and the receive-side target swap below.
                if (targetType == null) {
                    Logger.info(s[5], s[18]);
                    targetType = ConversationType.single;
                    msg.setTargetType(targetType);
                }

                // Only single conversations get the local app key as a default target app key,
                // while the sender app key defaults to the local one for every type.
                if (targetType == ConversationType.single && SqlUtils.isEmpty(targetApp)) {
                    msg.setTargetAppKey(JCoreInterface.getAppKey());
                }

                if (SqlUtils.isEmpty(fromApp)) {
                    Logger.info(s[5], s[11]);
                    msg.setFromAppKey(JCoreInterface.getAppKey());
                }

                msg.setCreateTime(timestamp);
                msg.setServerMessageId(serverMsgId);
                ContentType type;
                // An unrecognised content type name becomes ContentType.unknown and the whole
                // original body is kept in rawJson; the original name is still stored by
                // setContentTypeName.
                try {
                    type = ContentType.valueOf(contentType);
                } catch (IllegalArgumentException e) {
                    Logger.warn(s[5], s[7]);
                    type = ContentType.unknown;
                    msg.rawJson = contentBody;
                }

                msg.setContentType(type);
                msg.setContentTypeName(contentType);
                MessageContent messageContent = MessageContent.fromJson(contentJson, type);
                msg.setContent(messageContent);
                msg.setDirect(direct);
                msg.setMessageSendingOptions(messageSendingOptions);
                // Own messages are marked delivered. When no unreceipt mtime is known (0), the
                // creation time is used instead, so timestamp 1700 with serverMsgMtime 0 gives an
                // mtime of 1700.
                if (direct == MessageDirect.send) {
                    msg.setStatus(MessageStatus.send_success);
                    msg.setUnreceiptCnt(unReceiptCnt);
                    msg.setUnreceiptMtime(serverMsgMtime == 0L ? timestamp : serverMsgMtime);
                } else {
                    // For an incoming single chat the target becomes the sender, so
                    // findConversation files the message under the peer rather than under the
                    // current user.
                    if (targetType == ConversationType.single) {
                        msg.setTargetAppKey(msg.getFromAppKey());
                        msg.setTargetID(msg.getFromID());
                        msg.setTargetName(msg.getFromName());
                    }

                    // Media content, and compound content that asks for auto-download, start as
                    // receive_fail; any other incoming content is receive_success at once.
                    if (msg.getContent() instanceof MediaContent || msg.getContent() instanceof CompoundContent && ((CompoundContent) msg.getContent()).needAutoDownloadWhenReceived()) {
                        msg.setStatus(MessageStatus.receive_fail);
                    } else {
                        msg.setStatus(MessageStatus.receive_success);
                    }
                }

                return msg;
            }
        }
    }

    /**
     * Converts a batch of packets and passes the time-sorted messages, the newest message and the
     * unread count to the conversation's syncRoamingMessages. Packets for which createMessage
     * returns null are dropped. It returns null when no packet converts or no conversation is
     * found.
     */
    public static List<MessageImpl> processMessages(long uid, List<MessageProto.SendMessagePacket> inMsgList, Map<Long, GroupProto.UnreadInfo> unreadInfos, Collection<Long> offlineMsgIds, Collection<Long> roamingMsgIds) {
        int unreadCnt = 0;
        List<MessageImpl> msgList = new ArrayList<MessageImpl>();
        long currentUid = AppContext.getMyUid();
        ConversationImpl conv = null;
        MessageImpl latestMsg = null;

        for (MessageProto.SendMessagePacket msg : inMsgList) {
            MessageSendingOptions msgOptions = new MessageSendingOptions();
            msgOptions.setShowNotification(!msg.getOption().getNoNotification());
            msgOptions.setCustomNotificationEnabled(msg.getBody().getNotification().getCustom());
            msgOptions.setNotificationTitle(msg.getBody().getNotification().getTitle().toStringUtf8());
            msgOptions.setNotificationText(msg.getBody().getNotification().getAlert().toStringUtf8());
            msgOptions.setNotificationAtPrefix(msg.getBody().getNotification().getAtPrefix().toStringUtf8());
            MessageImpl message;
            // For own messages, the unread count and mtime come from unreadInfos keyed by server
            // message id. Without an entry both stay 0, so createMessage falls back to ctime for
            // the mtime.
            if (msg.getFromUid() == currentUid) {
                long mtime = 0L;
                int cnt = 0;
                GroupProto.UnreadInfo unreadInfo = unreadInfos.get(msg.getMsgId());
                if (unreadInfo != null) {
                    cnt = unreadInfo.getUnreadCount();
                    mtime = unreadInfo.getMtime();
                    Logger.debug(s[5], s[19] + cnt + s[22] + mtime);
                }

                message = createMessage(msg.getBody().getContent().toStringUtf8(), MessageDirect.send, msg.getCtime(), msg.getMsgId(), cnt, mtime, msgOptions, true);
            } else {
                message = createMessage(msg.getBody().getContent().toStringUtf8(), MessageDirect.receive, msg.getCtime(), msg.getMsgId(), 0, 0L, msgOptions, true);
            }

            if (message != null) {
                msgList.add(message);
                // The conversation is looked up only until one is found; every later message in
                // the batch reuses it, whatever its own target.
                if (conv == null) {
                    conv = findConversation(message);
                }

                if (conv != null) {
                    // A message counts as unread only if it is incoming, not custom, newer than
                    // the read pointer and listed in offlineMsgIds.
                    if (message.getDirect() == MessageDirect.receive && ContentType.custom != message.getContentType() && message.getCreateTime() > conv.getReadPointer()) {
                        if (offlineMsgIds.contains(message.getServerMessageId())) {
                            ++unreadCnt;
                        }
                    }

                    message.setTargetInfo(conv.getTargetInfo());
                }

                // Keeps latestMsg at the highest create time seen, and on a tie the earlier
                // message stays. For times 5, 3, 7, latestMsg becomes 5, stays 5, then becomes 7.
                if (latestMsg != null && message.getCreateTime() <= latestMsg.getCreateTime()) {
                    message = latestMsg;
                }

                latestMsg = message;
            }
        }

        if (msgList.isEmpty()) {
            Logger.warn(s[5], s[21]);
            return null;
        }

        if (conv == null) {
            Logger.warn(s[5], s[20]);
            return null;
        }

        // Sorting happens after latestMsg is chosen, so the input order matters only for ties.
        Collections.sort(msgList, new PermissionChecker.MessageTimeComparator());
        return conv.syncRoamingMessages(uid, msgList, offlineMsgIds, roamingMsgIds, latestMsg, unreadCnt);
    }

    /**
     * Appends a built message to its conversation and returns whatever appendMessage returns,
     * after giving it the conversation's target info. A null message or a missing conversation
     * yields null.
     */
    private static MessageImpl fillMessage(MessageImpl msg) {
        if (msg != null) {
            ConversationImpl conv = findConversation(msg);
            if (conv == null) {
                Logger.warn(s[5], s[20]);
                return null;
            } else {
                // Same unread rule as processMessages, but without the offline-id check.
                boolean isUnread = msg.getDirect() == MessageDirect.receive && msg.getContentType() != ContentType.custom && msg.getCreateTime() > conv.getReadPointer();
                msg = conv.appendMessage(msg, isUnread);
                msg.setTargetInfo(conv.getTargetInfo());
                return msg;
            }
        } else {
            return null;
        }
    }

    /**
     * Gets or creates the conversation for the message's target, using the message's create time,
     * and then sets its title: the sender's name for single chats and the target name otherwise.
     * It returns null when the manager does.
     */
    public static ConversationImpl findConversation(MessageImpl msg) {
        String targetId = msg.getTargetID();
        String targetName = msg.getTargetName();
        String targetAppKey = msg.getTargetAppKey();
        ConversationType targetType = msg.getTargetType();
        ConversationImpl conv = ConversationManager.getInstance().getOrCreateConversationWithTime(targetType, targetId, targetAppKey, targetName, msg.getCreateTime());
        if (conv != null) {
            if (targetType == ConversationType.single) {
                conv.setTitle(msg.getFromName());
            } else {
                conv.setTitle(targetName);
            }
        }

        return conv;
    }

}
