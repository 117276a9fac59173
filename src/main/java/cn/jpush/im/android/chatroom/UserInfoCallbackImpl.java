package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.message.Logger;
import org.greenrobot.eventbus.EventBus;

final class UserInfoCallbackImpl extends GetUserInfoCallback {
	private static final String[] strings;
	final ConversationImpl conversation;

	UserInfoCallbackImpl(final ConversationImpl conversation) {
		super(false);
		this.conversation = conversation;
	}

	@Override
	public final void gotResult(final int responseCode, final String responseMessage, final UserInfo userInfo) {
		if (responseCode == 0) {
			((GroupMember)this.conversation.getCachedTargetInfo()).updateFrom((GroupMember) userInfo, false, false, false);
			final ConversationRefreshEvent conversationRefreshEvent = new ConversationRefreshEvent(this.conversation, ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED);
			EventBus.getDefault().post(conversationRefreshEvent);
		}
		else {
			this.conversation.clearTargetInfo();
			Logger.warn(strings[0], strings[1]);
		}
	}

	private static String decode(final String encoded, final int[] key) {
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			chars[index] = (char) (chars[index] ^ key[index % key.length]);
		}
		return new String(chars).intern();
	}

	static {
		// Each literal is XOR-decoded with a repeating five-value key.
		final int[] key = {113, 45, 105, 3, 79};
		final String[] decoded = new String[2];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("", key);
		}
		strings = decoded;
	}
}
