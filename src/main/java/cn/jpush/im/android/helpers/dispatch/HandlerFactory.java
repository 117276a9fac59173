/*
 * Picks an event handler for a conversation type and event type, logging both through Logger
 * before choosing. The static initializer must fill the string table and tag first, because create
 * uses both to build its log message.
 */
package cn.jpush.im.android.helpers.dispatch;

import cn.jpush.im.android.message.Logger;

/**
 * 事件Handler集合
 */
public class HandlerFactory {

    private static final String[] strings;
    private static final  String tag;

    /**
     * Always returns a new handler; no instance is cached or shared between calls.
     */
    public static EventHandler create(int conversationType, int eventType) {
        Logger.debug(tag, new StringBuilder(strings[0]).append(conversationType).append(strings[1]).append(eventType).toString());

        EventHandler handler;

        // Checks run in order and the first match wins. For example, conversation type 3 gives a
        // GroupEventBatchHandler even for an approval event. Type 5 with an approval event falls
        // through to GroupApprovalSync.
        if (3 == conversationType) {
            // 群组事件
            handler = new GroupEventBatchHandler();
        } else if (6 == conversationType || GroupApprovalSync.isApprovalEvent(eventType)) {
            // 群审批事件
            handler = new GroupApprovalSync();
        } else if (7 == conversationType || ContactListSync.isContactEventType(eventType)) {
            // 联系人列表事件
            handler = new ContactListSync();
        } else if (8 == conversationType || GroupEventHandler.isContactType(eventType)) {
            // 联系人验证事件
            handler = new GroupEventHandler();
        } else if (9 == conversationType || GroupEventHandler.isSystemType(eventType)) {
            // 系统事件
            handler = new GroupEventHandler();
        } else {
            // Types 8 and 9, and every unmatched case, end up with a GroupEventHandler.
            handler = new GroupEventHandler();
        }

        return handler;
    }

    static {
        // 解码字符串表
        String text = "";
        String[] items = new String[2];
        int index = 0;
        // A phase of -1 marks the first pass and 0 marks the second, so the loop fills exactly two
        // slots.
        int phase = -1;
        loop_label:
        for (;;) {
            char[] chars = text.toCharArray();
            for (int offset = 0; offset < chars.length; offset++) {
                int key;
                // Each char is XORed with a key that repeats every five positions.
                switch (offset % 5) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 60;
                        break;
                    case 2:
                        key = 69;
                        break;
                    case 3:
                        key = 49;
                        break;
                    default:
                        key = 64;
                }
                chars[offset] = (char) (chars[offset] ^ key);
            }
            String deobfuscated = new String(chars).intern();
            // The first pass stores slot 0 and sets up slot 1. The second pass stores slot 1 and
            // leaves the loop.
            switch (phase) {
                case 0:
                    items[index] = deobfuscated;
                    break loop_label;
                default:
                    items[index] = deobfuscated;
                    text = "";
                    index = 1;
                    phase = 0;
            }
        }
        strings = items;
        tag = HandlerFactory.class.getSimpleName();
    }
}
