/*
 * Robolectric tests that check how Rifle's log lines, user id, user key-values and current page
 * end up in the reports it writes to disk. Each test starts from Reports.reset(), so no earlier
 * init, handler or dump thread carries over. Most tests init Rifle with a Java-only strategy,
 * cause one report with Rifle.reportException, wait for it with Reports.awaitReport, and read its
 * basic info JSON or log files. tearDown clears any custom logger, so later tests get no lines
 * meant for a RecordingLog.
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.crash.CrashUtils;
import app.crash.Logger;

import com.mm.rifle.Rifle;
import com.mm.rifle.RifleLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogsUserDataTest {

    @Before
    public void setUp() throws Exception {
        Reports.reset();
    }

    @After
    public void tearDown() {
        Rifle.setLogger(null);
    }

    @Test
    public void linesAboveTheUploadLevelReachTheReportAndTheLogFiles() throws Exception {
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        RifleLog.setUploadLevel(RifleLog.LogLevel.I);
        RifleLog.d("tag", "debug line");
        RifleLog.i("tag", "info line");
        // An empty tag and, on the next line, an empty message are both expected to be dropped.
        // The empty message would show as "|W|\n".
        RifleLog.w("", "no tag");
        RifleLog.w("tag", "");
        // Ninety-nine warn lines plus the error line make a hundred kept lines before "last line",
        // which the regex further down expects to carry 100 as its first field.
        for (int i = 1; i < 100; i++) {
            RifleLog.w("tag", "warn line " + i);
        }
        RifleLog.e("tag", "error line", new IllegalStateException("boom"));
        final File logFile = new File(CrashUtils.getLogDir(), "log_1.txt");
        // "last line" is written only once log_1.txt exists. The report is expected to hold
        // exactly two log files.
        Reports.await("the log file of a hundred lines", logFile::exists);
        RifleLog.e("tag", "last line");

        Rifle.reportException(new Throwable("reported"));

        File report = Reports.awaitReport("exception");
        String logs = Reports.logs(report);
        // (?m) makes ^ and $ match at each line, so each kept line must read
        // number|number|level|message.
        assertTrue(logs, Pattern.compile("(?m)^\\d+\\|\\d+\\|W\\|warn line 1$").matcher(logs).find());
        // The throwable's class and message follow the error line's message on the next line.
        assertTrue(logs, logs.contains("|E|error line\njava.lang.IllegalStateException: boom"));
        assertTrue(logs, Pattern.compile("(?m)^100\\|\\d+\\|E\\|last line$").matcher(logs).find());
        assertEquals(2, new File(report, "logs").list().length);
        for (String dropped : new String[]{"debug line", "info line", "no tag", "|W|\n"}) {
            assertFalse(dropped, logs.contains(dropped));
        }
    }

    @Test
    public void userDataReachesTheNextReport() throws Exception {
        // Both calls come before init and are expected to have no effect: neither "too-early" nor
        // "early" shows up in the report.
        Rifle.setUserId("too-early");
        Rifle.putUserKeyValue("early", "x");
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        // A blank user id is expected to come out as "unknown".
        Rifle.setUserId("  ");
        Rifle.putUserKeyValue("level", 12);
        Rifle.putUserKeyValue("name", "ann");

        Rifle.reportException(new Throwable());
        File report = Reports.awaitReport("exception");
        JSONObject info = Reports.basicInfo(report);
        assertEquals("unknown", info.getString("userId"));
        // The exact string also proves that the key set before init was not kept.
        assertEquals("{\"level\":12,\"name\":\"ann\"}", info.getJSONObject("keyValues").toString());
        assertTrue(info.getLong("launchTime") > 0);
        // Removed so that the next awaitReport finds the new report, not this one.
        Reports.remove(report);

        Rifle.setUserId("u-42");
        Rifle.reportException(new Throwable());
        assertEquals("u-42", Reports.basicInfo(Reports.awaitReport("exception")).getString("userId"));
    }

    @Test
    public void customLoggerReceivesTheCollectorsLines() {
        final List<String> lines = new ArrayList<>();
        Rifle.setLogger(new RecordingLog(lines));
        // Before init this call only logs, and the line goes through the custom logger.
        Rifle.setUserId("too-early");
        Logger.warn("%d lines", 2);

        assertEquals("[I set userId error, crash collector do not initialized, W 2 lines]", lines.toString());
    }

    @Test
    public void reportNamesThePageOnScreen() throws Exception {
        // The provider names only Checkout. For any other activity it gives null.
        Rifle.init(Reports.app(), "", false, Reports.javaOnly()
                .pageNameProvider(activity -> activity instanceof Checkout ? "checkout" : null).build());
        ActivityController<Checkout> checkout = Robolectric.buildActivity(Checkout.class).setup();
        assertEquals("checkout", pageOfNextReport());

        checkout.pause();
        Robolectric.buildActivity(Activity.class).setup();
        // When the provider gives null, the expected page name is the activity's class name.
        assertEquals("android.app.Activity", pageOfNextReport());
    }

    @Test
    public void reportWithNoActivityNamesTheMarker() throws Exception {
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        // reset() cleared Bootstrap.currentActivity and no activity is set up here, so the report
        // is expected to carry this marker.
        assertEquals("DO_NOT_EXIT_ACTIVITY", pageOfNextReport());
    }

    /**
     * Causes a report, waits for it, reads its pageName and deletes it, so that the next call
     * waits for a new report.
     */
    private static String pageOfNextReport() throws Exception {
        Rifle.reportException(new Throwable());
        File report = Reports.awaitReport("exception");
        String page = Reports.basicInfo(report).getString("pageName");
        Reports.remove(report);
        return page;
    }

    /**
     * Static and public, so Robolectric can create it without an instance of the test class.
     */
    public static class Checkout extends Activity {
    }
}
