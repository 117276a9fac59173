/*
 * Turns group approval events of types 56, 57 and 58 into EventBus events. recordEvents only
 * gathers the sender and recipient uids of every event. syncEvents requests user info for all of
 * them in one batch, and in that batch's callback walks the messages in order. It skips any
 * already marked synced or failing the permission check, posts an approval, refusal or
 * approved-notification event by type, and marks each handled event synced. The caller's callback
 * gets code 0 once the walk ends.
 */
package cn.jpush.im.android.helpers.dispatch;

import android.text.TextUtils;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.EventSyncRecorder;
import cn.jpush.im.android.protocol.model.MessageProto;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.UserIdHelper;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupApprovalSync extends EventHandler {

    /**
     * Log texts and the JSON key for the origin event id are looked up from this table by index.
     * Every entry is built at class load with the same five key values.
     */
    private static final String[] STRINGS = {
            decode("", 9, 18, 101, 27, 49),
            decode("", 9, 18, 101, 27, 49),
            decode("", 9, 18, 101, 27, 49),
            decode("", 9, 18, 101, 27, 49),
            decode("", 9, 18, 101, 27, 49),
            decode("", 9, 18, 101, 27, 49)
    };
    private static final String tag = GroupApprovalSync.class.getSimpleName();
    /**
     * Every uid seen as sender or recipient in recorded events, deduplicated and in first-seen
     * order; it is the input to the batch user-info request.
     */
    private final Set<Long> approvalUids = new LinkedHashSet<Long>();

    // XOR-decodes an obfuscated string with a rolling five-value key
    private static String decode(String encoded, int key0, int key1, int key2, int key3, int key4) {
        // Position i uses the key chosen by i mod 5. For example, a 7-character input uses key0
        // through key4, then key0 and key1 again.
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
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
            chars[index] = (char) (key ^ chars[index]);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Only these three types have a case in syncEvents; any other type is logged there as an
     * error.
     */
    static boolean isApprovalEvent(int type) {
        return type == 56
                || type == 57
                || type == 58;
    }

    @Override
    protected final void recordEvents(String src, List<MessageProto.EventNotification> messages, int count) {
        // src and count are not used. Each call adds to the same set, so uids from several calls
        // accumulate.
        for (MessageProto.EventNotification message : messages) {
            approvalUids.add(message.getFromUid());
            approvalUids.addAll(message.getToUidList());
        }
    }

    @Override
    protected final void syncEvents(final List<MessageProto.EventNotification> messages, final BasicCallback callback) {
        // The batch response code and list are not inspected. The messages are processed when this
        // callback arrives, whatever the outcome of the batch request.
        UserIdHelper.getUserInfoList(approvalUids, new GetUserInfoListCallback(false) {
            // Message handed to the caller's callback with code 0 after all messages are walked.
            private final String resultMessage = decode("", 49, 8, 64, 17, 3);

            @Override
            public final void gotResult(int responseCode, String responseMessage, List<UserInfo> list) {
                for (MessageProto.EventNotification message : messages) {
                    // A failed check skips the message before it is marked, so it is not recorded
                    // as synced.
                    if (!PermissionChecker.check(STRINGS[4])) {
                        Logger.error(tag, STRINGS[1]);
                        continue;
                    }
                    Logger.verbose(tag, STRINGS[5] + message.getEventId());
                    // Events already marked synced under key 0 are skipped, so a redelivered event
                    // is not posted twice.
                    if (EventSyncRecorder.getInstance().isEventSynced(0L, message.getEventId())) {
                        Logger.debug(tag, STRINGS[0] + message.getEventId());
                        continue;
                    }
                    switch (message.getEventType()) {
                        case 56: {
                            GroupApprovalEvent.Builder builder = new GroupApprovalEvent.Builder();
                            // Unlike type 57, an event with no recipients builds and posts nothing
                            // here, yet it is still marked synced below.
                            if (message.getToUidList() != null && !message.getToUidList().isEmpty()) {
                                builder.setcTime(message.getEventTime())
                                        .setDesc(message.getDescription().toStringUtf8())
                                        .setEventId(message.getEventId())
                                        .setEventType(message.getEventType())
                                        .setExtra(message.getExtra())
                                        .setGid(message.getGroupId())
                                        .setFromUid(message.getFromUid())
                                        .setToUidList(message.getToUidList())
                                        .setFromGid(message.getFromGid())
                                        .setReturnCode(message.getReturnCode());
                                // The event is posted from the user-info callback so the sender's
                                // display name and app key can be filled in. If no info comes
                                // back, it is posted without them.
                                UserIdHelper.getUserInfo(message.getFromUid(), new GetUserInfoCallback() {
                                    @Override
                                    public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                                        if (null != userInfo) {
                                            builder.setFromName(userInfo.getDisplayName());
                                            builder.setFromAppKey(userInfo.getAppKey());
                                        } else {
                                            Logger.error(tag, "Unexpected - got empty userInfo");
                                        }
                                        EventBus.getDefault().post(builder.build());
                                    }
                                });
                            }
                            break;
                        }
                        case 57: {
                            GroupApprovalRefuseEvent.Builder builder = new GroupApprovalRefuseEvent.Builder();
                            builder.setcTime(message.getEventTime())
                                    .setDesc(message.getDescription().toStringUtf8())
                                    .setEventId(message.getEventId())
                                    .setEventType(message.getEventType())
                                    .setExtra(message.getExtra())
                                    .setGid(message.getGroupId())
                                    .setFromUid(message.getFromUid())
                                    .setToUidList(message.getToUidList())
                                    .setFromGid(message.getFromGid())
                                    .setReturnCode(message.getReturnCode());
                            // As with type 56, posting waits for the sender lookup; the builder is
                            // filled before the call and completed in the callback.
                            UserIdHelper.getUserInfo(message.getFromUid(), new GetUserInfoCallback() {
                                @Override
                                public void gotResult(int responseCode, String responseMessage, UserInfo userInfo) {
                                    if (null != userInfo) {
                                        builder.setFromName(userInfo.getDisplayName());
                                        builder.setFromAppKey(userInfo.getAppKey());
                                    } else {
                                        Logger.error(tag, "Unexpected - got empty userInfo");
                                    }
                                    EventBus.getDefault().post(builder.build());
                                }
                            });
                            break;
                        }
                        case 58: {
                            GroupApprovedNotificationEvent approvalEvent;
                            // The description is parsed as JSON only when non-empty. The origin
                            // event id is read when the key exists; otherwise 0 is used, so an
                            // empty description gives origin id 0.
                            String extra = message.getDescription().toStringUtf8();
                            JsonObject extraJson;
                            if (!TextUtils.isEmpty(extra) && (extraJson = ExtrasUtil.fromJson(extra, JsonObject.class)).has(STRINGS[3])) {
                                long originEventId = extraJson.getAsJsonPrimitive(STRINGS[3]).getAsLong();
                                approvalEvent = new GroupApprovedNotificationEvent(false, originEventId, message.getFromGid(), message.getFromUid(), message.getToUidList());
                            } else {
                                approvalEvent = new GroupApprovedNotificationEvent(false, 0L, message.getFromGid(), message.getFromUid(), message.getToUidList());
                            }
                            // Posted directly, with no user lookup, right after it is built.
                            EventBus.getDefault().post(approvalEvent);
                            break;
                        }
                        default:
                            // Unknown types are logged but still marked synced, so a later pass
                            // skips them.
                            Logger.error(tag, STRINGS[2] + message.getEventType());
                    }
                    // The mark is set as soon as the event is handed off; it does not wait for the
                    // user-info callbacks of types 56 and 57.
                    EventSyncRecorder.getInstance().markEventSynced(0L, message.getEventId(), message.getEventTime());
                }
                // Reports code 0 even when some messages were skipped or the batch request failed.
                PermissionChecker.invokeCallback(callback, 0, resultMessage);
            }
        });
    }
}
