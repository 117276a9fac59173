package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;

/** Content backed by a media file: kept by the server under a media id, downloaded to a local path. */
public abstract class MediaContent extends MessageContent {
    @SerializedName("media_id")
    protected String mediaID;
    @SerializedName("format")
    protected String format;
    @SerializedName("fsize")
    protected long fSize;
    @SerializedName("local_path")
    protected String localPath;

    protected MediaContent(ContentType contentType) {
        super(contentType);
    }

    /** Content for a local file that is still to be sent. */
    protected MediaContent(ContentType contentType, File file) throws FileNotFoundException {
        super(contentType);
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException(String.valueOf(file));
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        this.format = dot < 0 ? "" : name.substring(dot + 1);
        this.fSize = file.length();
        this.localPath = file.getAbsolutePath();
    }

    public String getMediaID() {
        return mediaID;
    }

    public String getFormat() {
        return format;
    }

    public long getFileSize() {
        return fSize;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
