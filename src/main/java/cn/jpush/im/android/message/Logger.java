/*
 * Static log helpers that pass a tag and a message straight to the android.util.Log call of the
 * same level; the private constructor keeps the class from being instantiated.
 */
package cn.jpush.im.android.message;

import android.util.Log;

/** The library's log, over android.util.Log. */
public final class Logger {
    private Logger() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Like the two-argument error, but android.util.Log also writes the throwable's stack trace.
     */
    public static void error(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }
}
