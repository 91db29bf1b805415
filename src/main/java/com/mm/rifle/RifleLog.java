/*
 * Logging helpers that can echo tagged messages to the console through Logger and record them into
 * CrashConfig.collector under the level's name. sPrintConsole switches console output, and
 * sUploadLevel sets the recording threshold. A message with a null or empty tag or text is dropped
 * by every method.
 */
package com.mm.rifle;

import app.crash.CrashConfig;
import app.crash.Logger;

import android.util.Log;

/**
 * 日志打印类
 */
public class RifleLog {

    /**
     * Set by Rifle.init to its debug flag.
     */
    public static boolean sPrintConsole;
    /**
     * 当前日志类设置允许日志输出的等级，默认输出全部日志
     */
    public static LogLevel sUploadLevel = LogLevel.V;

    /**
     * 日志等级
     */
    public enum LogLevel {
        V(1), D(2), I(3), W(4), E(5);

        public final int value;

        LogLevel(int i) {
            this.value = i;
        }

        public int getValue() {
            return value;
        }
    }

    public static void d(String tag, String msg) {
        if (RifleLog.isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            Logger.debug("%s: %s", tag, msg);
        }
        // A message is recorded only when its level value is strictly greater than sUploadLevel's.
        // With the default V (1), all four methods record. With W (4), only e records, since 4 < 4
        // is false.
        if (sUploadLevel.getValue() < LogLevel.D.getValue()) {
            CrashConfig.collector.record(LogLevel.D.name(), msg);
        }
    }

    public static void i(String tag, String msg) {
        if (RifleLog.isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            Logger.info("%s: %s", tag, msg);
        }
        if (sUploadLevel.getValue() < LogLevel.I.getValue()) {
            CrashConfig.collector.record(LogLevel.I.name(), msg);
        }
    }

    public static void w(String tag, String msg) {
        if (RifleLog.isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            Logger.warn("%s: %s", tag, msg);
        }
        if (sUploadLevel.getValue() < LogLevel.W.getValue()) {
            CrashConfig.collector.record(LogLevel.W.name(), msg);
        }
    }

    public static void e(String tag, String msg) {
        if (RifleLog.isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            Logger.error("%s: %s", tag, msg);
        }
        if (sUploadLevel.getValue() < LogLevel.E.getValue()) {
            CrashConfig.collector.record(LogLevel.E.name(), msg);
        }
    }

    public static void e(String tag, String msg, Throwable e) {
        if (RifleLog.isNull(tag, msg)) {
            return;
        }
        if (sPrintConsole) {
            // The throwable is not checked by isNull; Log.getStackTraceString returns an empty
            // string for null.
            Logger.error("%s: %s\n%s", tag, msg, Log.getStackTraceString(e));
        }
        if (sUploadLevel.getValue() < LogLevel.E.getValue()) {
            CrashConfig.collector.record(LogLevel.E.name(), msg + "\n" + Log.getStackTraceString(e));
        }
    }

    /**
     * True when the array itself is null or any element is null or equals the empty string. Other
     * values, including whitespace-only strings, pass.
     */
    public static boolean isNull(Object... objects) {
        if (objects == null) {
            return true;
        }
        for (Object object : objects) {
            if (object == null || "".equals(object)) {
                return true;
            }
        }
        return false;
    }

    public static void setPrintConsole(boolean printLog) {
        RifleLog.sPrintConsole = printLog;
    }

    public static void setUploadLevel(LogLevel level) {
        RifleLog.sUploadLevel = level;
    }
}
