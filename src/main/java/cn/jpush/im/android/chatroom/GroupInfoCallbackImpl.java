package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.message.Logger;
import org.greenrobot.eventbus.EventBus;

final class GroupInfoCallbackImpl extends GetGroupInfoCallback {
	private static final String[] strings;
	final ConversationImpl conversation;

	GroupInfoCallbackImpl(final ConversationImpl conversation) {
		super(false);
		this.conversation = conversation;
	}

	@Override
	public final void gotResult(final int responseCode, final String responseMessage, final GroupInfo groupInfo) {
		if (responseCode == 0) {
			((GroupBean)this.conversation.getCachedTargetInfo()).copyFrom((GroupBean)groupInfo);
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
		final int[] key = {72, 27, 55, 48, 62};
		final String[] decoded = new String[2];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("", key);
		}
		strings = decoded;
	}
}
