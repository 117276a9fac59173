/*
 * Writes a list of group members to the user store, for use as a DatabaseHelper.Callback whose
 * execInTransaction receives a TransactionScope. The method logs a start text, hands each member
 * together with the same four flags to UserDao.insertOrUpdate, logs an end text and returns null.
 * The scope argument is never read, so all writes go through UserDao's own DatabaseHelper calls.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.chatroom.GroupMember;
import cn.jpush.im.android.conversation.db.TransactionScope;
import cn.jpush.im.android.message.Logger;

import java.util.List;

final class UpdateUsersCallback implements DatabaseHelper.Callback {
    /**
     * Filled once by the static block below; index 0 is passed as the first Logger.info argument,
     * and indexes 2 and 1 as the second argument before and after the loop.
     */
    private static final String[] STRINGS;
    /**
     * The list reference is stored as given, so changes the caller makes to it before
     * execInTransaction runs are seen by the loop.
     */
    final List<GroupMember> users;
    /**
     * Passed as insertOrUpdate's first flag, which only controls conversation sync when an
     * existing row is updated; a newly inserted member is synced regardless.
     */
    final boolean syncConversation;
    /**
     * This and the next two flags only shape the update path; an insert writes the blacklist,
     * no-disturb and note columns no matter what they hold.
     */
    final boolean includeBlacklist;
    final boolean includeNoDisturb;
    final boolean includeNote;

    // Decodes the string table used for log texts.
    static {
        // Three slots are filled in order: each pass turns `encoded` into chars, XORs each char
        // with one of five keys picked by its position mod 5, interns the result and stores it at
        // `index`.
        String[] decoded = new String[3];
        String encoded = "";
        int step = -1;
        String[] target = decoded;
        int index = 0;
        decode:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position;
            int state;
            if (length == 1) {
                position = 0;
                state = 0;
            } else {
                position = 0;
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyPosition = position;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[position];
                        int key;
                        switch (keyPosition % 5) {
                            case 0:
                                key = 1;
                                break;
                            case 1:
                                key = 50;
                                break;
                            case 2:
                                key = 45;
                                break;
                            case 3:
                                key = 90;
                                break;
                            default:
                                key = 120;
                                break;
                        }
                        buffer[position] = (char) (key ^ c);
                        position = keyPosition + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPosition = position;
                        position = length;
                    }
                    state = 1;
                    continue;
                }
                if (length <= position) {
                    String value = new String(chars).intern();
                    // `step` sets which slot comes next: -1 writes slot 0, 0 writes slot 1, and 1
                    // writes slot 2 and then publishes the array into STRINGS, ending the loop.
                    switch (step) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            decoded = target;
                            encoded = "";
                            step = 1;
                            continue decode;
                        case 1:
                            decoded[index] = value;
                            STRINGS = target;
                            break decode;
                        default:
                            decoded[index] = value;
                            encoded = "";
                            index = 1;
                            decoded = target;
                            step = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    UpdateUsersCallback(List<GroupMember> users, boolean syncConversation, boolean includeBlacklist, boolean includeNoDisturb, boolean includeNote) {
        this.users = users;
        this.syncConversation = syncConversation;
        this.includeBlacklist = includeBlacklist;
        this.includeNoDisturb = includeNoDisturb;
        this.includeNote = includeNote;
    }

    @Override
    public final Object execInTransaction(TransactionScope paramTransactionScope) {
        // The end text is logged only after the whole loop, so if an insertOrUpdate call throws,
        // the start text appears without its matching end text.
        Logger.info(STRINGS[0], STRINGS[2]);
        for (GroupMember localGroupMember : this.users) {
            // The boolean result is ignored, so a member that fails to write, including a null
            // entry that insertOrUpdate rejects with an error log, does not stop the remaining
            // members.
            UserDao.insertOrUpdate(localGroupMember, this.syncConversation, this.includeBlacklist, this.includeNoDisturb, this.includeNote);
        }
        Logger.info(STRINGS[0], STRINGS[1]);
        // The transaction result is always null; success of each write is not reported to the
        // caller.
        return null;
    }
}
