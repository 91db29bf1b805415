package host.app;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import app.crash.BasicInfoCollector;
import app.crash.Bootstrap;
import app.crash.CrashConfig;
import app.crash.CrashUtils;
import app.crash.JavaCrashDumper;

import com.mm.rifle.UserStrategy;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the tests share: a fresh start for the collector, as in a new process, and the reports it
 * leaves on disk.
 */
public final class Reports {
    public static final String PROCESS = "unknownProcess";

    private Reports() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears what a former init left and points both server URLs at a local port where nothing
     * listens.
     */
    public static void reset() throws Exception {
        CrashConfig.initialized = false;
        CrashConfig.strategy = null;
        CrashUtils.crashCacheDir = null;
        Bootstrap.currentActivity = null;
        String closed = "http://127.0.0.1:" + freePort();
        CrashConfig.uploadUrl = closed + "/upload";
        CrashConfig.configUrl = closed + "/config";
        Thread.setDefaultUncaughtExceptionHandler(null);
        // A dump thread that an earlier init left waiting ends without a crash handed to it.
        synchronized ("RifleJavaDump") {
            JavaCrashDumper.setDumpThread(null);
            JavaCrashDumper.setDumpThrowable(null);
            "RifleJavaDump".notifyAll();
        }
        // It logs its last line under the monitor, so that line reaches no later test's logger
        // once the monitor is taken again after the thread enabled dumping.
        await("the former dump thread to end", JavaCrashDumper::isDumpEnabled);
        synchronized ("RifleJavaDump") {
            // Entered only when the woken thread has left the monitor.
        }
    }

    /**
     * A strategy without the native collector, for the tests of other reports.
     */
    public static UserStrategy.Builder javaOnly() {
        return new UserStrategy.Builder().enableNativeCollector(false);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static File processDir(String type) {
        return new File(CrashConfig.rootDir, "crash/" + type + "/" + PROCESS);
    }

    /**
     * Waits for a written report of the type, and for its upload try to end.
     */
    public static File awaitReport(String type) throws Exception {
        final File[] found = new File[1];
        final File dir = processDir(type);
        await("a report in " + dir, () -> {
            File[] reports = dir.listFiles();
            if (reports != null) {
                for (File report : reports) {
                    if (new File(report, "logs").isDirectory()) {
                        found[0] = report;
                        return true;
                    }
                }
            }
            return false;
        });
        await("the upload try", () -> {
            String[] packed = new File(CrashConfig.rootDir, "uploading").list();
            return packed == null || packed.length == 0;
        });
        return found[0];
    }

    /**
     * Lets the clock pass into the next second, so that a new report gets a folder of its own.
     */
    public static void nextSecond() throws InterruptedException {
        Thread.sleep(1001 - System.currentTimeMillis() % 1000);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * A report of the same type that comes later is awaited once this one is gone.
     */
    public static void remove(File report) {
        CrashUtils.deleteRecursively(report);
    }

    public static JSONObject basicInfo(File report) throws Exception {
        return new JSONObject(read(new File(report, BasicInfoCollector.FILE_NAME)));
    }

    public static JSONArray jvmDump(File report) throws Exception {
        return new JSONArray(read(new File(report, "jvm.dmp")));
    }

    /**
     * The text of every log file of a report.
     */
    public static String logs(File report) throws IOException {
        StringBuilder text = new StringBuilder();
        File[] files = new File(report, "logs").listFiles();
        if (files != null) {
            for (File file : files) {
                text.append(read(file));
            }
        }
        return text.toString();
    }
}
