package cn.jpush.im.android.api.model;

import android.text.TextUtils;

import cn.jpush.im.android.message.download.MessageQueue;

import java.io.File;

/** A user as the app sees it: profile, and this user's relation to the logged-in one. */
public abstract class UserInfo {
    protected long userID;
    protected String userName;
    protected String nickname;
    protected String notename;
    protected String noteText;
    protected String signature;
    protected String birthday;
    protected String region;
    protected String address;
    protected Gender gender;
    protected String avatar;
    protected String appKey;
    protected int star;
    protected int blacklist;
    protected int noDisturb;
    protected boolean isFriend;
    protected String extras;
    protected int mTime;

    public enum Gender {
        unknown, male, female;

        /** The gender stored as its ordinal; unknown when there is none. */
        public static Gender get(Integer ordinal) {
            if (ordinal == null || ordinal < 0 || ordinal >= values().length) {
                return unknown;
            }
            return values()[ordinal];
        }
    }

    /** The profile fields an app may update. */
    public enum Field {
        nickname, birthday, signature, gender, region, address, extras
    }

    public long getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNotename() {
        return notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getSignature() {
        return signature;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    public Gender getGender() {
        return gender;
    }

    public String getAvatar() {
        return avatar;
    }

    /** The avatar's local file once it has been downloaded, else null. */
    public File getAvatarFile() {
        return MessageQueue.downloaded(avatar);
    }

    public String getAppKey() {
        return appKey;
    }

    public int getStar() {
        return star;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public boolean isFriend() {
        return isFriend;
    }

    public String getExtras() {
        return extras;
    }

    public int getmTime() {
        return mTime;
    }

    public String getDisplayName() {
        return getDisplayName(true);
    }

    /** The note name (when asked for and set), else the nickname, else the username. */
    public String getDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }
}
