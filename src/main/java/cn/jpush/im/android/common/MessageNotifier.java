/*
 * Turns incoming message packets into messages, downloads their image, voice or compound media
 * where needed, then records each message in its conversation, posts an event and may show a
 * system notification. The public entry points convert packets through MessageConverter and then
 * either start a download through tryDownloadMedia, whose DownloadCallback calls enqueueMessage
 * when it finishes, or call enqueueMessage at once. enqueueMessage holds messages in pendingQueue
 * while the notifier is not running and processes them on the calling thread while it is; start()
 * drains that queue on a new thread, and stop() cancels all notifications and discards the queue.
 * The shared instance from getInstance() keeps the notification manager, the app info used for
 * icons and the time of the last alerting notification.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.async.TaskRunner;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.protocol.model.ContentProto;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.MessageConverter;
import cn.jpush.im.android.message.download.MessageQueue;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.helpers.IMReceiver;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives messages, downloads their media and shows notifications for them.
 */
public final class MessageNotifier {

    /**
     * Log texts, intent extra keys, reflective method and class names and notification texts are
     * all read from this table by index, decoded once when the class loads with the five key
     * values after the array; the indexes are positional, so inserting or reordering an entry
     * shifts every use after it.
     */
    private static final String[] STRINGS = decode(new String[]{
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
    }, 126, 10, 49, 56, 34);

    /**
     * Used only by the drain thread in start(), for its log tag and log text.
     */
    private static final String[] WORKER_STRINGS = decode(new String[]{"", ""}, 113, 64, 119, 28, 109);

    /**
     * Used only by DownloadCallback, for the warning logged when the message's conversation cannot
     * be found.
     */
    private static final String[] DOWNLOAD_STRINGS = decode(new String[]{"", ""}, 67, 49, 111, 37, 86);

    /**
     * Shared log tag for every log call in this class except those using the two small tables
     * above.
     */
    private static final String TAG = STRINGS[0];

    /**
     * Created lazily under the class lock by getInstance().
     */
    private static MessageNotifier instance;
    private NotificationManager notificationManager;
    private ApplicationInfo appInfo;
    /**
     * While false, enqueueMessage buffers messages instead of processing them; it is read from
     * TaskRunner tasks and download callbacks as well as from direct calls.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Time in milliseconds of the last notification that was allowed to alert; starting at 0 means
     * the first notification always alerts, since the current time is far more than five seconds
     * later.
     */
    private long lastNotifyTime = 0;
    /**
     * Holds PendingMessage entries collected while not running, until start() drains them or
     * stop() clears them.
     */
    private PendingQueue pendingQueue = new PendingQueue();

    // Strings are stored masked with a rolling five-value XOR key
    private static String[] decode(String[] encoded, int key0, int key1, int key2, int key3, int key4) {
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            // The key repeats every five characters: characters 0 and 5 take key0, character 7
            // takes key2. XOR is its own inverse, so running a decoded string through the same
            // keys gives back the stored form.
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = key0;
                        break;
                    case 1:
                        key = key1;
                        break;
                    case 2:
                        key = key2;
                        break;
                    case 3:
                        key = key3;
                        break;
                    default:
                        key = key4;
                        break;
                }
                chars[j] = (char) (key ^ chars[j]);
            }
            // Interning makes every equal decoded text share one pooled String instance.
            decoded[i] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Needs IMContext.context to be set, since it fetches a system service and the application
     * info from it.
     */
    private MessageNotifier() {
        notificationManager = (NotificationManager) IMContext.context.getSystemService(STRINGS[44]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel ID and name are the same table entry, and showNotification sets that
            // same entry on every builder, so the registered channel and the one notifications use
            // stay in step only while both read index 14.
            String NotificationChannelID = STRINGS[14];
            String NotificationChannelName = STRINGS[14];

            try {
                // The channel class, its constructor and the registering method are all looked up
                // by name, so no direct reference to those types is needed here.
                Class NotificationChannelClass = Class.forName(STRINGS[45]);
                Constructor constructor = NotificationChannelClass.getConstructor(String.class, CharSequence.class, int.class);
                // The third argument is the channel importance; 3 is the value of the platform's
                // NotificationManager.IMPORTANCE_DEFAULT.
                Object NotificationChannel = constructor.newInstance(NotificationChannelID, NotificationChannelName, 3);
                Method method = notificationManager.getClass().getMethod(STRINGS[43], NotificationChannelClass);
                method.invoke(notificationManager, NotificationChannel);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        // appInfo.icon later serves as both the small and the large notification icon.
        appInfo = IMContext.context.getApplicationInfo();
    }

    /**
     * Synchronized so that two first calls from different threads cannot each build an instance
     * and register the channel twice.
     */
    public static synchronized MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }
        return instance;
    }

    /**
     * Returns null without converting anything when the permission check fails; otherwise it
     * returns the converted message right away, before any download or processing has finished.
     * Sync is always requested for this path.
     */
    private MessageImpl handleReceivedProto(MessageProto.SendMessagePacket proto, boolean needNotify,
                                            int unReceiptCnt) {
        if (!PermissionChecker.check(STRINGS[8])) {
            Logger.info(TAG, STRINGS[6]);
            return null;
        }

        MessageProto.Payload payload = proto.getBody();
        Logger.debug(TAG, STRINGS[5] + payload.getContent().toStringUtf8());
        Logger.debug(TAG, STRINGS[4] + proto.getRouting().getSender()
                + STRINGS[3] + proto.getRouting().getSenderAppKey()
                + STRINGS[7] + proto.getRouting().getTarget());
        MessageImpl msg = (MessageImpl) MessageConverter.parseSendingMessage(proto, unReceiptCnt);

        // When a download starts, its callback enqueues the message once it completes, so
        // enqueuing here only when nothing started keeps each message from being processed twice.
        boolean downloading = tryDownloadMedia(msg, needNotify, true, false);
        if (!downloading) {
            enqueueMessage(msg, needNotify, true);
        }

        return msg;
    }

    /**
     * Post message event to client
     *
     * @param code Event code
     * @param desc Detail description of the event
     * @param msg  Related message, can be null if the event has nothing to do with the message
     */
    public static void postMessageEvent(int code, String desc, Message msg) {
        // A chat room message is wrapped in a one-element list for ChatRoomMessageEvent; every
        // other case, including a null message, becomes a MessageEvent.
        MessageBaseEvent event;
        if (msg != null && msg.getTargetType() == ConversationType.chatroom) {
            event = new ChatRoomMessageEvent(code, desc, Collections.singletonList(msg));
        } else {
            event = new MessageEvent(code, desc, msg);
        }

        // Posted on the default EventBus, so only subscribers registered there receive it.
        EventBus.getDefault().post(event);
    }

    public void stop() {
        // Cancels every notification this app has posted, not just those from this class.
        notificationManager.cancelAll();
        running.set(false);
        // Buffered messages are discarded, not processed later by the next start().
        pendingQueue.clear();
    }

    public void start() {
        running.set(true);
        if (running.get()) {
            Logger.debug(TAG, new StringBuilder(STRINGS[42]).append(pendingQueue.size).toString());
            // The queue is drained on its own thread while new messages already go straight to
            // processMessage on their callers' threads, so buffered and new messages may be
            // processed concurrently and in no fixed order between them.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (pendingQueue.isNotEmpty()) {
                        Logger.debug(WORKER_STRINGS[1], WORKER_STRINGS[0] + pendingQueue.size);
                        PendingMessage msg = (PendingMessage) pendingQueue.poll();
                        // A null poll ends the loop even if isNotEmpty just reported entries.
                        if (msg == null) {
                            break;
                        }

                        // Replays each buffered message with the flags it was queued with.
                        processMessage(msg.message, msg.needNotify, msg.needSync);
                    }
                }
            }).start();
        }
    }

    /**
     * Works only on messages whose conversation exists locally; without one it just logs, so no
     * event is posted and no notification shown.
     */
    private void processMessage(MessageImpl msg, boolean needNotify, boolean needSync) {
        if (msg == null) {
            Logger.error(TAG, STRINGS[50]);
            return;
        }

        // Find the conversation the message belongs to
        ConversationImpl conv
                = ConversationManager.getInstance().getConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
        if (conv != null) {
            // Get group members of received new message
            switch (conv.getType()) {
                case group:
                    long groupID;
                    try {
                        // A group conversation's target ID must parse as a long; if it does not,
                        // the method returns before the sync step and the notification.
                        groupID = Long.parseLong(conv.getTargetId());
                    } catch (NumberFormatException e) {
                        Logger.verbose(TAG, STRINGS[49]);
                        return;
                    }
                    GroupBean groupInfo = GroupDao.getGroup(groupID);
                    if (groupInfo == null) {
                        // Missing group info or an empty member set starts a server fetch;
                        // processing continues without waiting for the result.
                        new GetGroupInfoTask(groupID, null, false, false, false).execute();
                    } else {
                        Set<Long> members = groupInfo.getMemberIds();
                        // If members not in the group, will fetch from server
                        if (members == null || members.isEmpty()) {
                            new GetGroupMembersTask(groupID, null, false, true).execute();
                        }
                    }
                    break;
                case single:
                    UserInfo userInfo = UserStore.getInstance()
                            .getUserByName(conv.getTargetId(), conv.getTargetAppKey());
                    if (userInfo == null) {
                        // An unknown single-chat user is fetched from the server in the same
                        // non-blocking way.
                        new GetUserInfoTask(conv.getTargetId(), conv.getTargetAppKey(), null, false, false, true).execute();
                    }
                    break;
                default:
                    break;
            }

            // Batch processing passes false here, so messages from a batch get no event and no
            // received-ID record through this method.
            if (needSync) {
                // If message contains user information, and user mtime > local User mtime, sync update user information
                UserInfo userInfo = msg.getFromUser();
                // Only a sender whose timestamp carried in the message is newer than the locally
                // stored one is refetched.
                if (userInfo != null && msg.getSenderUserInfoMTime() > userInfo.getmTime()) {
                    Logger.debug(TAG, STRINGS[48]);
                    new GetUserInfoTask(userInfo.getUserID(), null, true, false, false).execute();
                }

                // Records the server message ID with its creation time in the conversation before
                // the application hears about the message.
                conv.addReceivedMessageId(msg.getServerMessageId(), msg.getCreateTime());

                // Notify application message has received
                postMessageEvent(0, STRINGS[47], msg);
            }

            // Only receiving message needs notification
            if (needNotify && msg.getDirect() == MessageDirect.receive) {
                showNotification(msg);
            }
        } else {
            Logger.debug(TAG, STRINGS[46]);
        }
    }

    private void showNotification(MessageImpl msg) {
        if (IMContext.suppressNotification) {
            Logger.debug(TAG, STRINGS[25]);
            return;
        }

        // Check No Disturb
        boolean globalNoDisturb = 1 == AppContext.getNoDisturbGlobal();
        boolean singleNoDisturb;

        // Get key of current message
        String msgTargetName;
        ConversationType convType = msg.getTargetType();
        // A chat room has no no-disturb flag and no unread count: its messages get no notification
        if (ConversationType.chatroom == convType) {
            return;
        }
        if (ConversationType.single == convType) {
            // A single-chat target is keyed by target ID plus app key, a group only by target ID;
            // IMContext.currentTarget must be in the same form for the focus check below to match.
            msgTargetName = msg.getTargetID() + msg.getTargetAppKey();
            UserInfo userInfo = (UserInfo) msg.getTargetInfo();
            singleNoDisturb = 1 == userInfo.getNoDisturb();
        } else {
            msgTargetName = msg.getTargetID();
            GroupInfo groupInfo = (GroupInfo) msg.getTargetInfo();
            singleNoDisturb = 1 == groupInfo.getNoDisturb();
        }

        boolean notifyEnabled = true;
        // Without sending options the notification is shown, and custom-content notification is
        // treated as disabled.
        if (msg.getSendingOptions() != null) {
            notifyEnabled = msg.getSendingOptions().isShowNotification();
        }
        // Check current conversation
        boolean convIsFocused = msgTargetName.equals(IMContext.currentTarget);
        // Check the highest bit of the notification flag
        boolean isHidden = (AppContext.getNotificationFlag() & 0x80000000) != 0;
        // Check customContent notification
        boolean customContent = msg.getContentType() == ContentType.custom;
        boolean customNotificationEnabled = false;
        if (msg.getSendingOptions() != null) {
            customNotificationEnabled = msg.getSendingOptions().isCustomNotficationEnabled();
        }
        //Check if notification is allowed
        boolean allowNotification = !globalNoDisturb && !singleNoDisturb && notifyEnabled && !convIsFocused && !isHidden && (!customContent || customNotificationEnabled);

        if (allowNotification) {
            Notification notification = null;
            long curTime = System.currentTimeMillis();
            int flag = AppContext.getNotificationFlag();
            // No alerts within five seconds of the last one
            if (Math.abs(curTime - lastNotifyTime) < 5 * 1000) {
                flag = 0;
            } else {
                // Only an alerting notification moves the window forward: alerts at 1000 ms and
                // 4000 ms leave lastNotifyTime at 1000, so the second is silent and a third at
                // 6500 ms alerts again. Math.abs also silences alerts when the clock has moved
                // back by less than five seconds.
                lastNotifyTime = curTime;
            }
            int msgCount;
            String notificationTitle;
            String notificationTicker;
            String notificationContent;

            ConversationImpl conversation = ConversationManager.getInstance()
                    .getConversation(msg.getTargetType(), msg.getTargetID(), msg.getTargetAppKey());
            if (conversation == null) {
                Logger.warn(TAG, STRINGS[35]);

                return;
            }
            // The unread count of the conversation drives the count suffix added to the title.
            msgCount = conversation.getUnReadMsgCnt();

            // Set notification title
            String senderName;

            GroupMember fromUser = (GroupMember) msg.getFromUser();
            senderName = msg.getFromName();
            // The message's own sender name is kept as is only when it is non-empty and its name
            // type is 1. Otherwise a note name wins if the sender has one; failing that, an empty
            // name falls back to the member's display name, or to the sender ID when there is no
            // member. A non-empty name of another type with no note name is kept.
            if (TextUtils.isEmpty(senderName) || msg.getFromNameType() != 1) {
                if (fromUser != null && !TextUtils.isEmpty(fromUser.getNotename())) {
                    senderName = fromUser.getNotename();
                } else if (TextUtils.isEmpty(senderName)) {
                    if (fromUser != null) {
                        senderName = fromUser.getDisplayName(false);
                    } else {
                        senderName = msg.getFromID();
                    }
                }
            }


            // The suffix appears only for two or more unread messages: 3 unread formats the
            // template with 3, while 1 or 0 gives an empty suffix. Locale.CHINA fixes how the
            // number is formatted whatever the device locale is.
            String msgCountTag = msgCount > 1 ? String.format(Locale.CHINA, STRINGS[37], msgCount) : "";

            // A group title falls back from the group's name to the conversation title to a fixed
            // text; single chats use the sender name.
            if (ConversationType.group == conversation.getType()) {
                GroupBean group = (GroupBean) conversation.getTargetInfo();
                if (group != null && !TextUtils.isEmpty(group.getGroupName())) {
                    notificationTitle = group.getGroupName();
                } else if (!TextUtils.isEmpty(conversation.getTitle())) {
                    notificationTitle = conversation.getTitle();
                } else {
                    notificationTitle = STRINGS[17];
                }

            } else {
                notificationTitle = senderName;
            }

            notificationTitle += msgCountTag;

            // Set notification ticker, content, and save data in extra
            if (ContentType.prompt == msg.getContentType()) {
                // Prompt messages use their prompt text for both ticker and content, without any
                // sender name or mention prefix.
                notificationTicker = notificationContent = ((PromptContent) msg.getContent()).getPromptText();
            } else {
                // Set customContent notification
                if (msg.getSendingOptions() != null && msg.getSendingOptions().isCustomNotficationEnabled()) {
                    // A custom notification replaces the whole title, including the unread suffix
                    // added above, and builds the content from the mention prefix, only when the
                    // message mentions me or everyone, followed by the configured text.
                    notificationTitle = msg.getSendingOptions().getNotificationTitle();
                    notificationContent = "";
                    if (msg.isAtMe() || msg.isAtAll()) {
                        notificationContent += msg.getSendingOptions().getNotificationAtPrefix();
                    }
                    Logger.debug(TAG, STRINGS[23] + msg.isAtMe() + STRINGS[27] + msg.isAtAll() +
                            STRINGS[12] + msg.getSendingOptions().getNotificationAtPrefix());

                    notificationContent += msg.getSendingOptions().getNotificationText();

                    Logger.debug(TAG, STRINGS[22] + notificationContent);
                    notificationTicker = notificationContent;
                }
                // Set Default Notification
                else {
                    String atPrefix = "";
                    if (msg.isAtMe()) {
                        atPrefix = STRINGS[38];
                    }
                    if (msg.isAtAll()) {
                        // Checked after the mention-me case, so a message that mentions both me
                        // and everyone shows the mention-everyone prefix.
                        atPrefix = STRINGS[21];
                    }
                    senderName = atPrefix + senderName + "";

                    // Text messages show the sender name followed by the text; every other type
                    // shows the sender name followed by a fixed text per type, with separate texts
                    // for content and ticker, and any type not listed uses the default pair.
                    switch (msg.getContentType()) {
                        case text:
                            notificationTicker = notificationContent = senderName + ((TextContent) msg.getContent()).getText();
                            break;
                        case image:
                            notificationContent = senderName + STRINGS[34];
                            notificationTicker = senderName + STRINGS[40];
                            break;
                        case voice:
                            notificationContent = senderName + STRINGS[16];
                            notificationTicker = senderName + STRINGS[28];
                            break;
                        case video:
                            notificationContent = senderName + STRINGS[15];
                            notificationTicker = senderName + STRINGS[13];
                            break;
                        case location:
                            notificationContent = senderName + STRINGS[18];
                            notificationTicker = senderName + STRINGS[39];
                            break;
                        case file:
                            notificationContent = senderName + STRINGS[30];
                            notificationTicker = senderName + STRINGS[41];
                            break;
                        default:
                            notificationContent = senderName + STRINGS[20];
                            notificationTicker = senderName + STRINGS[33];
                            break;
                    }
                }
            }

            // The extras carry what the receiver needs to open the conversation: target ID, app
            // key, conversation type name and the server message ID.
            Intent intent = new Intent(IMContext.context, IMReceiver.class);
            intent.addCategory(IMContext.context.getPackageName());
            intent.putExtra(STRINGS[29], STRINGS[19]);
            intent.putExtra(STRINGS[24], msg.getTargetID());
            intent.putExtra(STRINGS[31], msg.getTargetAppKey());
            intent.putExtra(STRINGS[26], conversation.getType().toString());
            intent.putExtra(STRINGS[36], msg.getServerMessageId());

            // The request code is the hash of target ID plus app key, and FLAG_UPDATE_CURRENT
            // keeps one PendingIntent per target whose extras the latest message replaces.
            PendingIntent pi = PendingIntent.getBroadcast(IMContext.context,
                    (msg.getTargetID() + msg.getTargetAppKey()).hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Before Honeycomb only the icon, time, ticker and intent are set on a bare
            // Notification; title and content text are not set there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                notification = new Notification();
                notification.contentIntent = pi;
                notification.icon = appInfo.icon;
                notification.when = System.currentTimeMillis();
                notification.tickerText = notificationTicker;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            } else {
                Notification.Builder builder = new Notification.Builder(IMContext.context)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationContent)
                        .setTicker(notificationTicker)
                        .setSmallIcon(appInfo.icon)
                        .setLargeIcon(BitmapFactory.decodeResource(IMContext.context.getResources(), appInfo.icon))
                        .setAutoCancel(true)
                        .setContentIntent(pi);

                // Attaches the channel registered in the constructor; setChannelId is again found
                // by reflection, and a failure only prints a stack trace.
                String NotificationChannelID = STRINGS[14];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        Method method = builder.getClass().getMethod(STRINGS[32], String.class);
                        method.invoke(builder, NotificationChannelID);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }

                // Before Jelly Bean the builder offers only getNotification(); build() is used
                // from API 16 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notification = builder.getNotification();
                } else {
                    notification = builder.build();
                }
            }

            // Trigger alert
            if ((flag & 1) != 0) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if ((flag & 2) != 0) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if ((flag & 4) != 0) {
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.defaults |= Notification.DEFAULT_LIGHTS;
            }

            // Posting happens only for a nonzero user ID. The notification ID is the same hash as
            // the PendingIntent request code, so each target has a single slot that newer messages
            // replace and cancelNotification can clear.
            if (notification != null && AppContext.getMyUid() != 0) {
                notificationManager.notify((msg.getTargetID() + msg.getTargetAppKey()).hashCode(), notification);
            }
        }
    }

    /**
     * Runs every check of showNotification, including no-disturb, focus and the alert window; a
     * null message is ignored.
     */
    public void showNotificationFor(MessageImpl msg) {
        if (msg != null) {
            showNotification(msg);
        }
    }

    /**
     * Cancel the notification to given target
     *
     * @param targetID     Target ID
     * @param targetAppKey Application Key of the target
     */
    public void cancelNotification(String targetID, String targetAppKey) {
        // A null ID or app key does nothing.
        if (targetID == null || targetAppKey == null) {
            return;
        }

        // Must produce the same ID as showNotification, the hash of target ID plus app key; this
        // holds for groups too, even though their focus key uses the target ID alone.
        notificationManager.cancel((targetID + targetAppKey).hashCode());
    }

    /**
     * Schedule a message receiving task
     *
     * @param proto      Received message proto
     * @param unReceiptCnt Unreceipt count passed on to the message converter
     */
    public void scheduleReceive(final MessageProto.SendMessagePacket proto, final int unReceiptCnt) {
        // Runs the conversion on TaskRunner with notification on; the returned message is
        // discarded.
        TaskRunner.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                handleReceivedProto(proto, true, unReceiptCnt);
                return null;
            }
        });
    }

    /**
     * Handle single raw message
     */
    public final MessageImpl handleMessage(ContentProto.ContentMessage msg, boolean needNotify,
                                           boolean needSync, int unReceiptCnt) {
        // Returns null without converting when the permission check fails.
        if (!PermissionChecker.check(STRINGS[10])) {
            Logger.info(TAG, STRINGS[11]);
            return null;
        }
        // The packet's data bytes are decoded as UTF-8 and used only in the debug log below.
        String appKey = msg.getData().toStringUtf8();
        Logger.debug(TAG, STRINGS[9] + appKey);
        MessageImpl convertedMsg = (MessageImpl) MessageConverter.parseReceivedMessage(msg, unReceiptCnt);

        // Same rule as for sent packets: enqueue here only when no download was started, because
        // the download callback enqueues otherwise.
        boolean downloading = tryDownloadMedia(convertedMsg, needNotify, needSync, false);
        if (!downloading) {
            enqueueMessage(convertedMsg, needNotify, needSync);
        }
        return convertedMsg;
    }

    public void dispatchSyncMessage(final ContentProto.ContentMessage msg) {
        TaskRunner.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                // Notification and sync are both on, with an unreceipt count of 0.
                handleMessage(msg, true, true, 0);
                return null;
            }
        });
    }

    public final Collection<MessageImpl> processMessageBatch(
            long cursor,
            List<MessageProto.SendMessagePacket> msgProtos,
            Map<Long, GroupProto.UnreadInfo> unreadInfoList,
            Collection<Long> revokedList,
            Collection<Long> editedList) {
        // Returns null when the permission check fails or when the converter returns null;
        // otherwise it returns the converter's collection.
        if (!PermissionChecker.check(STRINGS[2])) {
            Logger.info(TAG, STRINGS[1]);
            return null;
        }

        Collection<MessageImpl> messages = MessageConverter.processMessages(cursor, msgProtos, unreadInfoList, revokedList, editedList);
        if (messages == null) {
            return null;
        }

        Object[] array = messages.toArray();

        boolean needNotify = !revokedList.isEmpty();

        int length = array.length;
        MessageImpl lastMessage = null;

        for (int i = 0; i < length; i++) {
            MessageImpl message = (MessageImpl) array[i];

            // lastMessage ends as the last message, in array order, whose options allow a
            // notification, and stays null if none does.
            if (message.getSendingOptions().isShowNotification() == true) {
                lastMessage = message;
            }

            // With 25 messages, 25 - 20 = 5, so indexes 0 to 4 are skipped and 5 to 24 may
            // download; a batch of 20 or fewer is eligible throughout. Only media or compound
            // content is downloaded at all.
            boolean download = !(length > 20 && length - 20 > i) && (message.getContent() instanceof MediaContent ||
                    message.getContent() instanceof CompoundContent);
            // Only the final message of the batch can carry the notify flag.
            boolean later = (length - 1 == i);

            // Only the last 20 messages of a batch get their media downloaded
            if (download) {
                // Downloads pass sync as false, and only the final message's callback may notify;
                // the others are processed with both flags off once their download completes.
                tryDownloadMedia(message, needNotify && later, false, true);
            } else if (needNotify && later) {
                // When the final message is not downloaded, the remembered lastMessage is
                // processed instead; if it is null, processMessage only logs an error.
                enqueueMessage(lastMessage, true, false);
            }
        }

        return messages;
    }

    /**
     * A fresh MessageQueue is used per call. Returns true only for image, voice or compound
     * content, where a download was started and the callback will enqueue the message; any other
     * content returns false and the caller must enqueue it.
     */
    private boolean tryDownloadMedia(MessageImpl message, boolean needNotify, boolean needSync, boolean isBatchFile) {
        boolean downloading = false;
        MessageQueue messageQueue = new MessageQueue();
        MessageNotifier.DownloadCallback callback = new MessageNotifier.DownloadCallback(message, needNotify, needSync);
        if (message.getContent() instanceof ImageContent) {
            ImageContent imageContent = (ImageContent) message.getContent();
            // Images pass their width and height along with the media ID for the download.
            messageQueue.downloadImage(message, imageContent.getWidth(), imageContent.getHeight(), imageContent.getMediaID(), callback, isBatchFile);
            downloading = true;
        } else if (message.getContent() instanceof VoiceContent) {
            VoiceContent voiceContent = (VoiceContent) message.getContent();
            messageQueue.downloadVoice(message, voiceContent.getMediaID(), callback, isBatchFile);
            downloading = true;
        } else if (message.getContent() instanceof CompoundContent) {
            ((CompoundContent) message.getContent()).autoDownloadWhenMsgReceived(message, callback);
            downloading = true;
        }
        return downloading;
    }

    private void enqueueMessage(MessageImpl msg, boolean needNotify, boolean needSync) {
        // While stopped the message is stored with its flags for start() to replay; while running
        // it is processed on the calling thread.
        if (!running.get()) {
            Logger.debug(TAG, new StringBuilder(STRINGS[52]).append(pendingQueue.size).toString());
            pendingQueue.offer(new PendingMessage(msg, needNotify, needSync));
        } else {
            Logger.debug(TAG, STRINGS[51]);
            processMessage(msg, needNotify, needSync);
        }
    }

    /**
     * Holds the arguments of one deferred processMessage call until start() drains the queue.
     */
    private final class PendingMessage {
        public MessageImpl message;
        boolean needNotify;
        boolean needSync;

        public PendingMessage(MessageImpl message, boolean needNotify, boolean needSync) {
            this.message = message;
            this.needNotify = needNotify;
            this.needSync = needSync;
        }
    }

    private final class DownloadCallback extends DownloadCompletionCallback{

        private MessageImpl message;
        private boolean needNotify = true;
        private boolean needSync = true;

        /**
         * The constructor overwrites both true defaults with the values of the call that started
         * the download.
         */
        DownloadCallback(MessageImpl message, boolean needNotify, boolean needSync) {
            super(false);
            this.message = message;
            this.needNotify = needNotify;
            this.needSync = needSync;
        }

        @Override
        public void onComplete(int status, String desc, File file) {
            String targetId = this.message.getTargetID();
            ConversationType ct = this.message.getTargetType();

            // Get conversation for handling download completion
            ConversationImpl conv = ConversationManager.getInstance()
                    .getConversation(ct, targetId, this.message.getTargetAppKey());

            // Without a conversation the message is never enqueued, so it gets no processing or
            // notification.
            if (conv == null) {
                Logger.warn(DOWNLOAD_STRINGS[1], DOWNLOAD_STRINGS[0]);
                return;
            }

            // Compound content will invoke setLocalPath when it's parsed during downloading
            if (!(this.message.getContent() instanceof CompoundContent)) {
                MessageStatus ms = MessageStatus.receive_success;
                if (status == 0) {
                    switch (this.message.getContentType()) {
                        case image:
                            ((ImageContent) this.message.getContent()).setLocalThumbnailPath(file.getAbsolutePath());
                            break;
                        case voice:
                            ((VoiceContent) this.message.getContent()).setLocalPath(file.getAbsolutePath());
                            break;
                        default:
                            break;
                    }
                    conv.updateMessageContent(this.message, this.message.getContent());
                } else {
                    ms = MessageStatus.receive_fail;
                }

                // Only received messages get their status changed; messages sent by this user keep
                // theirs.
                if (MessageDirect.receive == this.message.getDirect()) {
                    conv.updateMessageStatus(this.message, ms);
                }
            }

            // Enqueued whether or not the download succeeded, so a failed download still leads to
            // processing and possibly a notification.
            enqueueMessage(this.message, this.needNotify, this.needSync);
        }
    }
}
