/*
 * Adapts a reported exception into the CrashInfo form the crash pipeline reads. The constructor
 * stores the crashing thread, the thread to dump, the wrapped exception and the raw throwable;
 * each accessor then reads only these fields, so stack text comes from the wrapped exception while
 * the dump file is built from the dump thread and throwable.
 */
package com.mm.rifle.exception;

import app.crash.BasicInfoCollector;
import app.crash.CrashInfo;
import app.crash.JavaCrashDumper;
import app.crash.Logger;

import com.mm.rifle.CrashCallback;

import java.io.File;
import java.util.Arrays;

public class RifleExceptionHandler implements CrashInfo {

    public final Thread mThread;
    public final RifleException mException;
    public final Throwable mThrowable;
    public final Thread mDumpThread;

    public RifleExceptionHandler(Thread crashThread, Thread dumpThread, RifleException e, Throwable throwable) {
        mThread = crashThread;
        mException = e;
        mThrowable = throwable;
        mDumpThread = dumpThread;
    }

    @Override
    public CrashCallback getCrashCallback() {
        return null;
    }

    @Override
    public String getStack() {
        // A missing exception yields the text "null" instead of failing.
        return (mException == null) ? "null" : Arrays.toString(mException.getCallStack());
    }

    @Override
    public String getThreadName() {
        // The crash thread must not be null here or in getThreadId.
        return mThread.getName();
    }

    @Override
    public String getThreadId() {
        return mThread.getId() + "";
    }

    @Override
    public boolean dumpStack(File file) {
        return JavaCrashDumper.writeJavaStack(file, mDumpThread, mThrowable, "com.mm.rifle.Rifle.reportException");
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public boolean shortUpload() {
        return true;
    }

    @Override
    public void onBasicInfoCollect(BasicInfoCollector info) {
        // Passes the wrapped exception to the collector, which may be null.
        info.recordException(mException);
    }

    @Override
    public void handleError(String message) {
        Logger.error(message);
    }
}
