/*
 * Keeps one shared store of user records that pairs an in-memory map of GroupMember objects, keyed
 * by user ID, with database access through UserDao and DatabaseHelper. Instance reads look in
 * userCache first, fall back to UserDao.queryUser on a miss and cache what they find. Writes build
 * a ContentValues, hand it to UserDao (mostly as async updates), then patch the cached GroupMember
 * if one exists; a write never adds a user to the cache. The reset and clear-all methods update
 * the whole table at once and then walk every cached value. The static getters call UserDao
 * directly and never read or fill the cache.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.helpers.cache.lru.LruMapCache;
import cn.jpush.im.android.helpers.cache.lru.impl.LinkedCache;
import cn.jpush.im.android.message.ExtrasUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.UserIdHelper;
import cn.jpush.im.android.tasks.JsonModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only one instance is reachable, through getInstance, so every caller shares the same userCache.
 */
public final class UserStore
{
  /**
   * Table name, column keys and where clauses used by the write methods, filled once by the static
   * initializer before any method can run.
   */
  private static final String[] strings;
  /**
   * Created lazily by getInstance and never reset, so clearCache empties the map but keeps this
   * object.
   */
  private static UserStore instance = null;
  /**
   * Maps a user ID to the one GroupMember object the update methods mutate in place, so every
   * holder of that object sees the changes.
   */
  private LruMapCache<Long, GroupMember> userCache = new LinkedCache<>();

  // Decodes the XOR-obfuscated column names, table name and where clauses.
  static
  {
    // Each entry is rebuilt by XORing every character with one of five keys picked by its index
    // modulo 5; for example, index 7 gives 7 % 5 = 2 and uses key 59. The result is interned and
    // stored at the same index.
    String[] arrayOfString = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
    for (int index = 0; index < arrayOfString.length; index++)
    {
      char[] arrayOfChar = arrayOfString[index].toCharArray();
      int position = 0;
      while (position < arrayOfChar.length)
      {
        int key;
        switch (position % 5)
        {
        case 0:
          key = 80;
          break;
        case 1:
          key = 127;
          break;
        case 2:
          key = 59;
          break;
        case 3:
          key = 3;
          break;
        default:
          key = 43;
          break;
        }
        arrayOfChar[position] = ((char)(key ^ arrayOfChar[position]));
        position++;
      }
      arrayOfString[index] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
  }

  /**
   * Private so the singleton in getInstance stays the only instance.
   */
  private UserStore()
  {
  }

  /**
   * Looks up a user ID by name in the given database, with no cache involved.
   */
  public static long findUserId(SQLiteDatabase paramSQLiteDatabase, String paramString)
  {
    return UserDao.queryUserIdByName(paramSQLiteDatabase, paramString);
  }

  /**
   * Synchronized so two threads calling this first at the same time cannot each build their own
   * UserStore with separate caches.
   */
  public static synchronized UserStore getInstance()
  {
    if (instance == null)
      instance = new UserStore();
    return instance;
  }

  /**
   * Reads the flag straight from UserDao, so it bypasses userCache just like the other static
   * getters.
   */
  public static int getBlacklist(long paramLong)
  {
    return UserDao.getBlacklist(paramLong);
  }

  public static long findUserIdByAppKey(String paramString1, String paramString2)
  {
    return UserDao.queryUserId(paramString1, paramString2);
  }

  public static List<UserInfo> getAllUsers()
  {
    return UserDao.listUserInfos();
  }

  /**
   * Returns false and stores nothing for null; otherwise replaces any entry already held for the
   * same user ID.
   */
  private boolean cacheUser(GroupMember paramGroupMember)
  {
    if (paramGroupMember != null)
    {
      this.userCache.put(Long.valueOf(paramGroupMember.getUserID()), paramGroupMember);
      return true;
    }
    return false;
  }

  /**
   * Skips entries whose key or value is null, so users UserDao could not supply are never cached
   * as null and will be queried again next time. Always returns true.
   */
  private boolean cacheUsers(Map<Long, GroupMember> paramMap)
  {
    Iterator<Map.Entry<Long, GroupMember>> localIterator = paramMap.entrySet().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      Map.Entry<Long, GroupMember> localEntry = localIterator.next();
      if ((localEntry.getKey() != null) && (localEntry.getValue() != null))
        this.userCache.put(localEntry.getKey(), localEntry.getValue());
    }
  }

  public static int getNoDisturb(long paramLong)
  {
    return UserDao.getNoDisturb(paramLong);
  }

  public static int getFriendFlag(long paramLong)
  {
    return UserDao.getFriendFlag(paramLong);
  }

  public static String getNoteName(long paramLong)
  {
    return UserDao.getNoteName(paramLong);
  }

  public static String getNoteText(long paramLong)
  {
    return UserDao.getNoteText(paramLong);
  }

  public static String[] getNameAndAppKey(long paramLong)
  {
    return UserDao.getNameAndAppKey(paramLong);
  }

  /**
   * Returns null on a cache miss and does no database work.
   */
  private GroupMember getCachedUser(long paramLong)
  {
    return this.userCache.get(Long.valueOf(paramLong));
  }

  /**
   * On a miss, queries UserDao and caches only a non-null result. For example, a first call for ID
   * 42 hits the database and caches the user; a second call for 42 is answered from the map, and
   * an unknown ID returns null each time without being cached.
   */
  public final GroupMember getUser(long paramLong)
  {
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember == null)
    {
      localGroupMember = UserDao.queryUser(paramLong);
      if (localGroupMember != null)
        cacheUser(localGroupMember);
    }
    return localGroupMember;
  }

  /**
   * Turns the two strings into a user ID with UserIdHelper and then looks up by that ID exactly as
   * getUser does, so no database search by name takes place.
   */
  public final GroupMember getUserByName(String paramString1, String paramString2)
  {
    long l = UserIdHelper.getUserId(paramString1, paramString2);
    GroupMember localGroupMember = getCachedUser(l);
    if (localGroupMember == null)
    {
      localGroupMember = UserDao.queryUser(l);
      if (localGroupMember != null)
        cacheUser(localGroupMember);
    }
    return localGroupMember;
  }

  /**
   * Returns null for a null collection and an empty list for an empty one. A null element throws
   * NullPointerException when it is unboxed. Because the LinkedHashMap is keyed by ID, the result
   * keeps the first-seen order and drops duplicates. Example: IDs [5, 7, 5] with only 5 cached
   * give the map {5=m5, 7=null}; after fillUsers, if 7 is still missing, the result is [m5].
   */
  public final List<GroupMember> getUsers(Collection<Long> paramCollection)
  {
    ArrayList<GroupMember> localArrayList = null;
    if (paramCollection != null)
    {
      LinkedHashMap<Long, GroupMember> localLinkedHashMap = new LinkedHashMap<>();
      localArrayList = new ArrayList<>();
      Iterator<Long> localIterator = paramCollection.iterator();
      while (localIterator.hasNext())
      {
        Long localLong = localIterator.next();
        GroupMember localGroupMember = getCachedUser(localLong.longValue());
        // Misses are kept as null values so fillUsers can see which IDs still need loading.
        localLinkedHashMap.put(localLong, localGroupMember);
      }
      // UserDao is consulted only when at least one ID missed, so a list that is fully cached
      // costs no database access.
      if (localLinkedHashMap.containsValue(null))
      {
        // The whole map goes to UserDao, including IDs already cached; cacheUsers then re-puts
        // every non-null entry, which rewrites the cached ones with the same value.
        UserDao.fillUsers(localLinkedHashMap);
        cacheUsers(localLinkedHashMap);
      }
      // values() keeps the insertion order of the map, so the list follows the order of the input
      // IDs.
      localArrayList.addAll(localLinkedHashMap.values());
      // drop every user that could not be found
      while (localArrayList.remove(null))
      {
      }
    }
    return localArrayList;
  }

  /**
   * Each map key is used as the column key unchanged. The extras value is serialized by ExtrasUtil
   * and every other value is turned to text with String.valueOf, so a null value is stored as the
   * text "null".
   */
  public final void updateUserInfo(long paramLong, Map<String, Object> paramMap)
  {
    ContentValues localContentValues = new ContentValues();
    Iterator<Map.Entry<String, Object>> localIterator = paramMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry<String, Object> localEntry = localIterator.next();
      if (UserInfo.Field.extras.toString().equals(localEntry.getKey()))
        localContentValues.put(localEntry.getKey(), ExtrasUtil.serialize(localEntry.getValue()));
      else
        localContentValues.put(localEntry.getKey(), String.valueOf(localEntry.getValue()));
    }
    // The database write is queued before the cache patch, so the cached object can show the new
    // values before the row is written.
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    // The casts below require a String for address, birthday, region, nickname and signature, an
    // Integer for gender and a Map for extras; any other type throws ClassCastException. Keys
    // outside this list reach the database only.
    if (localGroupMember != null)
    {
      if (paramMap.containsKey(UserInfo.Field.address.toString()))
        localGroupMember.setAddress((String)paramMap.get(UserInfo.Field.address.toString()));
      if (paramMap.containsKey(UserInfo.Field.birthday.toString()))
        localGroupMember.setBirthday((String)paramMap.get(UserInfo.Field.birthday.toString()));
      if (paramMap.containsKey(UserInfo.Field.gender.toString()))
        localGroupMember.setGender(UserInfo.Gender.get((Integer)paramMap.get(UserInfo.Field.gender.toString())));
      if (paramMap.containsKey(UserInfo.Field.region.toString()))
        localGroupMember.setRegion((String)paramMap.get(UserInfo.Field.region.toString()));
      if (paramMap.containsKey(UserInfo.Field.nickname.toString()))
        localGroupMember.setNickname((String)paramMap.get(UserInfo.Field.nickname.toString()));
      if (paramMap.containsKey(UserInfo.Field.signature.toString()))
        localGroupMember.setSignature((String)paramMap.get(UserInfo.Field.signature.toString()));
      if (paramMap.containsKey(UserInfo.Field.extras.toString()))
        localGroupMember.setUserExtras((Map)paramMap.get(UserInfo.Field.extras.toString()));
    }
  }

  /**
   * Same pattern as the other single-field setters: one async column update, then a patch of the
   * cached copy if present. It always returns true, so the result does not report whether the
   * write succeeded.
   */
  public final boolean updateStar(long paramLong, int paramInt)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[0], Integer.valueOf(paramInt));
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setStar(paramInt);
    return true;
  }

  public final boolean updateGender(long paramLong, UserInfo.Gender paramGender)
  {
    // The gender is stored as the text of its enum ordinal, so the ordinal 2 is saved as "2";
    // reordering UserInfo.Gender would change what stored rows mean. A null gender throws
    // NullPointerException here before anything is written.
    String str = String.valueOf(paramGender.ordinal());
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[16], str);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setGender(paramGender);
    return true;
  }

  public final boolean updateNickname(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[1], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setNickname(paramString);
    return true;
  }

  /**
   * The boolean is stored as 1 or 0, and the cached copy gets the same integer, so both agree with
   * what getBlacklist reads back.
   */
  public final boolean updateBlacklist(long paramLong, boolean paramBoolean)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[6], Integer.valueOf(paramBoolean ? 1 : 0));
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setBlacklist(paramBoolean ? 1 : 0);
    return true;
  }

  /**
   * Writes the whole record with insert-or-update, then merges it into the cached copy with all
   * three flags false. The passed object is never cached itself, so later reads of an uncached
   * user go back to UserDao.
   */
  public final boolean saveUser(GroupMember paramGroupMember)
  {
    if (paramGroupMember != null)
    {
      UserDao.insertOrUpdateAsync(paramGroupMember);
      GroupMember localGroupMember = getCachedUser(paramGroupMember.getUserID());
      if (localGroupMember != null)
        localGroupMember.updateFrom(paramGroupMember, false, false, false);
      return true;
    }
    return false;
  }

  /**
   * Issues one batched update for all IDs and then flips the flag on each cached user; IDs that
   * are not cached are updated in the database only.
   */
  public final boolean updateBlacklistUsers(Collection<Long> paramCollection, boolean paramBoolean)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[6], Integer.valueOf(paramBoolean ? 1 : 0));
    UserDao.updateUsersAsync(paramCollection, localContentValues);
    Iterator<Long> localIterator = paramCollection.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      Long localLong = localIterator.next();
      GroupMember localGroupMember = getCachedUser(localLong.longValue());
      if (localGroupMember != null)
        localGroupMember.setBlacklist(paramBoolean ? 1 : 0);
    }
  }

  /**
   * Returns false for a null list. The first flag only goes to UpdateUsersCallback, while the
   * other three also steer updateFrom on cached copies. A null element throws NullPointerException
   * in the loop below, after the transaction has been run.
   */
  public final boolean updateUsers(List<GroupMember> paramList, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    if (paramList == null)
      return false;
    DatabaseHelper.runInTransaction(new UpdateUsersCallback(paramList, paramBoolean1, paramBoolean2, paramBoolean3, paramBoolean4));
    Iterator<GroupMember> localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      GroupMember localGroupMember1 = localIterator.next();
      GroupMember localGroupMember2 = getCachedUser(localGroupMember1.getUserID());
      if (localGroupMember2 != null)
        localGroupMember2.updateFrom(localGroupMember1, paramBoolean2, paramBoolean3, paramBoolean4);
    }
    return true;
  }

  /**
   * Marks every listed contact by setting the key at strings[4] to 1, the same key that
   * updateFriendFlag writes, and adds memo fields only when present. A null entity still gets that
   * base value and a cached setFriend(true). Returns false only for a null map.
   */
  public final boolean updateContactMemos(final Map<Long, JsonModels.ContactInfoEntity> paramMap)
  {
    if (paramMap == null)
      return false;
    final ContentValues localContentValues = new ContentValues();
    // Shared base for all contacts; each one works on a copy of it.
    localContentValues.put(strings[4], Integer.valueOf(1));
    DatabaseHelper.runInTransaction(new DatabaseHelper.Callback()
    {
      @Override
      public final Object execInTransaction(TransactionScope paramTransactionScope)
      {
        Iterator<Map.Entry<Long, JsonModels.ContactInfoEntity>> localIterator = paramMap.entrySet().iterator();
        while (true)
        {
          if (!localIterator.hasNext())
            return null;
          Map.Entry<Long, JsonModels.ContactInfoEntity> localEntry = localIterator.next();
          long l = localEntry.getKey().longValue();
          JsonModels.ContactInfoEntity localContactInfoEntity = localEntry.getValue();
          // each contact gets its own values so memo fields of one contact are not written for the next
          ContentValues localEntryValues = new ContentValues(localContentValues);
          if ((localContactInfoEntity != null) && (localContactInfoEntity.memo_name != null))
            localEntryValues.put(ContactMemoStrings.strings[3], localContactInfoEntity.memo_name);
          if ((localContactInfoEntity != null) && (localContactInfoEntity.memo_others != null))
            localEntryValues.put(ContactMemoStrings.strings[0], localContactInfoEntity.memo_others);
          UserDao.updateUserAsync(localEntryValues, l);
          GroupMember localGroupMember = UserStore.this.getCachedUser(l);
          if (localGroupMember != null)
          {
            localGroupMember.setFriend(true);
            if ((localContactInfoEntity != null) && (localContactInfoEntity.memo_name != null))
              localGroupMember.setNotename(localContactInfoEntity.memo_name);
            if ((localContactInfoEntity != null) && (localContactInfoEntity.memo_others != null))
              localGroupMember.setNoteText(localContactInfoEntity.memo_others);
          }
          // Logs the user ID and the exact values queued for that contact, one line per entry.
          Logger.debug(ContactMemoStrings.strings[4], ContactMemoStrings.strings[2] + l + ContactMemoStrings.strings[1] + localEntryValues);
        }
      }
    });
    return true;
  }

  /**
   * Writes the key at strings[13] and updates the cached note name; updateAlias changes the same
   * cached field but writes a different key.
   */
  public final boolean updateNoteName(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[13], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setNotename(paramString);
    return true;
  }

  /**
   * Like updateBlacklist, the boolean becomes 1 or 0 in both the row and the cache.
   */
  public final boolean updateNoDisturb(long paramLong, boolean paramBoolean)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[2], Integer.valueOf(paramBoolean ? 1 : 0));
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setNoDisturb(paramBoolean ? 1 : 0);
    return true;
  }

  /**
   * Clears the same three keys as clearAllNotes, but only for the given IDs; cached users become
   * non-friends with empty note name and note text.
   */
  public final boolean clearNotes(Collection<Long> paramCollection)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[4], Integer.valueOf(0));
    localContentValues.put(strings[13], "");
    localContentValues.put(strings[14], "");
    UserDao.updateUsersAsync(paramCollection, localContentValues);
    Iterator<Long> localIterator = paramCollection.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      Long localLong = localIterator.next();
      GroupMember localGroupMember = getCachedUser(localLong.longValue());
      if (localGroupMember != null)
      {
        localGroupMember.setFriend(false);
        localGroupMember.setNotename("");
        localGroupMember.setNoteText("");
      }
    }
  }

  public final boolean updateNoDisturbUsers(Collection<Long> paramCollection, boolean paramBoolean)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[2], Integer.valueOf(paramBoolean ? 1 : 0));
    UserDao.updateUsersAsync(paramCollection, localContentValues);
    Iterator<Long> localIterator = paramCollection.iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      Long localLong = localIterator.next();
      GroupMember localGroupMember = getCachedUser(localLong.longValue());
      if (localGroupMember != null)
        localGroupMember.setNoDisturb(paramBoolean ? 1 : 0);
    }
  }

  /**
   * Runs a direct, synchronous update on the table at strings[9] with the where clause at
   * strings[17] and no bind arguments, then clears the flag on every cached user. This differs
   * from the per-user setters, which queue async writes.
   */
  public final boolean resetBlacklist()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[6], Integer.valueOf(0));
    // Passing null as the last argument means the where clause must not contain placeholders.
    DatabaseHelper.update(strings[9], localContentValues, strings[17], null);
    Iterator<GroupMember> localIterator = this.userCache.values().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      GroupMember localGroupMember = localIterator.next();
      if (localGroupMember != null)
        localGroupMember.setBlacklist(0);
    }
  }

  /**
   * Writes the key at strings[14], which clearNotes and clearAllNotes reset to the empty string.
   */
  public final boolean updateNoteText(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[14], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setNoteText(paramString);
    return true;
  }

  /**
   * The same key set to 1 here is set to 0 by clearNotes and clearAllNotes, which keeps the friend
   * flag and the notes reset together.
   */
  public final boolean updateFriendFlag(long paramLong, boolean paramBoolean)
  {
    int i = paramBoolean ? 1 : 0;
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[4], Integer.valueOf(i));
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setFriend(paramBoolean);
    return true;
  }

  /**
   * Same pattern as resetBlacklist, but it uses the where clause at strings[8] and resets the
   * no-disturb value.
   */
  public final boolean resetNoDisturb()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[2], Integer.valueOf(0));
    DatabaseHelper.update(strings[9], localContentValues, strings[8], null);
    Iterator<GroupMember> localIterator = this.userCache.values().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      GroupMember localGroupMember = localIterator.next();
      if (localGroupMember != null)
        localGroupMember.setNoDisturb(0);
    }
  }

  /**
   * Writes the key at strings[12] and mirrors the value into the cached signature.
   */
  public final boolean updateSignature(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[12], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setSignature(paramString);
    return true;
  }

  /**
   * Table-wide version of clearNotes: it uses the where clause at strings[15] and then resets
   * every cached user.
   */
  public final boolean clearAllNotes()
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[4], Integer.valueOf(0));
    localContentValues.put(strings[13], "");
    localContentValues.put(strings[14], "");
    DatabaseHelper.update(strings[9], localContentValues, strings[15], null);
    Iterator<GroupMember> localIterator = this.userCache.values().iterator();
    while (true)
    {
      if (!localIterator.hasNext())
        return true;
      GroupMember localGroupMember = localIterator.next();
      if (localGroupMember != null)
      {
        localGroupMember.setFriend(false);
        localGroupMember.setNotename("");
        localGroupMember.setNoteText("");
      }
    }
  }

  /**
   * Stores the birthday text unchanged; no format check is made here.
   */
  public final boolean updateBirthday(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[3], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setBirthday(paramString);
    return true;
  }

  /**
   * Empties memory only and leaves the database untouched; the next getUser or getUsers call
   * reloads from UserDao.
   */
  public final void clearCache()
  {
    this.userCache.clear();
  }

  /**
   * Writes the key at strings[7] and mirrors the value into the cached region.
   */
  public final boolean updateRegion(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[7], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setRegion(paramString);
    return true;
  }

  /**
   * Writes the key at strings[5] and mirrors the value into the cached address.
   */
  public final boolean updateAddress(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[5], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setAddress(paramString);
    return true;
  }

  /**
   * Writes the key at strings[11], yet the cached copy takes the value through setNotename, the
   * same field that updateNoteName and updateContactMemos set.
   */
  public final boolean updateAlias(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[11], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setNotename(paramString);
    return true;
  }

  /**
   * Writes the key at strings[10] and stores the same text as the cached avatar.
   */
  public final boolean updateAvatarUrl(long paramLong, String paramString)
  {
    ContentValues localContentValues = new ContentValues();
    localContentValues.put(strings[10], paramString);
    UserDao.updateUserAsync(localContentValues, paramLong);
    GroupMember localGroupMember = getCachedUser(paramLong);
    if (localGroupMember != null)
      localGroupMember.setAvatar(paramString);
    return true;
  }

  // Decoded keys and log texts used while storing contact memos.
  private static final class ContactMemoStrings
  {
    /**
     * Built with the same per-position XOR loop as UserStore.strings, using the five keys 52, 49,
     * 1, 114 and 120. Entries 0 and 3 are column keys, and entries 1, 2 and 4 are log tag and
     * message parts for updateContactMemos.
     */
    static final String[] strings;

    static
    {
      // Held in a nested class so these entries are only built the first time updateContactMemos
      // reads them.
      String[] arrayOfString = { "", "", "", "", "" };
      for (int index = 0; index < arrayOfString.length; index++)
      {
        char[] arrayOfChar = arrayOfString[index].toCharArray();
        int position = 0;
        while (position < arrayOfChar.length)
        {
          int key;
          switch (position % 5)
          {
          case 0:
            key = 52;
            break;
          case 1:
            key = 49;
            break;
          case 2:
            key = 1;
            break;
          case 3:
            key = 114;
            break;
          default:
            key = 120;
            break;
          }
          arrayOfChar[position] = ((char)(key ^ arrayOfChar[position]));
          position++;
        }
        arrayOfString[index] = new String(arrayOfChar).intern();
      }
      strings = arrayOfString;
    }
  }
}
