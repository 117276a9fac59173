package cn.jpush.im.android.message.download;

import android.text.TextUtils;
import android.util.Base64;

import cn.jpush.im.android.IMContext;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.chatroom.MessageImpl;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.PermissionChecker;
import cn.jpush.im.android.tasks.ServerTask;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads a message's media through the server into the app's files, then calls back with the file. Media of a
 * batch of messages is fetched one after another on the queue's own thread, so a long batch does not hold up single
 * messages, which go to the library's background thread.
 */
public class MessageQueue {
    /** The code the callback gets when the file cannot be written. */
    public static final int ERROR_WRITE = 871316;
    private static final String TAG = "MessageQueue";
    private static final ExecutorService BATCH = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "im-media-batch");
            thread.setDaemon(true);
            return thread;
        }
    });

    /** Where the media of that id is kept: files/im_media/ under a file-name-safe form of the id. */
    public static File localFile(String mediaId) {
        try {
            return new File(new File(IMContext.context.getFilesDir(), "im_media"), URLEncoder.encode(mediaId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media's local file once it has been downloaded, else null. */
    public static File downloaded(String mediaId) {
        File file = TextUtils.isEmpty(mediaId) ? null : localFile(mediaId);
        return file != null && file.exists() ? file : null;
    }

    /** The image as stored; the server keeps no thumbnails, so width and height do not change it. */
    public void downloadImage(MessageImpl message, int width, int height, String mediaId, DownloadCompletionCallback callback, boolean isBatchFile) {
        download(mediaId, callback, isBatchFile);
    }

    public void downloadVoice(MessageImpl message, String mediaId, DownloadCompletionCallback callback, boolean isBatchFile) {
        download(mediaId, callback, isBatchFile);
    }

    public void downloadFile(MessageImpl message, String mediaId, DownloadCompletionCallback callback) {
        download(mediaId, callback, false);
    }

    private void download(final String mediaId, final DownloadCompletionCallback callback, boolean isBatchFile) {
        final File file = localFile(String.valueOf(mediaId));
        if (file.exists()) {
            PermissionChecker.invokeCallback(callback, 0, "", file);
            return;
        }
        Runnable job = new Runnable() {
            @Override
            public void run() {
                fetch(mediaId, file, callback);
            }
        };
        if (isBatchFile) {
            BATCH.execute(job);
        } else {
            ServerTask.background("download " + mediaId, job);
        }
    }

    private static void fetch(String mediaId, File file, DownloadCompletionCallback callback) {
        JsonObject reply = ServerTask.call("download", ServerTask.json("media_id", mediaId));
        int code = reply.get("code").getAsInt();
        String message = reply.get("message").getAsString();
        if (code == 0) {
            try {
                write(Base64.decode(reply.get("data").getAsString(), Base64.DEFAULT), file);
            } catch (IOException | RuntimeException e) {
                Logger.error(TAG, "cannot keep media " + mediaId, e);
                code = ERROR_WRITE;
                message = String.valueOf(e);
            }
        }
        PermissionChecker.invokeCallback(callback, code, message, code == 0 ? file : null);
    }

    /** Writes to a temporary file first, so that a file under the media's name is always complete. */
    private static void write(byte[] data, File file) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File part = File.createTempFile("media", ".part", dir);
        try (OutputStream out = new FileOutputStream(part)) {
            out.write(data);
        }
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot rename " + part + " to " + file);
        }
    }
}
