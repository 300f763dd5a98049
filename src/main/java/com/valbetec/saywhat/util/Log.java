package com.valbetec.saywhat.util;

/**
 * The app's log on top of android.util.Log. Every line is also kept in MY_LOGS, which
 * DebugUtils puts in front of the logcat dump it sends.
 */
public final class Log {

    public static final boolean DEBUG = true;

    public static final StringBuffer MY_LOGS = new StringBuffer();

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, keep("D", tag, msg));
    }

    public static void d(String tag, String format, Object... args) {
        d(tag, String.format(format, args));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, keep("I", tag, msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, keep("W", tag, msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, keep("E", tag, msg));
    }

    private static String keep(String level, String tag, String msg) {
        String text = String.valueOf(msg);
        MY_LOGS.append(level).append('/').append(tag).append(": ").append(text).append('\n');
        return text;
    }
}
