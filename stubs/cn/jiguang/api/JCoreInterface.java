package cn.jiguang.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import imserver.ImServer;

/*
 * Stand-in for the push-core connection library (the maker's own; no registry serves it). The real one keeps a
 * connection to the push servers; this one hands each request to the in-memory IM server stand-in
 * (imserver.ImServer) and hands the server's pushes to the listener registered at init.
 */
public final class JCoreInterface {
    public static final int CMD_MESSAGE = 1;
    public static final int CMD_CONTENT_MESSAGE = 2;
    public static final int CMD_MESSAGE_BATCH = 3;
    public static final int CMD_EVENTS = 4;

    private static volatile PushListener listener;
    private static volatile String appKey;

    private JCoreInterface() {
    }

    /** Receives what the server pushes: a command and its protobuf bytes. */
    public interface PushListener {
        void onPush(int command, byte[] data);
    }

    /** Keeps the listener; the app key is the app manifest's meta-data IM_APPKEY. */
    public static void init(Context context, PushListener pushListener) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appKey = info.metaData == null ? null : info.metaData.getString("IM_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            appKey = null;
        }
        listener = pushListener;
    }

    public static String getAppKey() {
        return appKey;
    }

    /** The uid logged in over this connection, 0 if none. */
    public static long getUid() {
        return ImServer.sessionUid();
    }

    /** Sends a request to the server and waits for its reply. */
    public static String request(String command, String json) {
        return ImServer.handle(command, json);
    }

    /** Called by the server: hands a push to the listener; false when none is registered. */
    public static boolean push(int command, byte[] data) {
        PushListener current = listener;
        if (current == null) {
            return false;
        }
        current.onPush(command, data);
        return true;
    }
}
