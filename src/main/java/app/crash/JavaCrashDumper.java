/*
 * Installs a default uncaught-exception handler that dumps each Java crash and then passes it on
 * to the handler that was installed before. A dump writes the crashing thread's stack, with its
 * cause chain, and the stacks of other live threads as JSON into jvm.dmp, and hands a CrashInfo to
 * CrashDispatcher. The first crash after install is normally handed to a helper thread. That
 * thread waits on the interned "RifleJavaDump" monitor, reads the static dumpThread and
 * dumpThrowable slots, dumps, and then notifies the waiting handler. The volatile dumpEnabled flag
 * chooses between this handoff and dumping directly on the crashing thread.
 */
package app.crash;

import android.util.Log;

import com.mm.rifle.CrashCallback;
import com.mm.rifle.UserStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaCrashDumper {
    /**
     * Starts true, so a crash that arrives before the helper thread is waiting is dumped on the
     * crashing thread. It is set false just before the helper waits and true again after its one
     * dump or after an interrupt.
     */
    public static volatile boolean dumpEnabled = true;
    /**
     * Captured by install before it is replaced, and called after every dump so that earlier crash
     * handling still runs; it is null if no handler had been set.
     */
    public static Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Handoff slots that the handler fills, while holding the monitor, before it notifies the
     * helper thread.
     */
    public static Thread dumpThread;
    public static Throwable dumpThrowable;

    /**
     * Call once, early: it starts the helper thread and then replaces the default handler.
     */
    public static void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Waits until the handler hands over a crash, dumps it here and wakes the handler again
        new Thread(new Runnable() {
            @Override
            public void run() {
                // String literals are interned, so this block and the handler's block lock the
                // same object, as does any other code synchronizing on that literal.
                synchronized ("RifleJavaDump") {
                    try {
                        // The flag is cleared while the monitor is held and is released only by
                        // wait, so a handler that reads false knows the helper is already waiting.
                        setDumpEnabled(false);
                        "RifleJavaDump".wait();
                        Logger.info("dump thread run");
                        // A wakeup that arrives without both slots filled dumps nothing.
                        if (getDumpThread() != null && getDumpThrowable() != null) {
                            handleCrash(getDumpThread(), getDumpThrowable());
                        }
                        // This thread waits only once, so later crashes are dumped on the crashing
                        // thread.
                        setDumpEnabled(true);
                        "RifleJavaDump".notifyAll();
                        Logger.info("dump thread finish");
                    } catch (InterruptedException interrupted) {
                        Logger.error(interrupted);
                        // After an interrupt, later crashes are dumped on the crashing thread.
                        setDumpEnabled(true);
                    }
                }

            }
        }).start();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // Holding the monitor also lets only one crashing thread at a time dump or
                    // hand off.
                    synchronized ("RifleJavaDump") {
                        // True only before the dump thread is waiting, or after it was
                        // interrupted or has ended.
                        if (isDumpEnabled()) {
                            handleCrash(t, e);
                        } else {
                            // The helper is woken by notifyAll but cannot run until wait(5000)
                            // below releases the monitor.
                            setDumpThread(t);
                            setDumpThrowable(e);
                            "RifleJavaDump".notifyAll();
                            // The wait returns on the helper's notifyAll or after 5000 ms, but in
                            // both cases it must first reacquire the monitor, which the helper
                            // holds for its whole dump.
                            try {
                                "RifleJavaDump".wait(5000L);
                            } catch (InterruptedException interrupted) {
                                Logger.error(interrupted);
                            }
                            Logger.info("finish handle exception");
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.error(throwable);
                }
                // Reached even when dumping threw, because the catch above takes every throwable.
                if (JavaCrashDumper.getDefaultHandler() != null) {
                    JavaCrashDumper.getDefaultHandler().uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * An error raised while dumping is logged and rethrown unless ExceptionFilter.isIgnorable
     * accepts it, in which case it is dropped; in the installed handler a rethrown error is caught
     * and logged.
     */
    public static void dumpCrashSafely(final Thread thread, final Throwable throwable) {
        try {
            dumpCrash(thread, throwable);
        } catch (Throwable dumpError) {
            Logger.info("catch recycle crash");
            Logger.error(dumpError);
            if (!ExceptionFilter.isIgnorable(dumpError)) {
                throw dumpError;
            }
        }
    }

    /**
     * Logs the wall-clock milliseconds spent in reportCrash.
     */
    public static void dumpCrash(final Thread thread, final Throwable throwable) {
        Logger.info("crash happened, fuck !!!", throwable.getMessage());
        long startTime = System.currentTimeMillis();
        reportCrash(thread, throwable);
        Logger.info("dump java crash info cost time: %s", System.currentTimeMillis() - startTime);
    }

    /**
     * The anonymous CrashInfo reads thread and throwable only when its methods are called, so the
     * stack string and the file are produced on demand by whoever receives it from the dispatcher.
     */
    public static void reportCrash(final Thread thread, final Throwable throwable) {
        CrashInfo crashInfo = new CrashInfo() {
            @Override
            public void handleError(String error) {
                Logger.error(error);
            }

            @Override
            public CrashCallback getCrashCallback() {
                UserStrategy strategy = CrashConfig.strategy;
                // Yields null when no strategy is configured.
                return strategy == null ? null : strategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                return Log.getStackTraceString(throwable);
            }

            @Override
            public String getThreadName() {
                return thread.getName();
            }

            @Override
            public String getThreadId() {
                return thread.getId() + "";
            }

            @Override
            public boolean dumpStack(File dir) {
                // A null prefix means no frame is filtered out of the file.
                return writeJavaStack(dir, thread, throwable, null);
            }

            @Override
            public int getType() {
                return 1;
            }

            @Override
            public boolean shortUpload() {
                return true;
            }

            @Override
            public void onBasicInfoCollect(BasicInfoCollector info) {

            }
        };
        CrashDispatcher.getInstance().dispatch(crashInfo);
    }

    public static void throwTestCrash() {
        throw new RuntimeException("this crash is only for test");
    }

    /**
     * Builds a JSON array whose first entry is the crash thread (isCrashThread 1), followed by
     * each other thread with a non-empty stack (0). Each entry has a stackList of {lineId, line}
     * objects. Frames whose text starts with nativeWrapperClz are left out of the crash thread's
     * list. Returns true only after the text was saved.
     */
    public static boolean writeJavaStack(File dir, Thread thread, Throwable throwable, String nativeWrapperClz) {
        Logger.info("start dump java stack");
        File javaStackFile = new File(dir, "jvm.dmp");
        try {
            JSONArray javaStackObj = new JSONArray();
            JSONObject threadObj = new JSONObject();
            threadObj.put("threadName", thread.getName());
            threadObj.put("threadId", thread.getId());
            threadObj.put("isCrashThread", 1);
            JSONArray stackListObj = new JSONArray();
            Throwable targetThrowable = null;
            int lineId = 1;
            // Per-thread cap on lineId.
            int WARNING_STACK_LINE = 300;
            StackTraceElement[] stackTraces = null;
            Throwable curThrowable = throwable;
            do {
                // Walks the throwable and then its causes; a throwable with no frames adds no
                // lines.
                stackTraces = curThrowable.getStackTrace();
                if (stackTraces != null && stackTraces.length > 0) {
                    targetThrowable = curThrowable;
                }
                if (stackTraces != null && stackTraces.length > 0) {
                    // A cause gets a "Caused by:" line and a "class:message" line only if lines
                    // were already written; the top throwable gets only its frames, with no class
                    // or message line.
                    if (lineId != 1) {
                        JSONObject headLineObj = new JSONObject();
                        headLineObj.put("lineId", lineId);
                        headLineObj.put("line", "Caused by:");
                        stackListObj.put(headLineObj);
                        ++lineId;
                        JSONObject causeLineObj = new JSONObject();
                        causeLineObj.put("lineId", lineId);
                        causeLineObj.put("line", curThrowable.getClass().getName()+":"+curThrowable.getMessage());
                        stackListObj.put(causeLineObj);
                        ++lineId;
                    }
                    for (StackTraceElement element : stackTraces) {
                        String stackLine = element.toString();
                        if (nativeWrapperClz == null || !stackLine.startsWith(nativeWrapperClz)) {
                            JSONObject stackLineObj = new JSONObject();
                            stackLineObj.put("lineId", lineId);
                            stackLineObj.put("line", stackLine);
                            stackListObj.put(stackLineObj);
                            ++lineId;
                            // Example: for one throwable with 500 frames, frames take lineId 1 to
                            // 299. After the 299th frame lineId is 300, so the loop stops and the
                            // marker below is written with lineId 300.
                            if (lineId >= WARNING_STACK_LINE) {
                                break;
                            }
                        }
                    }
                    // The cut marker also ends the walk, so later causes are not visited.
                    if (lineId >= WARNING_STACK_LINE) {
                        JSONObject cutLimitObj = new JSONObject();
                        cutLimitObj.put("lineId", lineId);
                        cutLimitObj.put("line", "too long be cutted!");
                        stackListObj.put(cutLimitObj);
                        break;
                    }
                }
            } while ((curThrowable = curThrowable.getCause()) != null);
            threadObj.put("stackList", stackListObj);
            // The crash fields come from targetThrowable, the last visited throwable with frames.
            if (targetThrowable != null) {
                // With a prefix, crashLine is the first frame not starting with it, and it is
                // omitted if every frame does.
                stackTraces = targetThrowable.getStackTrace();
                if (nativeWrapperClz != null) {
                    for (StackTraceElement element : stackTraces) {
                        String stackLineStr = element.toString();
                        if (!stackLineStr.startsWith(nativeWrapperClz)) {
                            threadObj.put("crashLine", stackLineStr);
                            break;
                        }
                    }
                } else {
                    // Safe to index, because targetThrowable is set only for a throwable that has
                    // at least one frame.
                    threadObj.put("crashLine", stackTraces[0].toString());
                }
                threadObj.put("crashName", targetThrowable.getClass().getName());
                threadObj.put("crashMessage", targetThrowable.getMessage());
            }

            javaStackObj.put(threadObj);
            // The snapshot is taken at dump time, so it can include the helper thread that is
            // doing the dump.
            Map<Thread, StackTraceElement[]> otherStackLines = Thread.getAllStackTraces();
            Iterator<Thread> otherThreads = otherStackLines.keySet().iterator();

            while (otherThreads.hasNext()) {
                Thread otherThread = otherThreads.next();
                // The crash thread is matched by id and is already written above.
                if (otherThread.getId() != thread.getId()) {
                    StackTraceElement[] otherElements = otherStackLines.get(otherThread);
                    if (otherElements != null && otherElements.length != 0) {
                        JSONObject otherThreadObj = new JSONObject();
                        otherThreadObj.put("threadName", otherThread.getName());
                        otherThreadObj.put("threadId", otherThread.getId());
                        otherThreadObj.put("isCrashThread", 0);
                        JSONArray otherStackListObj = new JSONArray();
                        int otherLineId = 1;

                        for (StackTraceElement element : otherElements) {
                            JSONObject otherLineObj = new JSONObject();
                            otherLineObj.put("lineId", otherLineId);
                            otherLineObj.put("line", element.toString());
                            otherStackListObj.put(otherLineObj);
                            ++otherLineId;
                            // Same cap as for the crash thread: 299 frame lines, then a marker
                            // with lineId 300.
                            if (otherLineId >= WARNING_STACK_LINE) {
                                JSONObject cutLimitObj = new JSONObject();
                                cutLimitObj.put("lineId", otherLineId);
                                cutLimitObj.put("line", "too long be cutted!");
                                otherStackListObj.put(cutLimitObj);
                                break;
                            }
                        }
                        otherThreadObj.put("stackList", otherStackListObj);
                        javaStackObj.put(otherThreadObj);
                    }
                }
            }

            Logger.info("start write java stack");
            CrashUtils.saveText(javaStackFile, javaStackObj.toString());
            Logger.info("write java stack finish");
            return true;
        } catch (JSONException ex) {
            Logger.error(ex);
        } catch (IOException ioException) {
            Logger.error(ioException);
            // Only a write failure removes dir; a JSON failure leaves it in place.
            CrashUtils.deleteRecursively(dir);
        }
        return false;
    }

    /**
     * Like the other setters, it returns the value it stored.
     */
    public static boolean setDumpEnabled(final boolean enabled) {
        JavaCrashDumper.dumpEnabled = enabled;
        return enabled;
    }

    public static Thread getDumpThread() {
        return JavaCrashDumper.dumpThread;
    }

    public static Throwable getDumpThrowable() {
        return JavaCrashDumper.dumpThrowable;
    }

    public static void handleCrash(Thread t, Throwable e) {
        dumpCrashSafely(t, e);
    }

    public static boolean isDumpEnabled() {
        return JavaCrashDumper.dumpEnabled;
    }

    public static Thread setDumpThread(final Thread dumpThread) {
        JavaCrashDumper.dumpThread = dumpThread;
        return dumpThread;
    }

    public static Throwable setDumpThrowable(final Throwable dumpThrowable) {
        JavaCrashDumper.dumpThrowable = dumpThrowable;
        return dumpThrowable;
    }

    public static Thread.UncaughtExceptionHandler getDefaultHandler() {
        return JavaCrashDumper.defaultHandler;
    }
}
