/*
 * Public entry point that configures crash collection once and then accepts user data and handled
 * exceptions. init fills the shared CrashConfig in a fixed order: context, cache directory, debug
 * flag, strategy. Only after that does it install the native and Java collectors that read those
 * values, and then it marks the library initialized. The user-data setters and reportException
 * check that flag and only log when init has not run. Reported exceptions are posted to
 * AsyncExecutor rather than dispatched inline.
 */
package com.mm.rifle;

import app.crash.AsyncExecutor;
import app.crash.Bootstrap;
import app.crash.CrashConfig;
import app.crash.CrashDispatcher;
import app.crash.CrashUtils;
import app.crash.ExceptionFilter;
import app.crash.JavaCrashDumper;
import app.crash.Logger;
import app.crash.RefereeClient;
import app.crash.ReportScheduler;
import app.crash.Scheduler;
import net.taldebex.HostResolver;

import android.content.Context;
import android.text.TextUtils;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionHandler;
import com.mm.rifle.exception.RifleExceptionType;

public class Rifle {

    /**
     * default crash handle strategy
     *
     * @param context Context
     * @param isDebug debug mode
     */
    public static void init(Context context, String mappingMd5, boolean isDebug) {
        // A null strategy makes the full init fall back to ExceptionFilter.defaultStrategy.
        init(context, mappingMd5, isDebug, null);
    }

    public static void init(Context context, String mappingMd5, boolean isDebug, UserStrategy strategy) {
        // The process name decides further down whether upload scheduling starts.
        String processName = CrashUtils.getProcessName(context);
        init(context, mappingMd5, isDebug, strategy, processName);
    }

    public static void init(Context context, String mappingMd5, boolean isDebug, UserStrategy strategy, String processName) {
        // A second call returns at once, even with different arguments, so the first configuration
        // stays in effect.
        if (CrashConfig.initialized) {
            return;
        }

        CrashConfig.appContext = context.getApplicationContext();

        // An empty name from the caller is replaced by a lookup through the application context.
        if (TextUtils.isEmpty(processName)) {
            processName = CrashUtils.getProcessName(CrashConfig.appContext);
        }

        Bootstrap.init(CrashConfig.appContext);

        AsyncExecutor.setFilter(new AsyncExecutor.Handler() {
            @Override
            public boolean filter(Throwable t) {
                return ExceptionFilter.isHandled(t);
            }
        });

        // rootDir and strategy must be set before NativeCollector.init, which passes rootDir to
        // native code and reads the strategy's flags.
        CrashConfig.rootDir = CrashUtils.getCrashCacheDir(CrashConfig.appContext);
        CrashConfig.debugMode = isDebug;
        CrashConfig.userInfo.setLaunchTime(System.currentTimeMillis());

        RifleLog.setPrintConsole(isDebug);

        if (strategy == null) {
            CrashConfig.strategy = ExceptionFilter.defaultStrategy(CrashConfig.appContext);
        } else {
            CrashConfig.strategy = strategy;
        }

        // Each collector is installed only when the strategy enables it; a strategy from
        // UserStrategy.Builder enables both unless told otherwise.
        if (CrashConfig.strategy.isEnableNativeCollector()) {
            NativeCollector.init();
        }

        if (CrashConfig.strategy.isEnableJavaCollector()) {
            JavaCrashDumper.install();
        }

        CrashConfig.initialized = true;
        CrashConfig.mappingMd5 = mappingMd5;
        // 初始化Referee
        HostResolver.getInstance();

        // Scheduling starts only in the process whose name equals the package name. Other
        // processes of the app still get collectors but no scheduler.
        if (CrashConfig.appContext.getPackageName().equals(processName)) {
            Scheduler.start();
            ReportScheduler.schedule(CrashConfig.appContext);
        }
        RefereeClient.init();
    }

    /**
     * custom own log console
     */
    public static void setLogger(ICrashLog iCrashLogger) {
        Logger.customLogger = iCrashLogger;
    }

    /**
     * test native crash
     */
    public static void testNativeCrash() {
        NativeCollector.triggerNativeCrash();
    }

    /**
     * test java crash
     */
    public static void testJavaCrash() {
        JavaCrashDumper.throwTestCrash();
    }

    /**
     * set user id
     */
    public static void setUserId(String userId) {
        if (!CrashConfig.initialized) {
            Logger.info("set userId error, crash collector do not initialized");
            return;
        }

        // A null, empty or whitespace-only id is stored as "unknown".
        if (userId == null || TextUtils.isEmpty(userId.trim())) {
            userId = "unknown";
        }

        CrashConfig.userInfo.setUserId(userId);
    }

    /**
     * custom user key-value info
     */
    public static void putUserKeyValue(String key, String value) {
        if (!CrashConfig.initialized) {
            Logger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        CrashConfig.userInfo.putKeyValue(key, value);
    }

    /**
     * custom user key-value info
     */
    public static void putUserKeyValue(String key, Number value) {
        if (!CrashConfig.initialized) {
            Logger.info("putUserKeyValue error, crash collector do not initialized");
            return;
        }

        CrashConfig.userInfo.putKeyValue(key, value);
    }

    public static void reportException(Throwable throwable) {
        reportException(throwable, Thread.currentThread());
    }

    public static void reportException(Throwable throwable, Thread thread) {
        // Wraps a plain throwable in a RifleException of type JAVA; the throwable itself is passed
        // along as the stack source.
        RifleException exception = new RifleException.Builder(RifleExceptionType.JAVA).build();
        reportException(exception, thread, throwable);
    }


    /**
     * @see RifleException
     */
    public static void reportException(RifleException throwable) {
        reportException(throwable, Thread.currentThread());
    }

    /**
     * @see RifleException
     */
    public static void reportException(RifleException throwable, Thread thread) {
        // new Throwable() records the stack at this point, so the report shows where
        // reportException was called from.
        reportException(throwable, thread, new Throwable());
    }

    /**
     * @see RifleException
     */
    public static void reportException(final RifleException exception, Thread thread, Throwable throwable) {
        // A null exception or a call before init is logged and dropped; nothing is thrown to the
        // caller.
        if (exception == null || !CrashConfig.initialized) {
            Logger.info("reportException error, rifle is not isInitialized");
            return;
        }

        if (thread == null) {
            thread = Thread.currentThread();
        }

        final Thread exceptionThread = thread;
        // The calling thread is captured now because inside run the current thread would be the
        // executor's.
        final Thread currentThread = Thread.currentThread();
        final Throwable exceptionStack = throwable;
        AsyncExecutor.post(new Runnable() {
            @Override
            public void run() {
                CrashDispatcher.getInstance().dispatch(new RifleExceptionHandler(exceptionThread, currentThread, exception, exceptionStack));
            }
        });
    }
}
