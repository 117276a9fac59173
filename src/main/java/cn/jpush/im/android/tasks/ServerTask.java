package cn.jpush.im.android.tasks;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.async.TaskRunner;
import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * One request to the IM server: sent on the background thread (or the caller's, when waiting for completion),
 * its reply read into a result, the result stored, and the callback told. A server error code reaches the callback
 * unchanged; a store that fails is logged, and the callback still gets what the server returned.
 */
public abstract class ServerTask<T> {
    /** The code the callback gets when the server's reply is missing or unreadable. */
    public static final int ERROR_NO_REPLY = 871311;
    private static final String TAG = "ServerTask";

    private final String command;
    private final JsonObject request;
    private final BasicCallback callback;
    private final boolean waitForCompletion;

    protected ServerTask(String command, JsonObject request, BasicCallback callback, boolean waitForCompletion) {
        this.command = command;
        this.request = request;
        this.callback = callback;
        this.waitForCompletion = waitForCompletion;
    }

    /** Reads a successful reply into the result. */
    protected abstract T read(JsonObject reply);

    /** Keeps the result in the stores. */
    protected abstract void store(T result);

    /** What the callback gets. */
    protected Object deliver(T result) {
        return result;
    }

    /** Whether the task may run; by default the library must be initialised and a user logged in. */
    protected boolean mayRun() {
        return PermissionChecker.check(command, callback);
    }

    public void execute() {
        if (!mayRun()) {
            return;
        }
        if (waitForCompletion) {
            run();
        } else {
            background(command, new Runnable() {
                @Override
                public void run() {
                    ServerTask.this.run();
                }
            });
        }
    }

    private void run() {
        JsonObject reply = call(command, request);
        int code = reply.get("code").getAsInt();
        String message = reply.has("message") ? reply.get("message").getAsString() : "";
        T result = null;
        if (code == 0) {
            try {
                result = read(reply);
            } catch (RuntimeException e) {
                Logger.error(TAG, command + ": unreadable reply " + reply, e);
                PermissionChecker.invokeCallback(callback, ERROR_NO_REPLY, "unreadable reply");
                return;
            }
            try {
                store(result);
            } catch (RuntimeException e) {
                Logger.error(TAG, command + ": storing the reply failed", e);
            }
        }
        PermissionChecker.invokeCallback(callback, code, message, code == 0 ? deliver(result) : null);
    }

    /** Sends a request through the connection and waits; a failed exchange gives a reply with ERROR_NO_REPLY. */
    public static JsonObject call(String command, JsonObject request) {
        try {
            return JsonParser.parseString(JCoreInterface.request(command, request.toString())).getAsJsonObject();
        } catch (RuntimeException e) {
            Logger.error(TAG, command + " failed", e);
            return json("code", ERROR_NO_REPLY, "message", String.valueOf(e));
        }
    }

    /** A JSON object of the keys and values given in turn. */
    public static JsonObject json(Object... keysAndValues) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.add((String) keysAndValues[i], ExtrasUtil.toJsonTree(keysAndValues[i + 1]));
        }
        return json;
    }

    /** Runs the job on the background thread; what it throws is logged. */
    public static void background(final String what, final Runnable job) {
        TaskRunner.submit(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    Logger.error(TAG, what + " failed", e);
                }
                return null;
            }
        });
    }

    /** A user of a reply; its username, app key and id are remembered. */
    public static GroupMember user(JsonElement json) {
        GroupMember user = ExtrasUtil.fromJson(json, GroupMember.class);
        UserIdHelper.saveUserId(user.getUserName(), user.getAppKey(), user.getUserID());
        return user;
    }

    public static List<GroupMember> users(JsonObject reply, String key) {
        List<GroupMember> users = new ArrayList<GroupMember>();
        for (JsonElement json : reply.getAsJsonArray(key)) {
            users.add(user(json));
        }
        return users;
    }

    public static List<GroupBean> groups(JsonObject reply, String key) {
        List<GroupBean> groups = new ArrayList<GroupBean>();
        for (JsonElement json : reply.getAsJsonArray(key)) {
            groups.add(ExtrasUtil.fromJson(json, GroupBean.class));
        }
        return groups;
    }
}
