/*
 * Robolectric tests of Java crash capture through Rifle.init. An uncaught exception on a named
 * thread is expected to leave a "java" report, call the crash callback and reach the handler that
 * was in place before init. A second test checks init's defaults, and a third checks which
 * throwables AsyncExecutor drops through ExceptionFilter.
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.crash.AsyncExecutor;
import app.crash.CrashConfig;
import app.crash.ExceptionFilter;

import com.mm.rifle.Rifle;
import com.mm.rifle.UserStrategy;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {

    @Before
    public void setUp() throws Exception {
        Reports.reset();
    }

    @Test
    public void uncaughtExceptionLeavesReportCallsBackAndReachesPreviousHandler() throws Exception {
        final AtomicReference<Throwable> previous = new AtomicReference<>();
        // Installed before Rifle.init, so it is the handler already in place when init runs; the
        // test expects the crash to reach it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        final AtomicReference<String> callback = new AtomicReference<>();
        UserStrategy strategy = new UserStrategy.Builder()
                .crashCallback(callback::set)
                .enableNativeCollector(false)
                .build();
        Rifle.init(Reports.app(), "mapping-md5", true, strategy);

        // The name worker-7 is checked both in the thread dump and in the basic info.
        Thread thread = new Thread(Rifle::testJavaCrash, "worker-7");
        thread.start();
        thread.join();

        assertEquals("this crash is only for test", previous.get().getMessage());
        assertTrue(callback.get(), callback.get().contains("this crash is only for test"));
        File report = Reports.awaitReport("java");
        JSONArray threads = Reports.jvmDump(report);
        // The dump's first entry is the crashing thread, flagged with isCrashThread 1, and more
        // threads follow it.
        JSONObject crashThread = threads.getJSONObject(0);
        assertEquals("worker-7", crashThread.getString("threadName"));
        assertEquals(1, crashThread.getInt("isCrashThread"));
        assertEquals(RuntimeException.class.getName(), crashThread.getString("crashName"));
        assertTrue(threads.length() > 1);
        JSONObject info = Reports.basicInfo(report);
        assertEquals(1, info.getInt("type"));
        assertEquals("worker-7", info.getString("threadName"));
        assertEquals("mapping-md5", info.getString("mappingMd5"));
        assertNotNull(info.getString("mmuid"));
    }

    @Test
    public void initWithoutStrategyTakesTheDefaults() throws Exception {
        // The assertions expect this three-argument form to set CrashConfig.initialized and a
        // strategy with both collectors on.
        Rifle.init(Reports.app(), "mapping-md5", false);

        assertTrue(CrashConfig.initialized);
        assertTrue(CrashConfig.strategy.isEnableJavaCollector());
        assertTrue(CrashConfig.strategy.isEnableNativeCollector());
        Thread thread = new Thread(Rifle::testJavaCrash, "worker-8");
        thread.start();
        thread.join();
        assertEquals("worker-8", Reports.basicInfo(Reports.awaitReport("java")).getString("threadName"));
    }

    @Test
    public void collectorFaultsAreDroppedAndHostFaultsPassedOn() throws Exception {
        final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // The Java collector is off, and the test expects the rethrown host fault to reach the
        // handler set above.
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().enableJavaCollector(false).build());
        // For own, java.util.HashMap is a platform frame and is skipped, and the next frame,
        // app.crash.LogBuffer, is the collector's, so it is ignorable. For host, the first
        // non-platform frame is host.app.Main, so the deeper collector frame does not count. A
        // stack of platform frames alone gives false.
        final RuntimeException own = fault("java.util.HashMap", "app.crash.LogBuffer", "host.app.Main");
        final RuntimeException host = fault("android.os.Handler", "host.app.Main", "app.crash.CrashDispatcher");
        assertTrue(ExceptionFilter.isHandled(own));
        assertFalse(ExceptionFilter.isHandled(host));
        assertFalse(ExceptionFilter.isIgnorable(fault("java.lang.Thread")));

        AsyncExecutor.execute(() -> {
            throw own;
        });
        // Gives the first task time to run, so that if it were passed on it would already be in
        // the list.
        Thread.sleep(200);
        AsyncExecutor.execute(() -> {
            throw host;
        });
        Reports.await("the host's fault", () -> !uncaught.isEmpty());
        // Exactly one element, the host's fault, shows that the collector's own fault was dropped.
        assertEquals(Collections.singletonList(host), uncaught);
    }

    private static RuntimeException fault(String... classes) {
        // The first class name becomes the innermost frame. The method, file and line are fixed,
        // since the filter reads class names only.
        RuntimeException fault = new RuntimeException();
        StackTraceElement[] stack = new StackTraceElement[classes.length];
        for (int i = 0; i < classes.length; i++) {
            stack[i] = new StackTraceElement(classes[i], "run", null, 1);
        }
        fault.setStackTrace(stack);
        return fault;
    }
}
