/*
 * Image content for sending: besides MediaContent's checks, it reads the image's width and height
 * without loading its pixels. The thumbnail path starts as the image's own path and can be
 * replaced through its setter.
 */
package cn.jpush.im.android.api.content;

import android.graphics.BitmapFactory;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;

public class ImageContent extends MediaContent {
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("local_thumbnail_path")
    private String localThumbnailPath;

    ImageContent() {
        super(ContentType.image);
    }

    public ImageContent(File imageFile) throws FileNotFoundException {
        super(ContentType.image, imageFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile read only the dimensions into options, without
        // building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        this.width = options.outWidth;
        this.height = options.outHeight;
        // Until a thumbnail is set, the original image serves as its own thumbnail.
        this.localThumbnailPath = imageFile.getAbsolutePath();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String localThumbnailPath) {
        this.localThumbnailPath = localThumbnailPath;
    }
}
