package imserver;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.protocol.model.ContentProto;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.protocol.model.MessageProto;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/*
 * Stand-in for the IM server, which the library reaches through the push-core connection (JCoreInterface).
 * A small in-memory server: it holds users, groups, chat rooms, the users' contact lists, media and the
 * messages it delivered, answers the library's requests (JSON in, JSON out) from what it holds, and pushes
 * messages and events to the client that is logged in. Tests and the example seed it; reset() empties it.
 */
public final class ImServer {
    public static final int ERROR_LOGIN = 801003;
    public static final int ERROR_NOT_LOGGED_IN = 800012;
    public static final int ERROR_NO_USER = 898002;
    public static final int ERROR_NO_GROUP = 898005;
    public static final int ERROR_NO_MESSAGE = 855001;
    public static final int ERROR_NOT_SENDER = 855002;
    public static final int ERROR_NO_MEDIA = 856001;
    public static final int ERROR_BAD_REQUEST = 899000;

    private static final List<String> GENDERS = Arrays.asList("unknown", "male", "female");

    /** A user: credentials, profile (keyed by the client's UserInfo field names) and contact lists. */
    public static final class User {
        public final long uid;
        public final String username;
        public String password;
        /** The user's app; null for the app on the connection. */
        public String appKey;
        public final Map<String, String> profile = new LinkedHashMap<String, String>();
        public int mtime = now();
        /** Friend uid to {note name, note text}. */
        public final Map<Long, String[]> friends = new LinkedHashMap<Long, String[]>();
        public final Set<Long> blacklist = new LinkedHashSet<Long>();
        public final Set<Long> noDisturbUsers = new LinkedHashSet<Long>();
        public final Set<Long> noDisturbGroups = new LinkedHashSet<Long>();
        public final Set<Long> blockedGroups = new LinkedHashSet<Long>();
        public boolean noDisturbGlobal;

        User(long uid, String username, String password) {
            this.uid = uid;
            this.username = username;
            this.password = password;
        }
    }

    public static final class Group {
        public final long gid;
        public long ownerUid;
        public String name;
        public String desc = "";
        public String avatar;
        public int maxMembers = 500;
        public int flag;
        public int level = 1;
        public final Set<Long> members = new LinkedHashSet<Long>();
        public final Set<Long> silenced = new LinkedHashSet<Long>();
        public final Set<Long> keepers = new LinkedHashSet<Long>();

        Group(long gid) {
            this.gid = gid;
        }
    }

    public static final class ChatRoom {
        public final long id;
        public final long ownerUid;
        public final long createTime = System.currentTimeMillis();
        public String name;
        public String desc;
        public int maxMembers;
        public int totalMembers = 1;

        ChatRoom(long id, long ownerUid) {
            this.id = id;
            this.ownerUid = ownerUid;
        }
    }

    /** A message the server delivered; raw ones have no type. */
    private static final class Delivered {
        final long id;
        final long fromUid;
        final long ctime;
        final ConversationType type;
        /** The receiving user, group or room. */
        final long target;
        final String body;
        boolean retracted;
        /** Reader uid to the time they reported it read. */
        final Map<Long, Long> readers = new LinkedHashMap<Long, Long>();

        Delivered(long id, long fromUid, long ctime, ConversationType type, long target, String body) {
            this.id = id;
            this.fromUid = fromUid;
            this.ctime = ctime;
            this.type = type;
            this.target = target;
            this.body = body;
        }
    }

    private static final Map<Long, User> USERS = new LinkedHashMap<Long, User>();
    private static final Map<Long, Group> GROUPS = new LinkedHashMap<Long, Group>();
    private static final Map<Long, ChatRoom> ROOMS = new LinkedHashMap<Long, ChatRoom>();
    private static final Map<String, byte[]> MEDIA = new HashMap<String, byte[]>();
    private static final Map<Long, Delivered> MESSAGES = new LinkedHashMap<Long, Delivered>();
    private static long nextUid;
    private static long nextGid;
    private static long nextRoomId;
    private static long nextMsgId;
    private static long lastCtime;
    private static long sessionUid;
    private static String sessionId;

    static {
        reset();
    }

    private ImServer() {
    }

    /** Forgets everything, the session included. */
    public static synchronized void reset() {
        USERS.clear();
        GROUPS.clear();
        ROOMS.clear();
        MEDIA.clear();
        MESSAGES.clear();
        nextUid = 10001; // 1 marks "everyone" in @ lists
        nextGid = 30000001;
        nextRoomId = 50000001;
        nextMsgId = 70000001;
        lastCtime = 0;
        sessionUid = 0;
        sessionId = null;
    }

    // ---- seeding ----

    public static synchronized long addUser(String username, String password, String nickname) {
        if (findUser(username, null) != null) {
            throw new IllegalArgumentException("user exists: " + username);
        }
        User user = new User(nextUid++, username, password);
        user.profile.put("nickname", nickname);
        USERS.put(user.uid, user);
        return user.uid;
    }

    /** The owner is a member; so are the given users. */
    public static synchronized long createGroup(long ownerUid, String name, long... memberUids) {
        Group group = new Group(nextGid++);
        group.ownerUid = user(ownerUid).uid;
        group.name = name;
        group.members.add(ownerUid);
        for (long uid : memberUids) {
            group.members.add(user(uid).uid);
        }
        GROUPS.put(group.gid, group);
        return group.gid;
    }

    public static synchronized long createChatRoom(long ownerUid, String name, String desc, int maxMembers) {
        ChatRoom room = new ChatRoom(nextRoomId++, user(ownerUid).uid);
        room.name = name;
        room.desc = desc;
        room.maxMembers = maxMembers;
        ROOMS.put(room.id, room);
        return room.id;
    }

    public static synchronized void addFriend(long uid, long friendUid, String noteName, String noteText) {
        user(uid).friends.put(user(friendUid).uid, new String[]{noteName, noteText});
    }

    public static synchronized void addToBlacklist(long uid, long otherUid) {
        user(uid).blacklist.add(user(otherUid).uid);
    }

    public static synchronized void setUserNoDisturb(long uid, long otherUid) {
        user(uid).noDisturbUsers.add(user(otherUid).uid);
    }

    public static synchronized void setGroupNoDisturb(long uid, long gid) {
        user(uid).noDisturbGroups.add(group(gid).gid);
    }

    public static synchronized void setGlobalNoDisturb(long uid, boolean on) {
        user(uid).noDisturbGlobal = on;
    }

    public static synchronized void blockGroup(long uid, long gid) {
        user(uid).blockedGroups.add(group(gid).gid);
    }

    /** Keeps the bytes; returns their media id. */
    public static synchronized String putMedia(byte[] data) {
        String mediaId = "media/" + UUID.randomUUID();
        MEDIA.put(mediaId, data.clone());
        return mediaId;
    }

    public static synchronized User user(long uid) {
        User user = USERS.get(uid);
        if (user == null) {
            throw new IllegalArgumentException("no user " + uid);
        }
        return user;
    }

    public static synchronized Group group(long gid) {
        Group group = GROUPS.get(gid);
        if (group == null) {
            throw new IllegalArgumentException("no group " + gid);
        }
        return group;
    }

    /** The uid logged in over the connection, 0 if none. */
    public static synchronized long sessionUid() {
        return sessionUid;
    }

    // ---- requests ----

    /** Answers a request of the connection: JSON in, JSON out with "code" (0 for success) and "message". */
    public static synchronized String handle(String command, String json) {
        JsonObject reply;
        try {
            JsonObject request = json == null || json.isEmpty() ? new JsonObject()
                    : JsonParser.parseString(json).getAsJsonObject();
            if ("login".equals(command)) {
                reply = login(request);
            } else if (sessionUid == 0 || request.has("session") && !sessionId.equals(text(request, "session"))) {
                reply = error(ERROR_NOT_LOGGED_IN, "not logged in");
            } else {
                reply = answer(command, request, USERS.get(sessionUid));
            }
        } catch (RuntimeException e) {
            reply = error(ERROR_BAD_REQUEST, "bad request: " + e);
        }
        return reply.toString();
    }

    private static JsonObject login(JsonObject request) {
        User user = findUser(text(request, "username"), null);
        if (user == null || !user.password.equals(text(request, "password"))) {
            return error(ERROR_LOGIN, "invalid username or password");
        }
        sessionUid = user.uid;
        sessionId = UUID.randomUUID().toString();
        JsonObject reply = ok();
        reply.addProperty("uid", user.uid);
        reply.addProperty("session", sessionId);
        reply.addProperty("appkey", appKeyOf(user));
        reply.add("user", userJson(user, user));
        return reply;
    }

    private static JsonObject answer(String command, JsonObject request, User me) {
        JsonObject reply = ok();
        switch (command) {
            case "logout":
                sessionUid = 0;
                sessionId = null;
                return reply;
            case "get_users": {
                JsonArray users = new JsonArray();
                if (request.has("uids")) {
                    for (long uid : ids(request, "uids")) {
                        User user = USERS.get(uid);
                        if (user == null) {
                            return error(ERROR_NO_USER, "no user " + uid);
                        }
                        users.add(userJson(user, me));
                    }
                } else {
                    User user = findUser(text(request, "username"), text(request, "appkey"));
                    if (user == null) {
                        return error(ERROR_NO_USER, "no user " + text(request, "username"));
                    }
                    users.add(userJson(user, me));
                }
                reply.add("users", users);
                return reply;
            }
            case "get_group": {
                Group group = GROUPS.get(request.get("gid").getAsLong());
                if (group == null) {
                    return error(ERROR_NO_GROUP, "no group " + request.get("gid"));
                }
                boolean withMembers = request.has("members") && request.get("members").getAsBoolean();
                reply.add("group", groupJson(group, me, withMembers));
                if (withMembers) {
                    reply.add("members", usersJson(group.members, me));
                }
                return reply;
            }
            case "get_groups": {
                JsonArray groups = new JsonArray();
                for (long gid : ids(request, "gids")) {
                    if (GROUPS.containsKey(gid)) {
                        groups.add(groupJson(GROUPS.get(gid), me, false));
                    }
                }
                reply.add("groups", groups);
                return reply;
            }
            case "get_chatrooms": {
                JsonArray rooms = new JsonArray();
                for (long id : ids(request, "ids")) {
                    if (ROOMS.containsKey(id)) {
                        rooms.add(roomJson(ROOMS.get(id)));
                    }
                }
                reply.add("rooms", rooms);
                return reply;
            }
            case "get_friends":
                reply.add("users", usersJson(me.friends.keySet(), me));
                return reply;
            case "get_blacklist":
                reply.add("users", usersJson(me.blacklist, me));
                return reply;
            case "get_nodisturb":
                reply.add("users", usersJson(me.noDisturbUsers, me));
                reply.add("groups", groupsJson(me.noDisturbGroups, me));
                reply.addProperty("global", me.noDisturbGlobal ? 1 : 0);
                return reply;
            case "get_blocked_groups":
                reply.add("groups", groupsJson(me.blockedGroups, me));
                return reply;
            case "report_read":
                reply.add("msg_ids", reportRead(me, ConversationType.valueOf(text(request, "target_type")),
                        text(request, "target_id"), request.get("count").getAsInt()));
                return reply;
            case "retract": {
                Delivered message = MESSAGES.get(request.get("msg_id").getAsLong());
                if (message == null || message.retracted) {
                    return error(ERROR_NO_MESSAGE, "no such message to retract");
                }
                if (message.fromUid != me.uid) {
                    return error(ERROR_NOT_SENDER, "only the sender may retract a message");
                }
                message.retracted = true;
                return reply;
            }
            case "download": {
                byte[] data = MEDIA.get(text(request, "media_id"));
                if (data == null) {
                    return error(ERROR_NO_MEDIA, "no media " + text(request, "media_id"));
                }
                reply.addProperty("data", Base64.getEncoder().encodeToString(data));
                return reply;
            }
            default:
                return error(ERROR_BAD_REQUEST, "unknown command " + command);
        }
    }

    /** Marks the latest count messages that the user received in the conversation read; returns those newly read. */
    private static JsonArray reportRead(User me, ConversationType type, String target, int count) {
        JsonArray read = new JsonArray();
        List<Delivered> all = new ArrayList<Delivered>(MESSAGES.values());
        for (int i = all.size() - 1; i >= 0 && count > 0; i--) {
            Delivered message = all.get(i);
            if (message.type != type || message.fromUid == me.uid || message.retracted) {
                continue;
            }
            boolean inConversation = type == ConversationType.single
                    ? message.target == me.uid && USERS.get(message.fromUid).username.equals(target)
                    : String.valueOf(message.target).equals(target);
            if (inConversation) {
                count--;
                if (message.readers.put(me.uid, System.currentTimeMillis()) == null) {
                    read.add(message.id);
                }
            }
        }
        return read;
    }

    // ---- pushes ----

    /** Records a message; returns its id. Target: a username (single), or a group or room id as text. */
    public static synchronized long storeMessage(long fromUid, ConversationType targetType, String target,
                                                 String msgType, String msgBodyJson) {
        User from = user(fromUid);
        JsonObject body = new JsonObject();
        body.addProperty("version", 1);
        body.addProperty("target_type", targetType.toString());
        body.addProperty("target_id", target);
        long targetId;
        if (targetType == ConversationType.single) {
            User to = findUser(target, null);
            if (to == null) {
                throw new IllegalArgumentException("no user " + target);
            }
            targetId = to.uid;
            body.addProperty("target_name", displayName(to));
            body.addProperty("target_appkey", appKeyOf(to));
        } else {
            targetId = Long.parseLong(target);
            body.addProperty("target_name", targetType == ConversationType.group ? group(targetId).name
                    : room(targetId).name);
            body.addProperty("target_appkey", "");
        }
        body.addProperty("from_id", from.username);
        body.addProperty("from_name", displayName(from));
        body.addProperty("from_appkey", appKeyOf(from));
        body.addProperty("sui_mtime", from.mtime);
        body.addProperty("msg_type", msgType);
        body.add("msg_body", JsonParser.parseString(msgBodyJson));
        return record(fromUid, targetType, targetId, body.toString()).id;
    }

    /** Records a message and pushes it when the logged-in user receives it (a member of a group; any user of a room). */
    public static long sendMessage(long fromUid, ConversationType targetType, String target, String msgType,
                                   String msgBodyJson) {
        MessageProto.SendMessagePacket packet = null;
        long msgId;
        synchronized (ImServer.class) {
            msgId = storeMessage(fromUid, targetType, target, msgType, msgBodyJson);
            Delivered message = MESSAGES.get(msgId);
            boolean receiver = targetType == ConversationType.chatroom
                    || targetType == ConversationType.single && message.target == sessionUid
                    || targetType == ConversationType.group && group(message.target).members.contains(sessionUid);
            if (receiver) {
                packet = packet(message);
            }
        }
        if (packet != null) {
            push(JCoreInterface.CMD_MESSAGE, packet.toByteArray());
        }
        return msgId;
    }

    /** Records the body text as it is and pushes it to the logged-in client; returns its id. */
    public static long sendRaw(long fromUid, String body) {
        MessageProto.SendMessagePacket packet;
        synchronized (ImServer.class) {
            packet = packet(record(fromUid, null, 0, body));
        }
        push(JCoreInterface.CMD_MESSAGE, packet.toByteArray());
        return packet.getMsgId();
    }

    /** Pushes a recorded message as a content message; false when no client took it. */
    public static boolean pushContent(long msgId) {
        ContentProto.ContentMessage content;
        synchronized (ImServer.class) {
            Delivered message = MESSAGES.get(msgId);
            content = ContentProto.ContentMessage.newBuilder().setMsgId(message.id).setFromUid(message.fromUid)
                    .setCtime(message.ctime).setContent(ByteString.copyFromUtf8(message.body))
                    .setData(ByteString.copyFromUtf8(senderAppKey(message))).build();
        }
        return push(JCoreInterface.CMD_CONTENT_MESSAGE, content.toByteArray());
    }

    /**
     * Pushes recorded messages of one conversation as a batch: the given offline ones, the others as roaming ones,
     * with the unread counts of the logged-in user's own messages.
     */
    public static boolean pushBatch(List<Long> msgIds, Collection<Long> offlineIds) {
        MessageProto.MessageBatch.Builder batch = MessageProto.MessageBatch.newBuilder();
        synchronized (ImServer.class) {
            batch.setUid(sessionUid);
            for (long msgId : msgIds) {
                Delivered message = MESSAGES.get(msgId);
                batch.addMessages(packet(message));
                if (offlineIds.contains(msgId)) {
                    batch.addOfflineMsgIds(msgId);
                } else {
                    batch.addRoamingMsgIds(msgId);
                }
                if (message.fromUid == sessionUid && (message.type == ConversationType.single
                        || message.type == ConversationType.group)) {
                    int receivers = message.type == ConversationType.single ? 1 : group(message.target).members.size() - 1;
                    long mtime = message.ctime;
                    for (long time : message.readers.values()) {
                        mtime = Math.max(mtime, time);
                    }
                    batch.addUnreadInfos(GroupProto.UnreadInfo.newBuilder().setMsgId(msgId).setMtime(mtime)
                            .setUnreadCount(Math.max(0, receivers - message.readers.size())));
                }
            }
        }
        return push(JCoreInterface.CMD_MESSAGE_BATCH, batch.build().toByteArray());
    }

    public static boolean pushEvents(int conversationType, boolean offline, String source,
                                     List<MessageProto.EventNotification> events) {
        return push(JCoreInterface.CMD_EVENTS, MessageProto.EventBatch.newBuilder()
                .setConversationType(conversationType).setOffline(offline).setSource(source)
                .addAllEvents(events).build().toByteArray());
    }

    private static boolean push(int command, byte[] data) {
        return sessionUid() != 0 && JCoreInterface.push(command, data);
    }

    private static Delivered record(long fromUid, ConversationType type, long target, String body) {
        lastCtime = Math.max(System.currentTimeMillis(), lastCtime + 1); // distinct, increasing times
        Delivered message = new Delivered(nextMsgId++, fromUid, lastCtime, type, target, body);
        MESSAGES.put(message.id, message);
        return message;
    }

    private static MessageProto.SendMessagePacket packet(Delivered message) {
        return MessageProto.SendMessagePacket.newBuilder().setMsgId(message.id).setFromUid(message.fromUid)
                .setCtime(message.ctime)
                .setBody(MessageProto.Payload.newBuilder().setContent(ByteString.copyFromUtf8(message.body)))
                .setRouting(MessageProto.Routing.newBuilder().setSender(message.fromUid)
                        .setSenderAppKey(senderAppKey(message)).setTarget(message.target))
                .build();
    }

    // ---- JSON ----

    /** A user as the client's UserInfo reads it; the relation fields are those of the requesting user. */
    private static JsonObject userJson(User user, User me) {
        JsonObject json = new JsonObject();
        json.addProperty("userID", user.uid);
        json.addProperty("userName", user.username);
        json.addProperty("appKey", appKeyOf(user));
        for (Map.Entry<String, String> field : user.profile.entrySet()) {
            json.addProperty(field.getKey(), field.getValue());
        }
        String gender = user.profile.containsKey("gender") ? user.profile.get("gender") : "unknown";
        json.addProperty("gender", gender);
        json.addProperty("genderString", String.valueOf(Math.max(0, GENDERS.indexOf(gender))));
        json.addProperty("mTime", user.mtime);
        String[] memo = me.friends.get(user.uid);
        json.addProperty("isFriend", memo != null);
        json.addProperty("notename", memo == null ? "" : memo[0]);
        json.addProperty("noteText", memo == null ? "" : memo[1]);
        json.addProperty("blacklist", me.blacklist.contains(user.uid) ? 1 : 0);
        json.addProperty("noDisturb", me.noDisturbUsers.contains(user.uid) ? 1 : 0);
        return json;
    }

    private static JsonArray usersJson(Collection<Long> uids, User me) {
        JsonArray users = new JsonArray();
        for (long uid : uids) {
            users.add(userJson(USERS.get(uid), me));
        }
        return users;
    }

    /** A group as the client's GroupInfo reads it: adminIds are the silenced members, friendIds the keepers. */
    private static JsonObject groupJson(Group group, User me, boolean withMembers) {
        JsonObject json = new JsonObject();
        json.addProperty("groupID", group.gid);
        json.addProperty("groupName", group.name);
        json.addProperty("groupDescription", group.desc);
        json.addProperty("groupLevel", group.level);
        json.addProperty("groupFlag", group.flag);
        json.addProperty("ownerId", group.ownerUid);
        json.addProperty("ownerName", USERS.get(group.ownerUid).username);
        json.addProperty("maxMemberCount", group.maxMembers);
        json.addProperty("noDisturb", me.noDisturbGroups.contains(group.gid) ? 1 : 0);
        json.addProperty("groupBlocked", me.blockedGroups.contains(group.gid) ? 1 : 0);
        json.addProperty("avatar", group.avatar);
        if (withMembers) {
            json.add("memberIds", idsJson(group.members));
        }
        json.add("adminIds", idsJson(group.silenced));
        json.add("friendIds", idsJson(group.keepers));
        return json;
    }

    private static JsonArray groupsJson(Collection<Long> gids, User me) {
        JsonArray groups = new JsonArray();
        for (long gid : gids) {
            groups.add(groupJson(GROUPS.get(gid), me, false));
        }
        return groups;
    }

    /** A chat room as the client's ChatRoomInfo reads it. */
    private static JsonObject roomJson(ChatRoom room) {
        JsonObject json = new JsonObject();
        json.addProperty("roomID", room.id);
        json.addProperty("name", room.name);
        json.addProperty("appkey", appKeyOf(USERS.get(room.ownerUid)));
        json.addProperty("ownerUID", room.ownerUid);
        json.addProperty("maxMemberCount", room.maxMembers);
        json.addProperty("desc", room.desc);
        json.addProperty("totalMemberCount", room.totalMembers);
        json.addProperty("createTime", room.createTime);
        return json;
    }

    private static JsonArray idsJson(Collection<Long> ids) {
        JsonArray array = new JsonArray();
        for (Long id : ids) {
            array.add(id);
        }
        return array;
    }

    private static List<Long> ids(JsonObject request, String key) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonElement id : request.getAsJsonArray(key)) {
            ids.add(id.getAsLong());
        }
        return ids;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("message", "ok");
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        return reply;
    }

    // ---- look-ups ----

    /** The user of that name in the app (empty or null: the app on the connection). */
    private static User findUser(String username, String appKey) {
        String app = appKey == null || appKey.isEmpty() ? connectedAppKey() : appKey;
        for (User user : USERS.values()) {
            if (user.username.equals(username) && appKeyOf(user).equals(app)) {
                return user;
            }
        }
        return null;
    }

    private static ChatRoom room(long id) {
        ChatRoom room = ROOMS.get(id);
        if (room == null) {
            throw new IllegalArgumentException("no chat room " + id);
        }
        return room;
    }

    private static String appKeyOf(User user) {
        return user.appKey != null ? user.appKey : connectedAppKey();
    }

    private static String senderAppKey(Delivered message) {
        User sender = USERS.get(message.fromUid);
        return sender == null ? "" : appKeyOf(sender);
    }

    private static String connectedAppKey() {
        String appKey = JCoreInterface.getAppKey();
        return appKey == null ? "" : appKey;
    }

    private static String displayName(User user) {
        String nickname = user.profile.get("nickname");
        return nickname == null || nickname.isEmpty() ? user.username : nickname;
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
