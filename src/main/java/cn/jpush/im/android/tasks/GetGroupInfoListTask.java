package cn.jpush.im.android.tasks;

import android.content.Context;

import cn.jpush.im.api.BasicCallback;

import java.util.Map;

/** TODO(server): fetches several groups at once, fills the entities, stores the groups. */
public class GetGroupInfoListTask {
    public GetGroupInfoListTask(Context context, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities, GetGroupInfoInBatchCallback callback, boolean waitForCompletion) { throw new UnsupportedOperationException("TODO"); }

    public void execute() { throw new UnsupportedOperationException("TODO"); }

    /** Called back with the entities, filled. */
    public abstract static class GetGroupInfoInBatchCallback extends BasicCallback {
        protected GetGroupInfoInBatchCallback() {
            super(false);
        }

        public abstract void gotResult(int responseCode, String responseMessage, Map<Long, GetGroupInfoListTaskMng.GroupEntity> entities);

        @Override
        public void gotResult(int responseCode, String responseMessage) {
            gotResult(responseCode, responseMessage, null);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onResult(int responseCode, String responseMessage, Object[] results) {
            gotResult(responseCode, responseMessage, (Map<Long, GetGroupInfoListTaskMng.GroupEntity>) first(results));
        }
    }
}
