/*
 * Robolectric tests of Rifle.reportException. Every overload should leave an exception report with
 * type 3, the JAVA exception type, and the caller's stack without Rifle's own frames. Two reports
 * made within one second should get separate folders. A call made before init, or with a null
 * exception, should write nothing and log a line instead. Every test starts from Reports.reset().
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mm.rifle.Rifle;
import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportExceptionTest {

    @Before
    public void setUp() throws Exception {
        Reports.reset();
    }

    @After
    public void tearDown() {
        Rifle.setLogger(null);
    }

    @Test
    public void eachFormLeavesAnExceptionReport() throws Exception {
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        final Throwable caught = new IllegalStateException("caught");
        // A RifleException with a call stack of its own. The three forms that pass it expect that
        // stack in callStack, and the two plain-throwable forms expect "null".
        final RifleException own = new RifleException.Builder(RifleExceptionType.JAVA)
                .setCallStack("main.lua:3", "util.lua:9").build();
        final Thread thread = Thread.currentThread();
        Runnable[] forms = {
                () -> Rifle.reportException(caught),
                () -> Rifle.reportException(caught, thread),
                () -> Rifle.reportException(own),
                () -> Rifle.reportException(own, thread),
                () -> Rifle.reportException(own, thread, caught),
        };
        String[] callStacks = {"null", "null", "[main.lua:3, util.lua:9]", "[main.lua:3, util.lua:9]",
                "[main.lua:3, util.lua:9]"};

        // Each report is removed after its checks, so the next iteration's awaitReport waits for
        // the next form's report.
        for (int i = 0; i < forms.length; i++) {
            forms[i].run();
            File report = Reports.awaitReport("exception");
            JSONObject info = Reports.basicInfo(report);
            assertEquals(3, info.getInt("type"));
            assertEquals("JAVA", info.getString("exceptionType"));
            assertEquals(callStacks[i], info.getString("callStack"));
            JSONArray stack = Reports.jvmDump(report).getJSONObject(0).getJSONArray("stackList");
            // The top frame is expected in this test class, where the lambda runs, and the next
            // assertion rules out any Rifle.reportException frame.
            assertTrue(stack.getJSONObject(0).getString("line").startsWith(getClass().getName()));
            assertFalse(stack.toString(), stack.toString().contains("com.mm.rifle.Rifle.reportException"));
            Reports.remove(report);
        }
    }

    @Test
    public void reportsWithinOneSecondGetFoldersOfTheirOwn() throws Exception {
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        // Starting just past a second boundary gives both calls nearly a full second. For example,
        // at 12.345 s it sleeps 656 ms, to 13.001 s.
        Reports.nextSecond();
        Rifle.reportException(new IllegalStateException("first"));
        Rifle.reportException(new IllegalStateException("second"));

        // Two folders, each with its logs directory, show that the second report did not overwrite
        // the first.
        Reports.await("two reports", () -> {
            File[] reports = Reports.processDir("exception").listFiles();
            return reports != null && reports.length == 2
                    && new File(reports[0], "logs").isDirectory() && new File(reports[1], "logs").isDirectory();
        });
    }

    @Test
    public void beforeInitOrWithoutExceptionNothingIsWritten() throws Exception {
        final List<String> lines = new ArrayList<>();
        Rifle.setLogger(new RecordingLog(lines));
        // Before init, this call only logs the line that is counted below.
        Rifle.reportException(new Throwable());
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        // After init, a null RifleException is expected to log the same line, which makes the
        // count 2.
        Rifle.reportException((RifleException) null);

        assertEquals(2, count(lines, "I reportException error, rifle is not isInitialized"));
        // The pause gives any background write time to appear before checking that the exception
        // folder does not exist.
        Thread.sleep(300);
        assertFalse(Reports.processDir("exception").exists());
    }

    private static int count(List<String> lines, String line) {
        int count = 0;
        for (String l : lines) {
            count += l.equals(line) ? 1 : 0;
        }
        return count;
    }
}
