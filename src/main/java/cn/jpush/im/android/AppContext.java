/*
 * Keeps the logged-in session in static fields behind the class lock, and setSession writes all
 * four fields in one locked step. clear zeroes the session and the global no-disturb value but
 * leaves the notification flag as it was, so that flag outlives logout. getContext does not take
 * the lock and reads IMContext's field directly.
 */
package cn.jpush.im.android;

import android.content.Context;

/** The logged-in session: who is logged in, with which session and app key, and their notification settings. */
public final class AppContext {
    /** Notification flag bits: sound, vibration, lights; the top bit hides notifications. */
    public static final int FLAG_NOTIFY_DEFAULT = 1 | 2 | 4;

    /**
     * 0 means nobody is logged in; JMessageClient tests for this value before calling the server
     * and in getMyInfo.
     */
    private static long uid;
    private static String username;
    private static String session;
    private static String appKey;
    private static int noDisturbGlobal;
    /**
     * Starts at 7 with all three notify bits set, and neither clear nor setSession resets it.
     */
    private static int notificationFlag = FLAG_NOTIFY_DEFAULT;

    private AppContext() {
    }

    /**
     * Holding the class lock means a single getter never sees a field halfway written, but a
     * reader that calls two getters in a row can still see values from two different sessions.
     */
    public static synchronized void setSession(long myUid, String myUsername, String mySession, String myAppKey) {
        uid = myUid;
        username = myUsername;
        session = mySession;
        appKey = myAppKey;
    }

    /** Ends the session. */
    public static synchronized void clear() {
        // Passing uid 0 is what marks the session as ended for the rest of the code.
        setSession(0, null, null, null);
        noDisturbGlobal = 0;
    }

    public static synchronized long getMyUid() {
        return uid;
    }

    public static synchronized String getMyUsername() {
        return username;
    }

    public static synchronized String getSession() {
        return session;
    }

    public static synchronized String getAppKey() {
        return appKey;
    }

    /**
     * Null until JMessageClient.init has set IMContext.context.
     */
    public static Context getContext() {
        return IMContext.context;
    }

    public static synchronized int getNoDisturbGlobal() {
        return noDisturbGlobal;
    }

    public static synchronized void setNoDisturbGlobal(int value) {
        noDisturbGlobal = value;
    }

    public static synchronized int getNotificationFlag() {
        return notificationFlag;
    }

    public static synchronized void setNotificationFlag(int flag) {
        notificationFlag = flag;
    }
}
