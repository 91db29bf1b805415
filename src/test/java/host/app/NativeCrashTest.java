/*
 * A Robolectric test of the native crash path: Rifle is inited with native collection on and the
 * Java collector off. A library loader records each name it is asked for. A native crash is then
 * triggered on a named worker thread. The test checks the crash callback, the native report's
 * stack.dmp and jvm.dmp, and its basic info type.
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mm.rifle.NativeCollector;
import com.mm.rifle.Rifle;
import com.mm.rifle.UserStrategy;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashTest {

    @Before
    public void setUp() throws Exception {
        Reports.reset();
    }

    @Test
    public void nativeCrashIsConsumedAndLeavesReport() throws Exception {
        final List<String> asked = new ArrayList<>();
        final AtomicReference<String> callback = new AtomicReference<>();
        // `asked.add(name) && false` always answers false. Even so, the assertions expect only
        // "rifle" to be asked for and nativeLoaded to be set.
        UserStrategy strategy = new UserStrategy.Builder()
                .consumeCrash(true)
                .enableJavaCollector(false)
                .crashCallback(callback::set)
                .libraryLoader(name -> asked.add(name) && false)
                .build();
        Rifle.init(Reports.app(), "", true, strategy);
        assertEquals("[rifle]", asked.toString());
        assertTrue(NativeCollector.nativeLoaded);

        // The thread is named so that both dumps can be searched for it. join returning shows that
        // the crash was consumed and did not end the test.
        Thread thread = new Thread(Rifle::testNativeCrash, "native-worker");
        thread.start();
        thread.join();

        assertEquals("native crash", callback.get());
        File report = Reports.awaitReport("native");
        String dump = Reports.read(new File(report, "stack.dmp"));
        assertTrue(dump, dump.startsWith("signal: 11 (SIGSEGV)"));
        assertTrue(dump, dump.contains(" native-worker\n"));
        assertTrue(dump, dump.contains("other threads:"));
        JSONArray threads = Reports.jvmDump(report);
        boolean marked = false;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject t = threads.getJSONObject(i);
            // |= keeps the flag once any thread in the dump is both native-worker and marked as
            // the crash thread.
            marked |= "native-worker".equals(t.getString("threadName")) && t.getInt("isCrashThread") == 1;
        }
        assertTrue(threads.toString(), marked);
        // Native reports are expected to carry type 2, where reported exceptions carry type 3.
        assertEquals(2, Reports.basicInfo(report).getInt("type"));
    }
}
