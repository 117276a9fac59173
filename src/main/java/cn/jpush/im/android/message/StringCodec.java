package cn.jpush.im.android.message;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ConversationCache;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** Decodes stored (URL-encoded) texts; forgets a deleted conversation. */
public final class StringCodec {
    private StringCodec() {
    }

    /** The URL-decoded text; null stays null, a text that is not URL-encoded comes back as it is. */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    public static void removeConversation(ConversationType type, String targetId, String appKey) {
        ConversationCache.getInstance().remove(type, targetId, appKey);
    }
}
