package cn.jpush.im.android.chatroom;

import android.content.ContentValues;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.AppContext;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.content.CustomContent;
import cn.jpush.im.android.api.content.FileContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.LocationContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.MessageReceiptStatusChangeEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ConversationManager;
import cn.jpush.im.android.conversation.DatabaseHelper;
import cn.jpush.im.android.conversation.GroupDao;
import cn.jpush.im.android.conversation.MessageDbManager;
import cn.jpush.im.android.conversation.ReceiptHelper;
import cn.jpush.im.android.conversation.UserStore;
import cn.jpush.im.android.helpers.ConversationHelper;
import cn.jpush.im.android.helpers.sync.model.TargetAware;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.protocol.model.GroupProto;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ConversationImpl extends Conversation implements TargetAware, Serializable {
	private static final String[] strings;
	private static final String[] roamingStrings;
	private static final Object lock;
	private Set<Long> messageIdSet = null;
	protected String ownerAppKey;
	private String ownerName;
	private String targetDisplayName;
	protected String targetAppKey;
	private long readPointer;

	public ConversationImpl() {
		this.targetDisplayName = "";
		this.targetAppKey = "";
		this.readPointer = 0;
		this.id = UUID.randomUUID().toString();
	}

	// Records the server ids of the given messages in the owner's id set.
	private AsyncResult persistMessageIds(final Collection collection) {
		if (collection != null && !collection.isEmpty()) {
			if (this.messageIdSet == null) {
				this.messageIdSet = ReceiptHelper.loadMessageIds(this.ownerName);
			}
			PermissionChecker.cacheIdSet(this.messageIdSet, this.ownerName);
			return ReceiptHelper.saveMessageIds(this, collection, this.ownerName);
		}
		return AsyncResult.forResult(null);
	}

	private Message createAndSendMessage(final MessageContent content, final List<UserInfo> users, final boolean isAtAll, final String messageExtra) {
		if (!PermissionChecker.check(strings[42], null)) {
			return null;
		}
		if (content == null) {
			Logger.error(strings[2], strings[41]);
			return null;
		}
		List<Long> list = null;
		if (users != null && !users.isEmpty() && this.type == ConversationType.group) {
			list = new ArrayList<Long>();
			for (final UserInfo u : users) {
				list.add(u.getUserID());
			}
		}
		if (isAtAll) {
			list = new ArrayList<Long>();
			list.add(1L);
		}
		final int isAtNotSpecified = !TextUtils.isEmpty(messageExtra) ? 1 : 0;
		final long createTime = PermissionChecker.currentTimeMillis();
		if (!PermissionChecker.check(strings[42], null)) {
			return null;
		}
		if (content == null) {
			Logger.error(strings[2], strings[41]);
			return null;
		}
		String fromName = null;
		if (!TextUtils.isEmpty(messageExtra)) {
			fromName = messageExtra;
		}
		else {
			final GroupMember myInfo = (GroupMember) JMessageClient.getMyInfo();
			if (myInfo != null) {
				fromName = myInfo.getDisplayName(false);
			}
		}
		final String fromUser = AppContext.getMyUsername();
		if (TextUtils.isEmpty(this.targetDisplayName)) {
			this.targetDisplayName = this.resolveTargetName();
		}
		final MessageImpl message = this.buildMessage(MessageDirect.send, content, fromName, fromUser, JCoreInterface.getAppKey(), createTime, 0L, "", list);
		message.setAtNotSpecified(isAtNotSpecified);
		this.saveMessage(message);
		return message;
	}

	private MessageImpl buildMessage(final MessageDirect direct, final MessageContent messageContent, final String fromName, final String fromUser, final String fromAppKey, final long time, final long serverId, final String guid, final List<Long> atList) {
		if (TextUtils.isEmpty(this.targetDisplayName)) {
			this.targetDisplayName = this.resolveTargetName();
		}
		final MessageImpl message = new MessageImpl(direct, messageContent, fromUser, fromAppKey, fromName, this.targetId, this.targetAppKey, this.targetDisplayName, this.type, atList);
		message.init();
		message.setServerMessageId(serverId);
		message.guid = guid;
		if (0L == time) {
			message.setCreateTime(PermissionChecker.currentTimeMillis());
		}
		else {
			message.setCreateTime(time);
		}
		message.setTargetInfo(this.getTargetInfo());
		return message;
	}

	private void updateUnreadCount(final int previousCount, final int unReadMsgCnt) {
		this.setUnReadMessageCnt(unReadMsgCnt);
		if (previousCount != unReadMsgCnt) {
			EventBus.getDefault().post(new ConversationRefreshEvent(this, ConversationRefreshEvent.Reason.UNREAD_CNT_UPDATED));
		}
		if (unReadMsgCnt <= 0) {
			MessageNotifier.getInstance().cancelNotification(this.getTargetId(), this.getTargetAppKey());
		}
		Logger.debug(strings[2], strings[71] + this.unReadMsgCnt);
	}

	private boolean updateMessageReceipt(final long serverMessageId, final int unreceiptCnt, final long unreceiptMtime) {
		if (PermissionChecker.check(strings[0], null)) {
			try {
				return MessageDbManager.updateUnreceipt(this.ownerAppKey, serverMessageId, unreceiptCnt, unreceiptMtime);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	private List<Long> getMessageIdsPage(final int offset) {
		if (PermissionChecker.check(strings[46], null)) {
			try {
				return MessageDbManager.queryServerMessageIds(offset, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	// Lets the info callbacks read and reset the inherited target info.
	public final Object getCachedTargetInfo() {
		return this.targetInfo;
	}

	final void clearTargetInfo() {
		this.targetInfo = null;
	}

	public AsyncResult<Long> addReceivedMessageId(final long serverMessageId, final long timestamp) {
		if (this.messageIdSet == null) {
			this.messageIdSet = ReceiptHelper.loadMessageIds(this.ownerName);
		}
		PermissionChecker.cacheIdSet(this.messageIdSet, this.ownerName);
		if (this.messageIdSet.add(serverMessageId)) {
			return ReceiptHelper.saveMessageId(serverMessageId, timestamp, this.ownerName);
		}
		return null;
	}

	public AsyncResult<Void> updateReceiptStatuses(final Collection<GroupProto.UnreadInfo> collection) {
		if (PermissionChecker.check(strings[17], null)) {
			for (final GroupProto.UnreadInfo unreadInfo : collection) {
				final MessageImpl latest = (MessageImpl)this.getLatestMessage();
				if (latest != null && unreadInfo.getMsgId() == latest.getServerMessageId()) {
					latest.setUnreceiptCnt(unreadInfo.getUnreadCount());
					latest.setUnreceiptMtime(unreadInfo.getMtime());
				}
			}
			try {
				return MessageDbManager.updateReceipts(this.ownerAppKey, collection).continueWith(new Continuation() {
					@Override
					public final Object then(final AsyncResult asyncResult) throws Exception {
						final List<Message> list = (List<Message>)asyncResult.getResult();
						if (list != null && !list.isEmpty()) {
							EventBus.getDefault().post(new MessageReceiptStatusChangeEvent(ConversationImpl.this, list));
						}
						return null;
					}
				});
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	public final Message receiveMessage(final MessageContent messageContent, final String fromName, final String fromUser, final String fromAppKey, final long createTime, final long serverId, final String guid) {
		if (PermissionChecker.check(strings[13], null)) {
			if (messageContent == null || TextUtils.isEmpty(fromUser)) {
				Logger.error(strings[2], strings[12] + messageContent + strings[11] + fromUser);
				return null;
			}
			final MessageImpl message = this.buildMessage(MessageDirect.receive, messageContent, fromName, fromUser, fromAppKey, createTime, serverId, guid, null);
			message.setAtNotSpecified(0);
			this.saveMessage(message);
			return message;
		}
		return null;
	}

	protected Message saveMessage(final MessageImpl message) {
		MessageDbManager.insertMessage(message, this.ownerAppKey);
		if (message.getCreateTime() >= this.getLastMsgDate()) {
			ConversationManager.getInstance().updateLatestMessage(this.type, this.targetId, this.targetAppKey, message);
		}
		return message;
	}

	public final MessageImpl appendMessage(final MessageImpl message, final boolean increaseUnread) {
		if (increaseUnread) {
			this.addUnreadCount(1);
		}
		return (MessageImpl)this.saveMessage(message);
	}

	protected String resolveTargetName() {
		String nickname = "";
		if (ConversationType.single == this.type) {
			final GroupMember user = UserStore.getInstance().getUserByName(this.targetId, this.targetAppKey);
			if (user != null) {
				nickname = user.getDisplayName(false);
			}
			else {
				nickname = this.targetId;
			}
		}
		else if (ConversationType.group == this.type) {
			try {
				final GroupInfo groupInfo = GroupDao.getGroup(Long.parseLong(this.targetId));
				if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
					nickname = groupInfo.getGroupName();
				}
			}
			catch (NumberFormatException ex) {
				Logger.error(strings[2], strings[7]);
			}
		}
		return nickname;
	}

	public final List<MessageImpl> syncRoamingMessages(final long uid, final List<MessageImpl> list, final Collection<Long> offlineIds, final Collection<Long> roamingIds, final MessageImpl latest, final int unreadIncrement) {
		if (PermissionChecker.check(strings[68], null)) {
			this.addUnreadCount(unreadIncrement);
			final AsyncResult insertResult = MessageDbManager.insertMessages(uid, list, this.ownerAppKey);
			if (latest.getCreateTime() >= this.getLastMsgDate()) {
				ConversationManager.getInstance().updateLatestMessage(this.type, this.targetId, this.targetAppKey, latest);
			}
			insertResult.continueWith(new Continuation<Void, Object>() {
				@Override
				public final Object then(final AsyncResult<Void> asyncResult) throws Exception {
					if (uid != AppContext.getMyUid()) {
						Logger.warn(roamingStrings[1], roamingStrings[0]);
						return null;
					}
					ConversationImpl.this.persistMessageIds(list);
					if (!offlineIds.isEmpty() && list != null) {
						final ArrayList<Message> offlineMessages = new ArrayList<Message>();
						for (final MessageImpl message : list) {
							if (offlineIds.contains(message.getServerMessageId())) {
								offlineMessages.add(message);
							}
						}
						EventBus.getDefault().post(new OfflineMessageEvent(ConversationImpl.this, offlineMessages));
					}
					if (!roamingIds.isEmpty()) {
						EventBus.getDefault().post(new ConversationRefreshEvent(ConversationImpl.this, ConversationRefreshEvent.Reason.MSG_ROAMING_COMPLETE));
					}
					return null;
				}
			});
			return list;
		}
		return null;
	}

	public final void setLastMsgDate(final long lastMsgDate) {
		this.lastMsgDate = lastMsgDate;
	}

	public final void setLatestType(final ContentType latestType) {
		this.latestType = latestType;
	}

	public final void setType(final ConversationType type) {
		this.type = type;
	}

	public final void setLatestMessage(final Message latestMessage) {
		this.latestMessage = latestMessage;
	}

	public void setOwnerAppKey(final String ownerAppKey) {
		this.ownerAppKey = ownerAppKey;
	}

	protected boolean addUnreadCount(final int increment) {
		boolean updated = false;
		if (PermissionChecker.check(strings[38], null)) {
			boolean result;
			if (increment == 0) {
				result = false;
			}
			else {
				synchronized (ConversationImpl.lock) {
					this.unReadMsgCnt = ConversationManager.getInstance().getUnreadCount(this.type, this.targetId, this.targetAppKey) + increment;
					if (this.unReadMsgCnt < 0) {
						this.unReadMsgCnt = 0;
					}
					Logger.debug(strings[2], strings[39] + this.unReadMsgCnt);
					if (!this.isNoDisturb()) {
						IMContext.changeTotalUnreadCount(increment);
					}
					result = ConversationManager.getInstance().updateUnreadCount(this.type, this.targetId, this.targetAppKey, this.unReadMsgCnt, false);
				}
			}
			updated = result;
		}
		return updated;
	}

	public boolean updateMessageReceipt(final Message message, final int unreceiptCnt, final long unreceiptMtime) {
		boolean updated = false;
		if (PermissionChecker.check(strings[0], null)) {
			final MessageImpl internalMessage = (MessageImpl)message;
			if (unreceiptMtime > internalMessage.getUnreceiptMtime()) {
				internalMessage.setUnreceiptCnt(unreceiptCnt);
				internalMessage.setUnreceiptMtime(unreceiptMtime);
				updated = this.updateMessageReceipt(message.getServerMessageId(), unreceiptCnt, unreceiptMtime);
			}
		}
		return updated;
	}

	public boolean updateMessageCreateTime(final Message message, final long createTime) {
		if (PermissionChecker.check(strings[58], null)) {
			try {
				((MessageImpl)message).setCreateTime(createTime);
				return MessageDbManager.updateCreateTime(this.ownerAppKey, message.getId(), createTime);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public boolean updateMessageContent(final Message message, final MessageContent content) {
		if (PermissionChecker.check(strings[1], null)) {
			try {
				if (message == null || content == null) {
					Logger.error(strings[2], strings[4] + message + strings[3] + content);
					return false;
				}
				final MessageImpl internalMessage = (MessageImpl)message;
				internalMessage.setContentType(content.getContentType());
				internalMessage.setContentTypeName(content.getContentType().toString());
				internalMessage.setContent(content);
				return MessageDbManager.updateContent(this.ownerAppKey, message.getId(), content);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public boolean updateMessageStatus(final Message message, final MessageStatus messageStatus) {
		if (PermissionChecker.check(strings[10], null)) {
			try {
				if (message == null || messageStatus == null) {
					Logger.error(strings[2], strings[9] + message + strings[8] + messageStatus);
					return false;
				}
				((MessageImpl)message).setStatus(messageStatus);
				return MessageDbManager.updateStatus(this.ownerAppKey, message.getId(), messageStatus);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public boolean updateMessageServerId(final Message message, final Long serverMessageId) {
		if (PermissionChecker.check(strings[69], null)) {
			try {
				if (message == null || 0L >= serverMessageId) {
					Logger.error(strings[2], strings[9] + message + strings[70] + serverMessageId);
					return false;
				}
				((MessageImpl)message).setServerMessageId(serverMessageId);
				return MessageDbManager.updateServerMessageId(this.ownerAppKey, message.getId(), serverMessageId);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	// Counts stored server ids newer than the read pointer, reading 100 per page.
	public synchronized int calculateUnreadCount() {
		Logger.debug(strings[2], strings[30] + this.unReadMsgCnt + strings[29] + this.readPointer);
		int offset = 0;
		final int unReadMsgCnt = this.unReadMsgCnt;
		int loop = 0;
		List<Long> list = this.getMessageIdsPage(offset);
		int count = 0;
		while (list != null && !list.isEmpty()) {
			final Iterator<Long> iterator = list.iterator();
			while (iterator.hasNext()) {
				final Long serverMessageId = iterator.next();
				Logger.debug(strings[2], strings[28] + serverMessageId + strings[29] + this.readPointer + " " + (serverMessageId > this.readPointer));
				if (serverMessageId > this.readPointer) {
					++count;
				}
				else {
					loop = 1;
					break;
				}
			}
			offset += 100;
			if (loop != 0) {
				break;
			}
			list = this.getMessageIdsPage(offset);
		}
		if (list != null) {
			this.updateUnreadCount(unReadMsgCnt, count);
		}
		return this.unReadMsgCnt;
	}

	public final void setUnReadMsgCnt(final int unReadMsgCnt) {
		this.unReadMsgCnt = unReadMsgCnt;
	}

	public final void setReadPointer(final long readPointer) {
		this.readPointer = readPointer;
	}

	public final void saveMessageContent(final Message message, final MessageContent messageContent) {
		if (PermissionChecker.check(strings[1], null)) {
			try {
				if (message == null || messageContent == null) {
					Logger.error(strings[2], strings[4] + message + strings[3] + messageContent);
				}
				else {
					((MessageImpl)message).setContent(messageContent);
					MessageDbManager.updateContent(this.ownerAppKey, message.getId(), messageContent);
				}
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
	}

	public final void saveMessageStatus(final Message message, final MessageStatus messageStatus) {
		if (PermissionChecker.check(strings[10], null)) {
			try {
				if (message == null || messageStatus == null) {
					Logger.error(strings[2], strings[9] + message + strings[8] + messageStatus);
				}
				else {
					((MessageImpl)message).setStatus(messageStatus);
					MessageDbManager.updateStatus(this.ownerAppKey, message.getId(), messageStatus);
				}
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
	}

	public void setOwnerName(final String ownerName) {
		this.ownerName = ownerName;
	}

	public boolean markMessagesRead(final Collection<Long> collection) {
		if (PermissionChecker.check(strings[54], null)) {
			for (final Long serverMessageId : collection) {
				final MessageImpl latest = (MessageImpl)this.getLatestMessage();
				if (latest != null && serverMessageId.equals(latest.getServerMessageId())) {
					latest.setHaveRead(1);
				}
			}
			try {
				final String ownerAppKey = this.ownerAppKey;
				final ContentValues contentValues = new ContentValues();
				contentValues.put(strings[50], 1);
				final boolean updated = DatabaseHelper.updateRows(ownerAppKey, contentValues, SqlUtils.buildInClause(strings[51], collection), null);
				Logger.debug(strings[49], strings[53] + collection + strings[52] + updated);
				return updated;
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public final Collection<Long> filterNewMessageIds(final Collection<Long> collection) {
		if (collection.isEmpty()) {
			Logger.debug(strings[2], strings[14]);
		}
		else {
			if (this.messageIdSet == null) {
				this.messageIdSet = ReceiptHelper.loadMessageIds(this.ownerName);
			}
			Logger.debug(strings[2], strings[16] + this.targetId + strings[15] + this.messageIdSet);
			collection.removeAll(this.messageIdSet);
		}
		return collection;
	}

	public final void addMessageId(final long serverMessageId) {
		if (this.messageIdSet == null) {
			this.messageIdSet = ReceiptHelper.loadMessageIds(this.ownerName);
		}
		this.messageIdSet.add(serverMessageId);
	}

	public final void setTargetAppKey(final String targetAppKey) {
		this.targetAppKey = targetAppKey;
	}

	@Override
	public Message createLocationMessage(final double latitude, final double longitude, final int scale, final String address) {
		return this.createSendMessage(new LocationContent(latitude, longitude, scale, address));
	}

	@Override
	public Message createSendCustomMessage(final Map<? extends String, ? extends String> map) {
		return this.createSendCustomMessage(map, null);
	}

	@Override
	public Message createSendCustomMessage(final Map<? extends String, ? extends String> map, final String customFromName) {
		final CustomContent content = new CustomContent();
		content.setAllValues(map);
		return this.createSendMessage(content, customFromName);
	}

	@Override
	public Message createSendFileMessage(final File file, final String fileName) throws FileNotFoundException, JMFileSizeExceedException {
		return this.createSendFileMessage(file, fileName, null);
	}

	@Override
	public Message createSendFileMessage(final File file, final String fileName, final String customFromName) throws FileNotFoundException, JMFileSizeExceedException {
		return this.createSendMessage(new FileContent(file, fileName), customFromName);
	}

	@Override
	public Message createSendImageMessage(final File file) throws FileNotFoundException {
		return this.createSendImageMessage(file, null);
	}

	@Override
	public Message createSendImageMessage(final File file, final String customFromName) throws FileNotFoundException {
		return this.createSendMessage(new ImageContent(file), customFromName);
	}

	@Override
	public Message createSendMessage(final MessageContent messageContent) {
		return this.createSendMessage(messageContent, null);
	}

	@Override
	public Message createSendMessage(final MessageContent messageContent, final String customFromName) {
		return this.createSendMessage(messageContent, null, customFromName);
	}

	@Override
	public Message createSendMessage(final MessageContent messageContent, final List<UserInfo> list, final String customFromName) {
		return this.createAndSendMessage(messageContent, list, false, customFromName);
	}

	@Override
	public Message createSendMessageAtAllMember(final MessageContent messageContent, final String customFromName) {
		return this.createAndSendMessage(messageContent, null, true, customFromName);
	}

	@Override
	public Message createSendTextMessage(final String text) {
		return this.createSendTextMessage(text, null);
	}

	@Override
	public Message createSendTextMessage(final String text, final String customFromName) {
		return this.createSendMessage(new TextContent(text), customFromName);
	}

	@Override
	public Message createSendVoiceMessage(final File file, final int duration) throws FileNotFoundException {
		return this.createSendVoiceMessage(file, duration, null);
	}

	@Override
	public Message createSendVoiceMessage(final File file, final int duration, final String customFromName) throws FileNotFoundException {
		return this.createSendMessage(new VoiceContent(file, duration), customFromName);
	}

	public final String getOwnerAppKey() {
		return this.ownerAppKey;
	}

	public final void setConversationId(final String id) {
		this.id = id;
	}

	@Override
	public boolean deleteAllMessage() {
		if (PermissionChecker.check(strings[43], null)) {
			try {
				final boolean deleted = MessageDbManager.deleteAllMessages(this.ownerAppKey);
				if (deleted) {
					this.resetUnreadCount();
					ConversationManager.getInstance().updateLatestMessage(this.type, this.targetId, this.targetAppKey, null);
				}
				return deleted;
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	@Override
	public boolean deleteMessage(final int messageId) {
		if (PermissionChecker.check(strings[25], null)) {
			try {
				final boolean deleted = MessageDbManager.deleteMessage(messageId, this.ownerAppKey);
				if (deleted) {
					final MessageImpl latest = MessageDbManager.queryLatestMessage(this.getTargetInfo(), this.type, this.ownerAppKey);
					ConversationManager.getInstance().updateLatestMessage(this.type, this.targetId, this.targetAppKey, latest);
				}
				return deleted;
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	public final String getOwnerName() {
		return this.ownerName;
	}

	public final void setConversationExtra(final String extra) {
		this.extra = extra;
	}

	public final long getReadPointer() {
		return this.readPointer;
	}

	public final void setTargetId(final String targetId) {
		this.targetId = targetId;
	}

	public final void setLatestText(final String latestText) {
		this.latestText = latestText;
	}

	public final boolean isNoDisturb() {
		boolean noDisturb = false;
		final Object targetInfo = this.getTargetInfo();
		if (targetInfo != null) {
			if (this.type == ConversationType.single) {
				noDisturb = (((UserInfo)targetInfo).getNoDisturb() == 1);
			}
			else if (this.type == ConversationType.group) {
				noDisturb = (((GroupInfo)targetInfo).getNoDisturb() == 1);
			}
		}
		return noDisturb;
	}

	@Override
	public List<Message> getAllMessage() {
		if (PermissionChecker.check(strings[37], null)) {
			try {
				return MessageDbManager.queryAllMessages(new ArrayList<Message>(), this.getTargetInfo(), this.type, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Message getLatestMessage() {
		if (PermissionChecker.check(strings[40], null)) {
			if (this.latestMessage != null) {
				return this.latestMessage;
			}
			try {
				final MessageImpl latest = MessageDbManager.queryLatestMessage(this.getTargetInfo(), this.type, this.ownerAppKey);
				if (latest != null) {
					latest.setTargetName(this.resolveTargetName());
				}
				return latest;
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Message getMessage(final int messageId) {
		if (PermissionChecker.check(strings[24], null)) {
			final Message latestMessage = this.getLatestMessage();
			if (latestMessage != null && latestMessage.getId() == messageId) {
				return latestMessage;
			}
			try {
				return MessageDbManager.queryMessage(messageId, this.getTargetInfo(), this.type, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public Message getMessage(final long serverMessageId) {
		if (PermissionChecker.check(strings[24], null)) {
			final Message latestMessage = this.getLatestMessage();
			if (latestMessage != null && latestMessage.getServerMessageId() == serverMessageId) {
				return latestMessage;
			}
			try {
				return MessageDbManager.queryMessageByServerId(serverMessageId, this.getTargetInfo(), this.type, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public List<Message> getMessagesFromNewest(final int offset, final int limit) {
		if (PermissionChecker.check(strings[27], null)) {
			try {
				return MessageDbManager.queryMessages(new ArrayList<Message>(), strings[26], offset, limit, this.getTargetInfo(), this.type, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public List<Message> getMessagesFromOldest(final int offset, final int limit) {
		if (PermissionChecker.check(strings[5], null)) {
			try {
				return MessageDbManager.queryMessages(new ArrayList<Message>(), strings[6], offset, limit, this.getTargetInfo(), this.type, this.ownerAppKey);
			}
			catch (SQLiteException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public String getTargetAppKey() {
		if (this.targetAppKey == null) {
			Logger.warn(ConversationImpl.strings[2], ConversationImpl.strings[36]);
			if (ConversationType.single == this.type) {
				return JCoreInterface.getAppKey();
			}
			return "";
		}
		else {
			return this.targetAppKey;
		}
	}

	@Override
	public Object getTargetInfo() {
		boolean fetchRemote = false;
		if (PermissionChecker.check(strings[19], null)) {
			fetchRemote = true;
		}
		if (this.targetInfo != null) {
			return this.targetInfo;
		}
		if (this.type == ConversationType.single) {
			this.targetInfo = UserStore.getInstance().getUserByName(this.targetId, this.targetAppKey);
			if (this.targetInfo == null) {
				Logger.debug(strings[2], strings[18]);
				final GroupMember targetInfo = new GroupMember();
				targetInfo.setUserName(this.targetId);
				targetInfo.setAppKey(this.targetAppKey);
				this.targetInfo = targetInfo;
				if (fetchRemote) {
					new GetUserInfoTask(this.targetId, this.targetAppKey, new UserInfoCallbackImpl(this), true, false, true).execute();
				}
			}
			return this.targetInfo;
		}
		if (this.type == ConversationType.group) {
			this.targetInfo = GroupDao.getGroup(Long.parseLong(this.targetId));
			if (this.targetInfo == null) {
				final GroupBean group = new GroupBean();
				group.setGroupID(Long.parseLong(this.targetId));
				this.targetInfo = group;
				if (fetchRemote) {
					new GetGroupInfoTask(Long.parseLong(this.targetId), new GroupInfoCallbackImpl(this), false).execute();
				}
			}
			return this.targetInfo;
		}
		Logger.warn(ConversationImpl.strings[2], ConversationImpl.strings[20]);
		return null;
	}

	@Override
	public String getTitle() {
		return this.title;
	}

	public final void setTargetDisplayName(final String targetDisplayName) {
		this.targetDisplayName = targetDisplayName;
	}

	public final void setTitle(final String title) {
		this.title = title;
	}

	public final void setAvatarPath(final String path) {
		if (path == null) {
			this.avatar = null;
			return;
		}
		final File file = new File(path);
		if (file.exists()) {
			this.avatar = file;
			return;
		}
		this.avatar = null;
	}

	@Override
	public synchronized boolean resetUnreadCount() {
		boolean reset = false;
		if (PermissionChecker.check(strings[35], null)) {
			final int unReadMsgCnt = this.unReadMsgCnt;
			ConversationManager.getInstance().clearUnreadCount(this.type, this.targetId, this.targetAppKey);
			if (!this.isNoDisturb()) {
				IMContext.changeTotalUnreadCount(-unReadMsgCnt);
			}
			this.unReadMsgCnt = 0;
			MessageNotifier.getInstance().cancelNotification(this.targetId, this.targetAppKey);
			if (unReadMsgCnt > 0) {
				ConversationHelper.reportReadMessages(this, unReadMsgCnt, AppContext.getSession());
			}
			reset = true;
		}
		return reset;
	}

	@Override
	public void retractMessage(final Message message, final BasicCallback basicCallback) {
		if (PermissionChecker.check(strings[55], basicCallback)) {
			if (message == null) {
				Logger.error(strings[2], strings[57]);
				PermissionChecker.invokeCallback(basicCallback, 871301, strings[56]);
				return;
			}
			ConversationHelper.retractMessage(message.getServerMessageId(), AppContext.getSession(), this, message, basicCallback);
		}
	}

	@Override
	public synchronized boolean setUnReadMessageCnt(final int count) {
		boolean updated = false;
		if (PermissionChecker.check(strings[44], null)) {
			if (count < 0) {
				Logger.warn(ConversationImpl.strings[2], ConversationImpl.strings[45]);
				return updated;
			}
			final int unReadMsgCnt = this.getUnReadMsgCnt();
			final boolean result = ConversationManager.getInstance().updateUnreadCount(this.type, this.targetId, this.targetAppKey, count, true);
			if (result) {
				if (!this.isNoDisturb()) {
					IMContext.changeTotalUnreadCount(-unReadMsgCnt);
					IMContext.changeTotalUnreadCount(count);
				}
				this.unReadMsgCnt = count;
			}
			return result;
		}
		return false;
	}

	@Override
	public String toString() {
		return strings[62] + this.type + strings[66] + this.targetId + '\'' + strings[64] + this.latestText + '\'' + strings[67] + this.latestType + strings[61] + this.lastMsgDate + strings[63] + this.unReadMsgCnt + strings[65] + this.ownerAppKey + '\'' + strings[60] + this.targetAppKey + '\'' + strings[59] + this.extra + '\'' + '}';
	}

	@Override
	public boolean updateConversationExtra(final String conversationExtra) {
		if (PermissionChecker.check(strings[48], null)) {
			if (conversationExtra == null) {
				Logger.error(strings[2], strings[47] + conversationExtra);
				return false;
			}
			return ConversationManager.getInstance().updateExtra(this.type, this.targetId, this.targetAppKey, conversationExtra);
		}
		return false;
	}

	@Override
	public boolean updateMessageExtra(final Message message, final String key, final Boolean value) {
		if (!PermissionChecker.check(strings[31], null)) {
			return false;
		}
		try {
			if (message == null || message.getContent() == null || key == null || value == null) {
				Logger.error(strings[2], strings[33] + message + strings[32] + key + strings[34] + value);
				return false;
			}
			final MessageImpl internalMessage = (MessageImpl)message;
			internalMessage.getContent().setBooleanExtra(key, value);
			return MessageDbManager.updateContent(this.ownerAppKey, message.getId(), internalMessage.getContent());
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateMessageExtra(final Message message, final String key, final Number value) {
		if (!PermissionChecker.check(strings[31], null)) {
			return false;
		}
		try {
			if (message == null || message.getContent() == null || key == null || value == null) {
				Logger.error(strings[2], strings[33] + message + strings[32] + key + strings[34] + value);
				return false;
			}
			final MessageImpl internalMessage = (MessageImpl)message;
			internalMessage.getContent().setNumberExtra(key, value);
			return MessageDbManager.updateContent(this.ownerAppKey, message.getId(), internalMessage.getContent());
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateMessageExtra(final Message message, final String key, final String value) {
		if (!PermissionChecker.check(strings[31], null)) {
			return false;
		}
		try {
			if (message == null || message.getContent() == null || key == null || value == null) {
				Logger.error(strings[2], strings[33] + message + strings[32] + key + strings[34] + value);
				return false;
			}
			final MessageImpl internalMessage = (MessageImpl)message;
			internalMessage.getContent().setStringExtra(key, value);
			return MessageDbManager.updateContent(this.ownerAppKey, message.getId(), internalMessage.getContent());
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean updateMessageExtras(final Message message, final Map<String, String> extras) {
		if (!PermissionChecker.check(strings[23], null)) {
			return false;
		}
		try {
			if (message == null || message.getContent() == null || extras == null) {
				Logger.error(strings[2], strings[22] + message + strings[21] + extras);
				return false;
			}
			final MessageImpl internalMessage = (MessageImpl)message;
			internalMessage.getContent().setExtras(extras);
			return MessageDbManager.updateContent(this.ownerAppKey, message.getId(), internalMessage.getContent());
		}
		catch (SQLiteException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	// The conversation's row key and creation time in the conversation table.
	private String key;
	private long createdAt;

	public final String getKey() {
		return this.key;
	}

	public final void setKey(final String key) {
		this.key = key;
	}

	public final long getCreatedAt() {
		return this.createdAt;
	}

	public final void setCreatedAt(final long createdAt) {
		this.createdAt = createdAt;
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
		final int[] key = {28, 125, 62, 32, 114};
		final String[] decoded = new String[72];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("", key);
		}
		strings = decoded;
		final int[] roamingKey = {78, 54, 13, 19, 104};
		final String[] roamingDecoded = new String[2];
		for (int index = 0; index < roamingDecoded.length; index++) {
			roamingDecoded[index] = decode("", roamingKey);
		}
		roamingStrings = roamingDecoded;
		lock = new Object();
	}
}
