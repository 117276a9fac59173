/*
 * Persists chat conversations as rows of one SQLite table and rebuilds conversation objects from
 * those rows. getOrCreate returns a cached conversation or builds a new one, resolves its title
 * and avatar, and writes its row by insert or update, either on the calling thread or through
 * chained AsyncResult continuations. The other methods read rows back into objects, or change
 * single columns through synchronous or asynchronous updates. Every row lookup uses the same
 * where-column and where-argument builders, so a conversation is matched by type and target id,
 * plus app key for non-group, non-chatroom types.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.ChatRoomConversation;
import cn.jpush.im.android.chatroom.ConversationImpl;
import cn.jpush.im.android.conversation.sql.MessageTableSql;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.message.SqlUtils;
import cn.jpush.im.android.message.StringCodec;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Has only static members; all state lives in the database, in ConversationCache and in the two
 * static fields.
 */
public final class ConversationStore {

    /**
     * Holds 62 texts picked by index throughout the class: column names, the table name, SQL
     * fragments, log tags and log messages. The same index always means the same text, so the put
     * in toContentValues and the get in cursorToConversation must use matching indexes.
     */
    private static final String[] STRINGS;
    /**
     * Guards the check-then-create sequence in getOrCreate, so two threads asking for the same
     * conversation cannot both miss the cache and both create it.
     */
    private static final Object lock;

    // the encoded texts are decoded once when the class loads
    static {
        // Fills every slot before the class is used, because all other methods index into the
        // array directly.
        String[] strings = new String[62];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = decode("");
        }
        STRINGS = strings;
        lock = new Object();
    }

    /**
     * XORs each character with one of five masks picked by its position mod 5. For example,
     * position 6 gives 6 % 5 = 1, so mask 89 is used. The result is interned, so equal texts share
     * one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 89;
                    break;
                case 2:
                    mask = 77;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 115;
                    break;
            }
            chars[index] = (char) (mask ^ chars[index]);
            index++;
        }
        return new String(chars).intern();
    }

    /**
     * Builds a decimal id from the absolute hash code of targetId followed by appKey. For example,
     * "a" and "b" join to "ab", whose hashCode is 97*31+98 = 3105, so the result is "3105". The
     * same pair always gives the same id, which keeps conversation keys stable across runs.
     */
    public static String hashKey(String targetId, String appKey) {
    	Logger.debug(STRINGS[18], STRINGS[27] + targetId + STRINGS[26] + appKey);
    	Logger.debug(STRINGS[18], STRINGS[25] + String.valueOf(Math.abs((targetId+appKey).hashCode())));
    	return String.valueOf(Math.abs((targetId+appKey).hashCode()));
    }

    /**
     * Reads the key column of every row in the conversation table; cursorToKeys closes the cursor.
     */
    public static List<String> listKeys() {
		Cursor cursor = DatabaseHelper.query(
        		STRINGS[3],
        		new String[]{
        				STRINGS[0]
        		}
			,null,null,null,null
        		);
        return cursorToKeys(cursor);
    }

    /**
     * Snapshots a conversation into column values for insert or update; later changes to the
     * object do not reach a write already built from this snapshot.
     */
    private static ContentValues toContentValues(ConversationImpl conversation) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[12], conversation.getId());
        values.put(STRINGS[9], conversation.getType().toString());
        values.put(STRINGS[2], conversation.getTargetId());
        values.put(STRINGS[15], Integer.valueOf(conversation.getUnReadMsgCnt()));
        values.put(STRINGS[0], conversation.getKey());
        values.put(STRINGS[1], conversation.getTitle());
        values.put(STRINGS[4], conversation.getTargetAppKey());
        values.put(STRINGS[5], Long.valueOf(conversation.getCreatedAt()));
        values.put(STRINGS[7], conversation.getExtra());
        File avatarFile = conversation.getAvatarFile();
        // The avatar column is set only for a file that exists. Otherwise it is left out, so an
        // update keeps the stored path and an insert gets the column default.
        if (avatarFile != null && avatarFile.exists()) {
            values.put(STRINGS[46], avatarFile.getAbsolutePath());
        }
        Message latestMessage = conversation.getLatestMessage();
        if (latestMessage != null) {
            values.put(STRINGS[10], latestMessage.getContentType().toString());
            // Only text messages supply their text; any other content type stores an empty string,
            // so text from an earlier message does not linger.
            if (latestMessage.getContentType().compareTo(ContentType.text) == 0) {
                TextContent content = (TextContent) latestMessage.getContent();
                values.put(STRINGS[6], content.getText());
            } else {
                values.put(STRINGS[6], "");
            }
            values.put(STRINGS[13], Long.valueOf(latestMessage.getCreateTime()));
        } else {
            values.put(STRINGS[10], ContentType.text.toString());
            values.put(STRINGS[6], "");
            values.put(STRINGS[13], Long.valueOf(conversation.getLastMsgDate()));
        }
        return values;
    }

    /**
     * Shortcut with no title, the current time and an asynchronous row write.
     */
    protected static ConversationImpl getOrCreate(ConversationType type, String targetId, String appKey) {
        return getOrCreate(type, targetId, appKey, null, PermissionChecker.currentTimeMillis(), true);
    }

    /**
     * Returns the cached conversation if one exists. Otherwise it creates one, creates its storage
     * tables for single and group types, resolves its title and avatar, and inserts or updates its
     * row. Returns null when the permission check fails, the type is null, the target id is empty,
     * or a group or chatroom id is not numeric.
     */
    protected static ConversationImpl getOrCreate(ConversationType type, String targetId, String appKey,
            String title, long time, boolean async) {
        ConversationImpl conversation;
        if (!PermissionChecker.check(STRINGS[40], null)) {
            conversation = null;
        } else if (type != null && !TextUtils.isEmpty(targetId)) {
            // Group and chatroom ids must parse as long; for example "12a" logs an error and
            // returns null before the cache is touched. resolveTitle parses group ids the same
            // way.
            if (type == ConversationType.group || type == ConversationType.chatroom) {
                try {
                    Long.parseLong(targetId);
                } catch (NumberFormatException e) {
                    Logger.error(STRINGS[18], STRINGS[41], e);
                    return null;
                }
            }
            // A single conversation without an app key is bound to the current app key, so cache
            // keys, hashes and where arguments all use the same value.
            if (ConversationType.single == type && TextUtils.isEmpty(appKey)) {
                appKey = JCoreInterface.getAppKey();
            }
            synchronized (lock) {
                // A cache hit is returned as-is, with no database write.
                conversation = ConversationCache.getInstance().get(type, targetId, appKey);
                if (conversation == null) {
                    if (type != ConversationType.single && type != ConversationType.group) {
                        if (type == ConversationType.chatroom) {
                            // Chatroom conversations get no app key, key or owner key here, and no
                            // tables are created for them.
                            conversation = new ChatRoomConversation();
                            conversation.setType(type);
                            conversation.setTargetId(targetId);
                            conversation.setLastMsgDate(time);
                        }
                    } else {
                        conversation = new ConversationImpl();
                        conversation.setType(type);
                        conversation.setTargetId(targetId);
                        conversation.setLastMsgDate(time);
                        conversation.setTargetAppKey(appKey);
                        // Both values come from the same targetId+appKey hash, so key and owner
                        // key differ only by their prefixes STRINGS[45] and STRINGS[17].
                        String keyHash = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                        String tableHash = hashKey(conversation.getTargetId(), conversation.getTargetAppKey());
                        conversation.setKey(STRINGS[45] + keyHash);
                        conversation.setOwnerAppKey(STRINGS[17] + tableHash);
                        Logger.debug(STRINGS[18], STRINGS[36] + conversation.getOwnerAppKey());
                        String key = conversation.getKey();
                        // Runs a statement built around the key, then the one MessageTableSql
                        // builds for the owner key. Both run before the row is written, so the
                        // tables exist once the conversation is visible.
                        DatabaseHelper.execSql(STRINGS[35] + key + STRINGS[32]);
                        DatabaseHelper.execSql(MessageTableSql.create(conversation.getOwnerAppKey()));
                    }
                    // The title is resolved before values are built, so the written row carries
                    // it.
                    resolveTitle(conversation, title);
                    if (async) {
                        // Captured before the asynchronous chain starts, so the continuation
                        // writes the state as of creation.
                        final ContentValues values = toContentValues(conversation);
                        ConversationType conversationType = conversation.getType();
                        String conversationTargetId = conversation.getTargetId();
                        String conversationAppKey = conversation.getTargetAppKey();
                        AsyncResult<Boolean> exists;
                        if (!PermissionChecker.check(STRINGS[39])) {
                            exists = AsyncResult.forResult(Boolean.valueOf(false));
                        } else if (conversationType != null && conversationTargetId != null) {
                            String where = buildWhereColumns(conversationType);
                            String[] args = buildWhereArgs(conversationType, conversationTargetId, conversationAppKey);
                            String countSql = STRINGS[31];
                            // Adds the where clause only when it is non-empty. The count cursor is
                            // then turned into an int, and the int into a boolean, in two
                            // continuations.
                            exists = DatabaseHelper.rawQueryAsync(
                                    !TextUtils.isEmpty(where) ? countSql + STRINGS[30] + where : countSql, args)
                                    .continueWith(new Continuation() {
                                        @Override
                                        public Object then(AsyncResult task) throws Exception {
                                            return readCountColumn((Cursor) task.getResult());
                                        }
                                    })
                                    .continueWith(new Continuation() {
                                        @Override
                                        public Object then(AsyncResult task) throws Exception {
                                            Integer count = (Integer) task.getResult();
                                            // A null or zero count means no row, which leads to an
                                            // insert below.
                                            return count != null && count > 0;
                                        }
                                    });
                        } else {
                            Logger.warn(STRINGS[18], STRINGS[38] + conversationType + STRINGS[42] + conversationTargetId
                                    + STRINGS[37] + conversationAppKey);
                            exists = AsyncResult.forResult(Boolean.valueOf(false));
                        }
                        final ConversationImpl created = conversation;
                        // Does the write once the existence check finishes. getOrCreate has
                        // already returned by then, so callers must not expect the row to be
                        // present yet.
                        exists.continueWith(new Continuation() {
                            @Override
                            public Object then(AsyncResult task) throws Exception {
                                if (Boolean.TRUE.equals(task.getResult())) {
                                    // An existing row is updated by matching the STRINGS[34]
                                    // clause against the conversation id, not by type and target.
                                    DatabaseHelper.update(STRINGS[3], values, STRINGS[34], new String[]{created.getId()});
                                } else {
                                    DatabaseHelper.insert(STRINGS[3], values);
                                }
                                return null;
                            }
                        });
                    } else {
                        // Synchronous version of the same decision: count matching rows on this
                        // thread, then update or insert.
                        ContentValues values = toContentValues(conversation);
                        ConversationType conversationType = conversation.getType();
                        String conversationTargetId = conversation.getTargetId();
                        String conversationAppKey = conversation.getTargetAppKey();
                        boolean exists;
                        // A failed permission check counts as no existing row, so an insert is
                        // tried.
                        if (PermissionChecker.check(STRINGS[33])) {
                            if (conversationType != null && conversationTargetId != null) {
                                exists = countRows(buildWhereColumns(conversationType),
                                        buildWhereArgs(conversationType, conversationTargetId, conversationAppKey)) > 0;
                            } else {
                                Logger.warn(STRINGS[18], STRINGS[44] + conversationType + STRINGS[42]
                                        + conversationTargetId + STRINGS[37] + conversationAppKey);
                                exists = false;
                            }
                        } else {
                            exists = false;
                        }
                        if (exists) {
                            DatabaseHelper.update(STRINGS[3], values, STRINGS[34], new String[]{conversation.getId()});
                        } else {
                            DatabaseHelper.insert(STRINGS[3], values);
                        }
                    }
                }
            }
        } else {
            Logger.info(STRINGS[18], STRINGS[43] + type + STRINGS[42] + targetId);
            conversation = null;
        }
        return conversation;
    }

    /**
     * Appends every conversation row, ordered by STRINGS[61], to the given list and returns that
     * same list.
     */
    protected static <T extends Conversation> List<T> loadAll(List<T> list) {
    	final Cursor cursor = DatabaseHelper.query(
                STRINGS[3],
    			null,
                 null, null, STRINGS[61], null);
    	return fillList(cursor, list);
    }

    /**
     * Returns the first row matching type, id and, for non-group, non-chatroom types, app key.
     * Returns null for a null type or id, a failed permission check or no match.
     */
    protected static ConversationImpl queryConversation(ConversationType type, String id, String appKey) {
    	if (type != null && id != null) {
    		String where = buildWhereColumns(type);
    		String[] args = buildWhereArgs(type, id, appKey);
    		if(PermissionChecker.check(STRINGS[59])) {
    			Cursor cursor = DatabaseHelper.query(STRINGS[3], null, where, args, STRINGS[61], null);
    			return cursorToFirstConversation(cursor);
    		}

    	} else {
    		Logger.warn(STRINGS[18], STRINGS[60] + type + STRINGS[42] + id + STRINGS[37] + appKey);
    	}
    	return null;
    }

    /**
     * Writes only the extra column, synchronously, through updateValues.
     */
    protected static boolean updateExtra(ConversationType type, String id, String appKey, String extra) {
        final ContentValues values = new ContentValues();
        values.put(STRINGS[7], extra);
        return updateValues(type, id, appKey,values);
    }


    /**
     * Runs the statement in STRINGS[31], adding STRINGS[30] and the where text only when the where
     * text is non-empty; with no where text, all rows are counted. The caller must pass one
     * argument per placeholder in where.
     */
    public static int countRows(String where, String[] args) {
        StringBuilder sql = new StringBuilder(STRINGS[31]);
        if (!TextUtils.isEmpty(where)) {
        	sql.append(STRINGS[30]);
        	sql.append(where);
        }
        Cursor cursor = DatabaseHelper.rawQuery(sql.toString(), args);
        return readCountColumn(cursor);
    }

    /**
     * Reads the unread column of the matching row; no row, or a null cursor, gives 0.
     */
    protected static int getUnreadCount(ConversationType type, String id, String appKey) {
    	String where = buildWhereColumns(type);
    	String[] args = buildWhereArgs(type, id, appKey);
        Cursor cursor = DatabaseHelper.query(
        		STRINGS[3],
        		new String[]{
        				STRINGS[15]
        		},
        		where,args,null,null
        );
        return readUnreadFromCursor(cursor);
    }

    /**
     * Sets the unread column to zero without waiting; the task reports whether the update
     * succeeded.
     */
    protected static AsyncResult<Boolean> clearUnreadCount(ConversationType type, String id, String appKey) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[15], 0);
        return updateRow(type, id, appKey,values);
    }

    /**
     * Stores the given unread count as-is; no range check is done.
     */
    static AsyncResult<Boolean> updateUnreadCount(ConversationType type, String id, String appKey, int count) {
        ContentValues values = new ContentValues();
        values.put(STRINGS[15], count);
        return updateRow(type, id, appKey,values);
    }

    /**
     * Text and prompt messages store their text, other types store an empty string, and the date
     * comes from the message. A null message resets the type to text and the text to empty, but
     * leaves the stored date unchanged.
     */
    protected static AsyncResult<Boolean> updateWithMessage(ConversationType type, String id, String appKey,Message data) {
        final ContentValues values = new ContentValues();
        if (null != data) {
            values.put(
                    STRINGS[10],
                    data.getContentType().toString()
            );

            String text = "";
            if (ContentType.text == data.getContentType()) {
                TextContent tc = (TextContent) data.getContent();
                text = tc.getText();
            } else if (ContentType.prompt == data.getContentType()) {
                PromptContent pc = (PromptContent) data.getContent();
                text = pc.getPromptText();
            }

            values.put(STRINGS[6], text);
            values.put(STRINGS[13], data.getCreateTime());
        } else {
            values.put(
                    STRINGS[10],
                    ContentType.text.toString()
            );
            values.put(
            		STRINGS[6],
                    ""
            );
        }
        return updateRow(type, id, appKey,values);
    }

    /**
     * Writes only the title column, asynchronously; a null title is passed straight to
     * ContentValues.
     */
    protected static AsyncResult<Boolean> setTitle(ConversationType type, String id, String appKey,String data) {
        final ContentValues values = new ContentValues();

        values.put(
        		STRINGS[1],
                data
        );
        return updateRow(type, id, appKey,values);
    }

    /**
     * Converts the first row, if any, and closes the cursor on every path, including an empty
     * result.
     */
    private static ConversationImpl cursorToFirstConversation(Cursor cursor) {
        final ConversationImpl c;
        if (null != cursor && cursor.getCount() > 0) {
            try {
            	if (cursor.moveToFirst()) {
    				c = cursorToConversation(cursor);
    			} else {
    				c = null;
    			}
			} finally {
                cursor.close();
            }
        } else {
            if (null != cursor) {
                cursor.close();
            }
            c = null;
        }
        return c;
    }

    /**
     * Collects the key column from each row in order; a null or empty cursor gives an empty list.
     */
    private static List<String> cursorToKeys(Cursor cursor) {
    	final List<String> list = new ArrayList<String>();
        if (null != cursor && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                	list.add(cursor.getString(cursor.getColumnIndex(STRINGS[0])));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (null != cursor) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * The cast is unchecked: rows become ConversationImpl or ChatRoomConversation, and each is
     * added as T.
     */
    private static <T extends Conversation> List<T> fillList(Cursor cursor, List<T> list) {
    	if(null != cursor && cursor.getCount() > 0) {
    		try{
    			while(cursor.moveToNext()){
    	            list.add((T) ConversationStore.cursorToConversation(cursor));
    			}
    		} finally {
    			cursor.close();
    		}
    	} else {
    		if(null != cursor) {
    			cursor.close();
    		}
    	}
    	return list;
    }

    /**
     * Builds a conversation from the current cursor row. The stored type name picks the class, and
     * Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    private static ConversationImpl cursorToConversation(Cursor cursor) {
        final ConversationImpl c;

        if (null != cursor) {
        	String id = cursor.getString(cursor.getColumnIndex(STRINGS[2]));

        	ConversationType type = ConversationType.valueOf(
        			cursor.getString(cursor.getColumnIndex(STRINGS[9]))
        	);


        	String title = null;
        	// Only chatroom rows reuse their stored title. Single and group rows pass a null
        	// title, so resolveTitle recomputes it from user or group data.
        	if (type == ConversationType.single || type == ConversationType.group) {
        		c = new ConversationImpl();
        	} else if (type == ConversationType.chatroom) {
        		c = new ChatRoomConversation();
        		title = cursor.getString(cursor.getColumnIndex(STRINGS[1]));
        	} else {
        		c = null;
        	}

        	c.setConversationId(
        			cursor.getString(cursor.getColumnIndex(STRINGS[12]))
        	);

        	c.setTargetId(id);
        	c.setType(type);
        	c.setLatestType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(STRINGS[10]))));
        	c.setLatestText(cursor.getString(cursor.getColumnIndex(STRINGS[6])));
        	c.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(STRINGS[13])));
        	c.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(STRINGS[15])));
        	c.setKey(cursor.getString(cursor.getColumnIndex(STRINGS[0])));
        	c.setConversationExtra(cursor.getString(cursor.getColumnIndex(STRINGS[7])));
        	String appkey = cursor.getString(cursor.getColumnIndex(STRINGS[4]));
        	// A single row stored without an app key gets the current app key in memory. That key
        	// is also written back asynchronously to every single row with this target id; the
        	// write is skipped when the permission check fails or the id is null.
        	if(TextUtils.isEmpty(appkey) && type == ConversationType.single){
        		JCoreInterface.getAppKey();
        		c.setTargetAppKey(JCoreInterface.getAppKey());
        		// rows stored without an app key get the current one written back
        		if (!PermissionChecker.check(STRINGS[11])) {
        			AsyncResult.forResult(Boolean.valueOf(false));
        		} else if (id == null) {
        			Logger.warn(STRINGS[18], STRINGS[14]);
        			AsyncResult.forResult(Boolean.valueOf(false));
        		} else {
        			ContentValues values = new ContentValues();
        			values.put(STRINGS[4], JCoreInterface.getAppKey());
        			DatabaseHelper.updateAsync(STRINGS[3], values,
        					SqlUtils.buildWhereClause(new String[]{STRINGS[9], STRINGS[2]}),
        					new String[]{ConversationType.single.toString(), id});
        		}
        	} else{
        		c.setTargetAppKey(appkey);
        	}

        	resolveTitle(c, title);
        	// Recomputes the owner key with the same prefix and hash formula as getOrCreate, so it
        	// names the same message table when the target id and app key are the same.
        	c.setOwnerAppKey(STRINGS[17] + ConversationStore.hashKey(c.getTargetId(), c.getTargetAppKey()));
        	c.setCreatedAt(cursor.getLong(cursor.getColumnIndex(STRINGS[5])));
        	Logger.debug(STRINGS[18], STRINGS[8] + c.getOwnerAppKey());
        	Logger.debug(STRINGS[18], STRINGS[16] + c);
        } else {
        	c = null;
        }
        return c;
    }

    /**
     * Title precedence for single chats is the explicit title, then the note name, nickname and
     * target id; when the user is unknown it is the title, then the target id. For groups it is
     * the title, then the group name, then GroupDao.buildGroupName when the group exists, then the
     * target id. For chatrooms it is the title, then the target id. An avatar path is set only
     * from an existing file.
     */
    private static void resolveTitle(ConversationImpl c, String title){

    	ConversationType type = c.getType();
    	String targetId = c.getTargetId();
    	String appKey = c.getTargetAppKey();
    	File avatarFile = null;
    	if(ConversationType.single == type){
    		UserInfo user = UserStore.getInstance().getUserByName(targetId, appKey);
    		if(null != user) {
    			avatarFile = user.getAvatarFile();
    			if (!TextUtils.isEmpty(title)) {
    				Logger.debug(STRINGS[18], STRINGS[53] + title);
    				c.setTitle(title);
    			} else if (!TextUtils.isEmpty(user.getNotename())) {
					Logger.debug(STRINGS[18], STRINGS[54] + user.getNotename());
					c.setTitle(user.getNotename());
				} else if (!TextUtils.isEmpty(user.getNickname())) {
    				Logger.debug(STRINGS[18], STRINGS[49] + user.getNickname());
    				c.setTitle(user.getNickname());
    			} else {
    				Logger.debug(STRINGS[18], STRINGS[52]);
    				c.setTitle(targetId);
    			}
    		} else {
    			if (!TextUtils.isEmpty(title)) {
    				Logger.debug(STRINGS[18], STRINGS[53] + title);
    				c.setTitle(title);
    			} else {
    				Logger.debug(STRINGS[18], STRINGS[47]);
    				c.setTitle(targetId);
    			}

    		}
    	} else if(ConversationType.group == type){
    		// Throws NumberFormatException for a non-numeric group id; getOrCreate rejects such
    		// ids before calling here.
    		long groupId = Long.parseLong(c.getTargetId());
    		GroupInfo group = GroupDao.getGroup(groupId);
    		if(null != group) {
    			avatarFile = group.getAvatarFile();
    		}
    		if (!TextUtils.isEmpty(title)) {
    			Logger.debug(STRINGS[18], STRINGS[53] + title);
    			c.setTitle(title);
    		} else if(group != null && !TextUtils.isEmpty(group.getGroupName())) {
    			Logger.debug(STRINGS[18], STRINGS[48] + group.getGroupName());
    			c.setTitle(
    					group.getGroupName()
    			);
    		} else if (null != group) {
    			Logger.debug(STRINGS[18], STRINGS[51]);
    			// The title is empty at this point, so buildGroupName receives that empty value
    			// along with the id.
    			c.setTitle(GroupDao.buildGroupName(groupId, title));
    		} else {
    			Logger.debug(STRINGS[18], STRINGS[50]);
    			c.setTitle(targetId);
    		}
    	} else if(ConversationType.chatroom == type) {
    		if (!TextUtils.isEmpty(title)) {
    			Logger.debug(STRINGS[18], STRINGS[53] + title);
    			c.setTitle(title);
    		} else {
    			c.setTitle(targetId);
    		}
    	}

    	if(null != avatarFile && avatarFile.exists()) {
    		Logger.debug(STRINGS[18], STRINGS[55] + avatarFile.getAbsolutePath());
    		c.setAvatarPath(avatarFile.getAbsolutePath());
    	}
    }

    /**
     * Synchronous update of the row that matches type, id and, for non-group, non-chatroom types,
     * app key. Returns false when the permission check fails or id is null, and otherwise returns
     * what DatabaseHelper.update reports.
     */
    protected static boolean updateValues(ConversationType type, String id, String appKey, ContentValues values) {
		boolean result = false;
		if (PermissionChecker.check(STRINGS[24])) {
			 if (null != id) {
				 Logger.debug(STRINGS[18], STRINGS[22] + values);
				 String where = buildWhereColumns(type);
				 String[] args = buildWhereArgs(type, id, appKey);
				 result = DatabaseHelper.update(STRINGS[3], values, where,
						 args);
			 } else {
				 Logger.warn(STRINGS[18], STRINGS[23] + type + STRINGS[20] + id);
			 }
		}
        return result;
    }

    /**
     * Asynchronous twin of updateValues. When the permission check fails or id is null, it returns
     * an already-finished task holding false, so callers can chain on it either way.
     */
    protected static AsyncResult<Boolean> updateRow(ConversationType type, String id, String appKey, final ContentValues values) {
        AsyncResult<Boolean> task;
        if (PermissionChecker.check(STRINGS[21])) {
	    	 if (null != id) {
	    		 task = DatabaseHelper.updateAsync(
	    				 STRINGS[3],
	    				 values,
	    				 buildWhereColumns(type),
	    				 buildWhereArgs(type, id, appKey)
	    		 );
	    	 } else {
	    		 Logger.warn(STRINGS[18], STRINGS[19] + type + STRINGS[20] + id);
	    		 task = AsyncResult.forResult(Boolean.valueOf(false));
	    	 }
        } else{
        	task = AsyncResult.forResult(Boolean.valueOf(false));
        }
        return task;
    }

    /**
     * Group and chatroom rows match on type and target id only. Other types also match on app key,
     * so one user name under two app keys maps to two rows.
     */
    private static String buildWhereColumns(ConversationType type) {
    	String where;
    	if (ConversationType.group == type || ConversationType.chatroom == type) {
    		where = SqlUtils.buildWhereClause(new String[] { STRINGS[9],
    				STRINGS[2]
    		});
    	} else {
    		where = SqlUtils.buildWhereClause(new String[] { STRINGS[9],
    				STRINGS[2],
    				STRINGS[4] });
    	}
    	return where;
    }

    /**
     * The argument order must match buildWhereColumns for the same type: type name, target id,
     * then app key only for non-group, non-chatroom types.
     */
    private static String[] buildWhereArgs(ConversationType type, String targetId, String targetAppKey) {
    	String[] args;
    	if (ConversationType.group == type || ConversationType.chatroom == type) {
    		args = new String[] { type.toString(), targetId };
    	} else {
    		args = new String[] { type.toString(), targetId, targetAppKey };
    	}
    	return args;
    }

    /**
     * Walks all rows and keeps the value from the last one; a count query returns one row. A null
     * or empty cursor gives 0, and the cursor is always closed.
     */
    static int readCountColumn(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                	count = cursor.getInt(cursor.getColumnIndex(STRINGS[29]));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        Logger.debug(STRINGS[18], STRINGS[28] + count);
        return count;
    }

    /**
     * If several rows match, the unread count of the last row is returned.
     */
    private static int readUnreadFromCursor(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                	count = cursor.getInt(cursor.getColumnIndex(STRINGS[15]));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Writes only the avatar column, asynchronously; the path is not checked against the file
     * system here.
     */
    protected static AsyncResult<Boolean> setAvatarPath(ConversationType type, String id, String appKey, String avatarPath) {
        final ContentValues values = new ContentValues();
        values.put(STRINGS[46], avatarPath);
        return updateRow(type, id, appKey,values);
    }

    /**
     * Deletes the matching row asynchronously. Only when the delete reports true and
     * conversationId is non-null are the conversation's messages and its StringCodec entry
     * removed. A null type or id, or a failed permission check, gives false.
     */
    static AsyncResult<Boolean> deleteConversation(final ConversationType type, final String id, final String appKey, final String conversationId) {
    	AsyncResult<Boolean> task;
    	if(null != type && null != id) {
        	String table = STRINGS[3];
    		String whereColumns = buildWhereColumns(type);
        	String[] whereArgs = buildWhereArgs(type, id ,appKey);
        	AsyncResult<Boolean> deleted;
        	if(!PermissionChecker.check(new StringBuilder(STRINGS[57]).append(table).toString())) {
        		deleted = AsyncResult.forResult(Boolean.valueOf(false));
        	} else {
        		deleted = DatabaseHelper.deleteAsync(table,whereColumns,whereArgs);
        	}
        	task = deleted.continueWith(new Continuation(){
        		@Override
        		public Object then(AsyncResult task) throws Exception {
        			// Unboxes the delete result; a failed permission check feeds false into this
        			// same continuation, so the cleanup is skipped.
        			boolean result = (Boolean) task.getResult();
        			if(result && null != conversationId){
        				MessageDbManager.deleteMessages(conversationId);
        				StringCodec.removeConversation(type, id, appKey);
        			}
        			return result;
        		}
        	});
    	} else{
    		Logger.warn(STRINGS[18], STRINGS[58] + type + STRINGS[20] + id + STRINGS[56] + appKey);
    		task = AsyncResult.forResult(Boolean.valueOf(false));
    	}
    	return task;
    }

}
