/*
 * Decides the second step of GroupDao.saveGroup. Given the existence flag from the first query, it
 * returns either the async update or the async insert, with the insert reduced to a Boolean.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.chatroom.GroupBean;
import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;

// Updates the group when it already exists, otherwise inserts it.
final class SaveGroupContinuation implements Continuation<Boolean, AsyncResult<Boolean>> {
    /**
     * The group and both flags are stored at construction so they are available when the
     * continuation later runs.
     */
    final GroupBean group;
    final boolean includeNoDisturb;
    final boolean includeBlocked;

    SaveGroupContinuation(GroupBean group, boolean includeNoDisturb, boolean includeBlocked) {
        this.group = group;
        this.includeNoDisturb = includeNoDisturb;
        this.includeBlocked = includeBlocked;
    }

    @Override
    public AsyncResult<Boolean> then(AsyncResult<Boolean> task) throws Exception {
        // true leads to an update using the caller's optional flags. false leads to an insert of
        // all columns, where a row id of 0 or less maps to false.
        return task.getResult().booleanValue() ? GroupDao.updateExistingGroup(this.group, this.includeNoDisturb, this.includeBlocked)
                : GroupDao.insertGroupAsync(this.group).continueWith(new Continuation<Long, Boolean>() {
                    @Override
                    public Boolean then(AsyncResult<Long> task) throws Exception {
                        long rowId = task.getResult().longValue();
                        return Boolean.valueOf(rowId > 0L);
                    }
                });
    }
}
