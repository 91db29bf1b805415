package com.mm.rifle;

/**
 * Set with Rifle.setLogger to receive the collector's own log lines instead of android.util.Log.
 */
public interface ICrashLog {
    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);
}
