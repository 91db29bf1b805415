/*
 * Connects a native crash library to the shared crash dispatcher. The static block loads the
 * library once, trying the strategy's library loader before System.loadLibrary, and keeps the
 * result in nativeLoaded. init and triggerNativeCrash check that flag before any native call. init
 * passes the native side the crash root directory, a callback and two strategy flags. When a
 * native crash arrives, the callback runs handleNativeCrash, which dispatches a CrashInfo. That
 * CrashInfo's dumpStack copies the native dump and writes the Java stacks of live threads next to
 * it. CrashConfig.strategy should be set before this class is first touched, because both the
 * static block and init read it.
 */
package com.mm.rifle;

import app.crash.BasicInfoCollector;
import app.crash.CrashConfig;
import app.crash.CrashDispatcher;
import app.crash.CrashInfo;
import app.crash.CrashUtils;
import app.crash.ExceptionFilter;
import app.crash.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeCollector {
    /**
     * Written by the static block; true only if one of the two loaders succeeded.
     */
    public static boolean nativeLoaded = false;

    static {
        synchronized (NativeCollector.class) {
            if (!nativeLoaded) {
                boolean loaded = false;

                // A strategy-supplied loader gets the first try. It is skipped when this class is
                // initialized before CrashConfig.strategy is set. A false result or a throw both
                // fall through to the system loader.
                if (CrashConfig.strategy != null && CrashConfig.strategy.getLibraryLoader() != null) {
                    try {
                        loaded = CrashConfig.strategy.getLibraryLoader().accept("rifle");
                    } catch (Throwable e) {
                        Logger.error("diy library loader load lib error");
                        Logger.debug(e);
                    }
                }

                if (!loaded) {
                    try {
                        // System.loadLibrary maps the bare name to the platform file name, such as
                        // librifle.so on Android.
                        System.loadLibrary("rifle");
                        loaded = true;
                    } catch (Throwable e) {
                        // dynamic native library maybe not built, catch this exception here.
                        Logger.error("system loader load lib error, compile native lib first");
                        Logger.debug(e);
                    }
                }
                // If both loaders fail this stays false, so init and triggerNativeCrash log an
                // error and return instead of calling native methods that cannot link.
                nativeLoaded = loaded;
            }
        }
    }

    public static void init() {
        if (!nativeLoaded) {
            Logger.error("can not init native collector, compile native lib first");
            return;
        }
        // The third argument, sigBlock, receives the strategy's consumeCrash flag, and the fourth
        // receives its nativePrintOtherThread flag. CrashConfig.strategy is dereferenced here
        // without a null check, so it must already be set, as Rifle.init does.
        nativeInit(CrashConfig.rootDir, new NativeCrashCallback() {
            @Override
            public void onCrash(NativeCrashDescriptor descriptor) {
                try {
                    onNativeCrash(descriptor);
                } catch (Throwable t) {
                    // Throwables the filter reports as handled are swallowed here instead of
                    // propagating back into the native caller; any other throwable is rethrown.
                    if (!ExceptionFilter.isHandled(t)) {
                        throw t;
                    }
                }
            }
        }, CrashConfig.strategy.isConsumeCrash(), CrashConfig.strategy.isNativePrintOtherThread());
    }

    public static void onNativeCrash(NativeCrashDescriptor descriptor) {
        handleNativeCrash(descriptor);
    }

    public static void handleNativeCrash(final NativeCrashDescriptor descriptor) {
        Logger.error("here is jvm, native crash receiver, info: %s", descriptor.toString());
        // Measures, in milliseconds, how long reportNativeCrash takes to return.
        long start = System.currentTimeMillis();
        reportNativeCrash(descriptor);

        Logger.info("handle native crash cost time: %d", System.currentTimeMillis() - start);
    }

    public static void reportNativeCrash(final NativeCrashDescriptor descriptor) {
        // The anonymous CrashInfo describes the crash to the dispatcher. The stack text is a fixed
        // label, the thread id is turned into a string, the type is 2 and shortUpload is true. The
        // real stacks reach the report only as files written by dumpStack.
        CrashDispatcher.getInstance().dispatch(new CrashInfo() {
            @Override
            public void handleError(String msg) {
                Logger.error(msg);
            }

            @Override
            public void onBasicInfoCollect(BasicInfoCollector info) {

            }

            @Override
            public CrashCallback getCrashCallback() {
                // Null when no strategy is configured.
                return CrashConfig.strategy == null ? null : CrashConfig.strategy.getCrashCallback();
            }

            @Override
            public String getStack() {
                return "native crash";
            }

            @Override
            public String getThreadName() {
                return descriptor.getThreadName();
            }

            @Override
            public String getThreadId() {
                return descriptor.getThreadId() + "";
            }

            // Writes stack.dmp, a copy of the native dump file, into root. If the crashing thread
            // is found among live Java threads, it then writes jvm.dmp. Either write failing
            // deletes root entirely and returns false, so no partial report directory remains.
            @Override
            public boolean dumpStack(File root) {
                Logger.info("native collector, start dump native stack  --->");
                File stackFile = new File(root, "stack.dmp");
                try {
                    CrashUtils.copyFile(new File(descriptor.getDumpFilePath()), stackFile);
                } catch (IOException e) {
                    Logger.debug(e);
                    CrashUtils.deleteRecursively(root);
                    return false;
                }

                Logger.info("native collector, start dump java stack --->");

                // Snapshot of every live thread's Java stack, taken now on the thread running this
                // callback rather than at the instant of the native crash.
                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();

                boolean crashThreadExist = false;
                // Each element becomes an object with threadName, threadId, isCrashThread (1 or 0)
                // and stackList.
                JSONArray threadArray = new JSONArray();
                Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
                    Thread key = entry.getKey();
                    // The crash thread is matched by name only, so every live thread with that
                    // name is flagged. Unlike the other threads, it is kept even when its stack
                    // array is empty.
                    if (descriptor.getThreadName() != null && descriptor.getThreadName().equals(key.getName())) {
                        crashThreadExist = true;
                        JSONObject groupObject = new JSONObject();
                        try {
                            groupObject.put("threadName", key.getName());
                            groupObject.put("threadId", key.getId());

                            JSONArray groupArray = new JSONArray();
                            // lineId is 1-based: a thread with three frames yields entries 1, 2
                            // and 3, each holding that frame's toString text.
                            int index = 1;
                            for (StackTraceElement element : entry.getValue()) {
                                JSONObject lineObject = new JSONObject();
                                lineObject.put("lineId", index);
                                lineObject.put("line", element.toString());

                                groupArray.put(lineObject);
                                index++;
                            }

                            groupObject.put("isCrashThread", 1);// 1表示是
                            groupObject.put("stackList", groupArray);

                            threadArray.put(groupObject);

                        } catch (JSONException e) {
                            Logger.debug(e);
                        }

                    } else {
                        try {

                            // Threads with no frames are left out of the JSON.
                            if (entry.getValue() == null || entry.getValue().length == 0) {
                                continue;
                            }

                            JSONObject groupObject = new JSONObject();
                            groupObject.put("threadName", key.getName());
                            groupObject.put("threadId", key.getId());

                            JSONArray groupArray = new JSONArray();
                            int index = 1;
                            for (StackTraceElement element : entry.getValue()) {
                                JSONObject lineObject = new JSONObject();
                                lineObject.put("lineId", index);
                                lineObject.put("line", element.toString());

                                groupArray.put(lineObject);
                                index++;
                            }

                            groupObject.put("isCrashThread", 0);
                            groupObject.put("stackList", groupArray);

                            threadArray.put(groupObject);

                        } catch (JSONException e) {
                            Logger.debug(e);
                        }
                    }

                }

                // With no name match, jvm.dmp is not written and the method still returns true
                // with only stack.dmp in root.
                if (crashThreadExist) {
                    File jvmFile = new File(root, "jvm.dmp");
                    try {
                        CrashUtils.saveText(jvmFile, threadArray.toString());
                    } catch (IOException e) {
                        Logger.debug(e);
                        CrashUtils.deleteRecursively(root);
                        return false;
                    }
                }

                Logger.info("native collector, finish dump stack --->");
                return true;
            }

            @Override
            public int getType() {
                return 2;
            }

            @Override
            public boolean shortUpload() {
                return true;
            }
        });
    }

    public static void triggerNativeCrash() {
        if (!nativeLoaded) {
            Logger.error("can not init native collector, compile native lib first");
            return;
        }
        // Crashes deliberately in native code so the whole capture path can be exercised; reached
        // only when the library loaded.
        NativeCollector.nativeCrash();
    }

    /**
     * dir receives CrashConfig.rootDir, and callback is what native code invokes when it catches a
     * crash.
     */
    public static native void nativeInit(String dir, NativeCrashCallback callback, boolean sigBlock, boolean printOtherThread);

    public static native void nativeCrash();
}
