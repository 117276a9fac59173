package cn.jpush.im.android.conversation;

import cn.jpush.im.android.async.AsyncResult;
import cn.jpush.im.android.async.Continuation;
import cn.jpush.im.android.chatroom.GroupMember;

/** TODO(db): updates the user when it already exists, otherwise inserts it. */
final class UserSaveContinuation implements Continuation<Boolean, AsyncResult<Boolean>> {
    UserSaveContinuation(GroupMember user) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public AsyncResult<Boolean> then(AsyncResult<Boolean> task) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
