package cn.jpush.im.android;

import android.content.Context;

import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.conversation.ConversationManager;

/** The library's process-wide state: the app context, the focused conversation, the total unread count. */
public final class IMContext {
    /** The application context given at init. */
    public static Context context;
    /** When set, no message notification is shown. */
    public static boolean suppressNotification;
    /** The conversation the user is in: a username and app key, or a group id; null for none. */
    public static String currentTarget;

    private static int totalUnreadCount;

    private IMContext() {
    }

    /** Adds to the unread count over all conversations that are not no-disturb. */
    public static synchronized void changeTotalUnreadCount(int delta) {
        totalUnreadCount = Math.max(0, totalUnreadCount + delta);
    }

    public static synchronized int getTotalUnreadCount() {
        return totalUnreadCount;
    }

    /** Counts the total again, after a no-disturb flag changed. */
    public static void notifyNoDisturbChanged() {
        int total = 0;
        for (ConversationImpl conversation : ConversationManager.getInstance().getAllConversations()) {
            if (!conversation.isNoDisturb()) {
                total += conversation.getUnReadMsgCnt();
            }
        }
        synchronized (IMContext.class) {
            totalUnreadCount = total;
        }
    }
}
