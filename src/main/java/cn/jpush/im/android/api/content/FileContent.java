/*
 * File content that also keeps a display name. Its sending constructor first runs MediaContent's
 * checks on the file, then rejects files over MAX_FILE_SIZE.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.exceptions.JMFileSizeExceedException;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;

public class FileContent extends CompoundContent {
    /** The largest file that can be sent. */
    public static final long MAX_FILE_SIZE = 100L * 1024 * 1024;

    @SerializedName("fname")
    private String fileName;

    /**
     * Package-private, for use within the package or by reflection when deserializing.
     */
    FileContent() {
        super(ContentType.file);
    }

    public FileContent(File file, String fileName) throws FileNotFoundException, JMFileSizeExceedException {
        super(ContentType.file, file);
        // Runs after super, so a missing file raises FileNotFoundException first. A file of
        // exactly 104,857,600 bytes passes, and one byte more throws.
        if (file.length() > MAX_FILE_SIZE) {
            throw new JMFileSizeExceedException("file is " + file.length() + " bytes, more than " + MAX_FILE_SIZE);
        }
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
