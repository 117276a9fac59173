package cn.jpush.im.android.helpers.sync.model;

/** Something that belongs to a target: a user or a group, under an app key. */
public interface TargetAware {
    String getTargetId();

    String getTargetAppKey();

    Object getTargetInfo();
}
