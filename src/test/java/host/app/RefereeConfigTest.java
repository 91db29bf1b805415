/*
 * A Robolectric test of the host lists that Rifle fetches from the config server. A local
 * ReportServer answers with two loopback addresses, and CrashConfig.configUrl points at it. After
 * init, the test waits for RefereeStore to hold both lists and checks the in-memory HostResolver
 * cache. It then clears that cache and expects a new resolver to refill it from the store without
 * asking the server again.
 */
package host.app;

import static org.junit.Assert.assertEquals;

import app.crash.CrashConfig;
import app.crash.RefereeStore;

import com.mm.rifle.Rifle;

import java.util.Arrays;
import java.util.List;

import net.taldebex.HostResolver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class RefereeConfigTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        Reports.reset();
        // Port 0 lets the system pick a free port. url() later reads the port back.
        server = new ReportServer(0, temp.newFolder(), Arrays.asList("127.0.0.1", "127.0.0.2")).start();
        CrashConfig.configUrl = server.url("/config");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsComeFromTheConfigServerAndAreKept() throws Exception {
        Rifle.init(Reports.app(), "", false, Reports.javaOnly().build());
        final List<String> report = Arrays.asList(ReportServer.REPORT_HOST, "127.0.0.1", "127.0.0.2");
        final List<String> config = Arrays.asList(ReportServer.CONFIG_HOST, "127.0.0.1", "127.0.0.2");
        // Each stored list starts with its host name, followed by the addresses the server
        // answered.
        Reports.await("the lists stored", () -> report.equals(RefereeStore.loadHosts(ReportServer.REPORT_HOST))
                && config.equals(RefereeStore.loadHosts(ReportServer.CONFIG_HOST)));
        assertEquals(report, HostResolver.hostCache.get(ReportServer.REPORT_HOST));
        assertEquals(config, HostResolver.hostCache.get(ReportServer.CONFIG_HOST));

        HostResolver.hostCache.clear();
        HostResolver resolver = new HostResolver();
        // With the cache cleared, resolveHost is expected to give the host name itself while
        // putting the stored list back into the cache.
        assertEquals(ReportServer.REPORT_HOST, resolver.resolveHost(ReportServer.REPORT_HOST));
        assertEquals(report, HostResolver.hostCache.get(ReportServer.REPORT_HOST));
        // The server's 3600-second interval, in milliseconds: 3600 × 1000 = 3,600,000.
        assertEquals(3600 * 1000L, resolver.updateInterval);
        // The pause gives a second config request time to arrive. Exactly one means the new
        // resolver used the stored lists.
        Thread.sleep(300);
        assertEquals(1, server.configRequests.get());
    }
}
