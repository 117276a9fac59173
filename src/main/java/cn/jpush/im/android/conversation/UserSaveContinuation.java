/*
 * Continuation chained after a task whose Boolean result tells whether the user is already stored.
 * It picks an update of all the user's info or an insert, and either way the returned task ends in
 * a Boolean success flag.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.chatroom.GroupMember;

// Updates the user when it already exists, otherwise inserts it.
final class UserSaveContinuation implements Continuation<Boolean, AsyncResult<Boolean>> {
    final GroupMember user;

    UserSaveContinuation(GroupMember user) {
        this.user = user;
    }

    @Override
    public AsyncResult<Boolean> then(AsyncResult<Boolean> task) throws Exception {
        // Boolean.TRUE.equals makes a null or false result take the insert path.
        return Boolean.TRUE.equals(task.getResult()) ? UserDao.updateUserInfoAsync(this.user, true, true, true, true)
                : UserDao.insertUserAsync(this.user).continueWith(new Continuation<Long, Boolean>() {
                    @Override
                    public Boolean then(AsyncResult<Long> rowIdResult) throws Exception {
                        final Long rowId = rowIdResult.getResult();
                        // Only a positive row id counts as success; a null or -1 result becomes
                        // false.
                        return Boolean.valueOf(rowId != null && rowId > 0L);
                    }
                });
    }
}
