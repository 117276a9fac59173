package cn.jpush.im.android.message;

import cn.jpush.im.android.api.enums.ConversationType;

/** TODO(db): decodes stored texts; forgets a deleted conversation. */
public final class StringCodec {
    private StringCodec() {
    }

    public static String decode(String text) { throw new UnsupportedOperationException("TODO"); }

    public static void removeConversation(ConversationType type, String targetId, String appKey) { throw new UnsupportedOperationException("TODO"); }
}
