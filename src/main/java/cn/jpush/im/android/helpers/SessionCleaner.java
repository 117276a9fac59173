package cn.jpush.im.android.helpers;

/** TODO(server): ends the logged-in session. */
public final class SessionCleaner {
    private SessionCleaner() {
    }

    public static void clearSession() { throw new UnsupportedOperationException("TODO"); }
}
