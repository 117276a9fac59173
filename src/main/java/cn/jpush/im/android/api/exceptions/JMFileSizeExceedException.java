package cn.jpush.im.android.api.exceptions;

/** Thrown when a file is too large to be sent. */
public class JMFileSizeExceedException extends Exception {
    public JMFileSizeExceedException(String message) {
        super(message);
    }
}
