/*
 * Each level method formats its message and hands it, with an android.util.Log priority, to print.
 * print sends the line to customLogger's matching method when one is set, else to Log.println. The
 * Throwable overloads print the full stack trace text.
 */
package app.crash;

import android.util.Log;

import com.mm.rifle.ICrashLog;

/**
 * The collector's own log. A message given arguments is formatted with String.format. Lines go to
 * android.util.Log under one tag, or to customLogger when the host app has set one.
 */
public class Logger {
    public static final String TAG = "Rifle";

    /**
     * volatile so that a logger set on one thread is seen by all.
     */
    public static volatile ICrashLog customLogger;

    public static void debug(String msg, Object... args) {
        print(Log.DEBUG, format(msg, args));
    }

    public static void info(String msg, Object... args) {
        print(Log.INFO, format(msg, args));
    }

    public static void warn(String msg, Object... args) {
        print(Log.WARN, format(msg, args));
    }

    public static void error(String msg, Object... args) {
        print(Log.ERROR, format(msg, args));
    }

    public static void debug(Throwable t) {
        print(Log.DEBUG, Log.getStackTraceString(t));
    }

    public static void error(Throwable t) {
        print(Log.ERROR, Log.getStackTraceString(t));
    }

    private static String format(String msg, Object... args) {
        // Without arguments the text is printed as is, so a '%' in it is never read as a format
        // specifier.
        return args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    private static void print(int priority, String msg) {
        // Read once, so a logger cleared meanwhile cannot cause a NullPointerException.
        ICrashLog logger = customLogger;
        if (logger == null) {
            Log.println(priority, TAG, msg);
            return;
        }
        switch (priority) {
            case Log.DEBUG:
                logger.d(TAG, msg);
                break;
            case Log.INFO:
                logger.i(TAG, msg);
                break;
            case Log.WARN:
                logger.w(TAG, msg);
                break;
            // Log.ERROR and any other priority go to e.
            default:
                logger.e(TAG, msg);
        }
    }
}
