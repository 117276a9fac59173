/*
 * Extends the public user model with setters for its inherited fields, a gender string kept for
 * the user table, and a merge that copies one user into another. ConversationManager reloads a
 * user from UserStore and calls updateFrom on the cached object, so code holding that object sees
 * the new profile.
 */
package cn.jpush.im.android.chatroom;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.message.ExtrasUtil;

import java.util.Map;

/** The library's user: read from the server's JSON and the user table, kept in the user store. */
public class GroupMember extends UserInfo {
    /** The gender as stored in the user table. */
    private String genderString = "";

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
        // Stores the enum's ordinal as text, so the stored value depends on the order of the
        // Gender constants; for a gender whose ordinal is 1, the string is "1". A null gender
        // gives the empty string.
        this.genderString = gender == null ? "" : String.valueOf(gender.ordinal());
    }

    public String getGenderString() {
        return genderString;
    }

    /**
     * Sets only the string and leaves the gender enum as it was.
     */
    public void setGenderString(String genderString) {
        this.genderString = genderString;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setFriend(boolean friend) {
        this.isFriend = friend;
    }

    /** Sets the extras as the JSON text the user table keeps. */
    public void setExtras(String extras) {
        this.extras = extras;
    }

    public void setUserExtras(Map<String, String> extras) {
        // Serializes the map to JSON text through ExtrasUtil; a null map leaves extras null.
        this.extras = extras == null ? null : ExtrasUtil.serialize(extras);
    }

    public void setmTime(int mTime) {
        this.mTime = mTime;
    }

    /** Takes the other user's profile; the relation flags only where asked, as the user table does. */
    public void updateFrom(GroupMember other, boolean includeBlacklist, boolean includeNoDisturb, boolean includeNote) {
        // Takes the user id, the profile fields, the gender string, the extras text and mTime on
        // every call.
        userID = other.userID;
        userName = other.userName;
        nickname = other.nickname;
        signature = other.signature;
        gender = other.gender;
        genderString = other.genderString;
        birthday = other.birthday;
        region = other.region;
        address = other.address;
        avatar = other.avatar;
        appKey = other.appKey;
        star = other.star;
        extras = other.extras;
        mTime = other.mTime;
        // The relation flags follow the arguments. For example, updateFrom(other, false, true,
        // false) takes noDisturb but keeps this object's blacklist, friend flag and both note
        // fields.
        if (includeBlacklist) {
            blacklist = other.blacklist;
        }
        if (includeNoDisturb) {
            noDisturb = other.noDisturb;
        }
        if (includeNote) {
            isFriend = other.isFriend;
            notename = other.notename;
            noteText = other.noteText;
        }
    }

    @Override
    public String toString() {
        return "GroupMember{userID=" + userID + ", userName='" + userName + "', appKey='" + appKey + "', nickname='"
                + nickname + "'}";
    }
}
