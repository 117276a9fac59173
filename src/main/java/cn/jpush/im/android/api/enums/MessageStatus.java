package cn.jpush.im.android.api.enums;

/** A message's state: created locally, sent, or received (with or without its media). */
public enum MessageStatus {
    created, send_success, receive_fail, receive_success
}
