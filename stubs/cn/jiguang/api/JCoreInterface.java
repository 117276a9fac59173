package cn.jiguang.api;

import android.content.Context;

/** TODO(server) stand-in for the push-core connection library. */
public final class JCoreInterface {
    public static final int CMD_MESSAGE = 1;
    public static final int CMD_CONTENT_MESSAGE = 2;
    public static final int CMD_MESSAGE_BATCH = 3;
    public static final int CMD_EVENTS = 4;

    private JCoreInterface() {
    }

    /** Receives what the server pushes: a command and its protobuf bytes. */
    public interface PushListener {
        void onPush(int command, byte[] data);
    }

    public static void init(Context context, PushListener listener) { throw new UnsupportedOperationException("TODO"); }

    public static String getAppKey() { throw new UnsupportedOperationException("TODO"); }

    public static long getUid() { throw new UnsupportedOperationException("TODO"); }

    public static String request(String command, String json) { throw new UnsupportedOperationException("TODO"); }
}
