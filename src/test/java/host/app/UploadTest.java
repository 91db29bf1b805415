/*
 * Robolectric tests of report upload. A Java crash and a reported exception should each reach a
 * local ReportServer as a zip and then be deleted from disk. A report kept while the server was
 * down should go up at the next init. A FileUploader's result should belong to its own call even
 * while another upload is in flight. A test that starts a ReportServer stops it in tearDown.
 * Uploads are counted by the files that land in the server's folder.
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.crash.CrashConfig;
import app.crash.FileUploader;

import com.mm.rifle.Rifle;
import com.mm.rifle.RifleLog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        Reports.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void crashAndReportedExceptionReachTheServerAndLeaveTheDisk() throws Exception {
        server = new ReportServer(0, temp.newFolder(), Collections.singletonList("127.0.0.1")).start();
        CrashConfig.uploadUrl = server.url("/upload");
        // This form of init passes the package name as a fifth argument.
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build(), Reports.app().getPackageName());
        RifleLog.w("tag", "before the crash");

        // The crash runs on its own thread, and the Java collector's handler catches it.
        Thread thread = new Thread(Rifle::testJavaCrash);
        thread.start();
        thread.join();
        // The crash zip is expected to hold exactly the basic info, the JVM dump and one log file.
        // The names are sorted by entries().
        assertEquals("[basic_info.json, jvm.dmp, logs/log_1.txt]", entries(awaitUploads(1)[0]).toString());
        Rifle.reportException(new Throwable());
        awaitUploads(2);

        // Once both uploads are done, the java, exception and uploading folders are all expected
        // to be empty.
        Reports.await("no report on disk", () -> Reports.processDir("java").list().length == 0
                && Reports.processDir("exception").list().length == 0
                && new File(CrashConfig.rootDir, "uploading").list().length == 0);
    }

    @Test
    public void reportKeptWhileServerIsDownGoesUpAtTheNextInit() throws Exception {
        // The free port has nothing listening on it, so the first upload fails and the report
        // stays on disk.
        int port = Reports.freePort();
        CrashConfig.uploadUrl = "http://127.0.0.1:" + port + "/upload";
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build(), Reports.app().getPackageName());
        Rifle.reportException(new Throwable());
        final File report = Reports.awaitReport("exception");

        // The server is started on the same port that the kept report was first sent to.
        server = new ReportServer(port, temp.newFolder(), Collections.singletonList("127.0.0.1")).start();
        // Cleared so that the second init runs again, as in a new process.
        CrashConfig.initialized = false;
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build(), Reports.app().getPackageName());

        assertTrue(entries(awaitUploads(1)[0]).contains("jvm.dmp"));
        Reports.await("the report removed", () -> !report.exists());
    }

    @Test
    public void eachUploadWaitsForItsOwnResult() throws Exception {
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request waits 500 ms and then gets a 200 with no body, since a length of -1 means
        // no body.
        slow.createContext("/", exchange -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        slow.start();
        try {
            CrashConfig.uploadUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/upload";
            Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
            final File missing = new File(CrashConfig.rootDir, "missing");
            final File report = temp.newFolder("report");
            assertTrue(new File(report, "jvm.dmp").createNewFile());
            final FileUploader uploader = new FileUploader();
            // A folder that does not exist is expected to give false.
            assertFalse(uploader.upload(missing, false));

            FutureTask<Boolean> slowUpload = new FutureTask<>(() -> uploader.upload(report, false));
            new Thread(slowUpload).start();
            // By now the slow upload has had time to be in flight when the second uploader runs.
            Thread.sleep(100);
            // A second uploader's false for a missing folder, and then the first one's true, show
            // that neither takes the other's result.
            assertFalse(new FileUploader().upload(missing, false));
            assertTrue(slowUpload.get());
        } finally {
            slow.stop(0);
        }
    }

    /**
     * Waits until the server's folder holds exactly count files. The returned order is not sorted,
     * so [0] is used only when a single file is expected.
     */
    private File[] awaitUploads(final int count) throws Exception {
        Reports.await(count + " uploads", () -> server.folder.list().length == count);
        return server.folder.listFiles();
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }
}
