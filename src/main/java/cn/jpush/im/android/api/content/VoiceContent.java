/*
 * Voice payload: MediaContent handles the file, and this class adds a duration serialized under
 * the JSON key duration.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;

public class VoiceContent extends MediaContent {
    @SerializedName("duration")
    private int duration;

    VoiceContent() {
        super(ContentType.voice);
    }

    /**
     * The duration is stored as passed, with no range check; FileNotFoundException can come only
     * from the MediaContent constructor call.
     */
    public VoiceContent(File voiceFile, int duration) throws FileNotFoundException {
        super(ContentType.voice, voiceFile);
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
