package cn.jpush.im.android.api.enums;

/** What a message carries. */
public enum ContentType {
    text, image, voice, video, location, file, custom, prompt, eventNotification, unknown
}
