/*
 * Robolectric tests of HttpClient with RefereeInterceptor, run against a local HttpServer. The
 * server counts requests, keeps the first line of each body and answers with the status field.
 * Other tests cover HostResolver's cache, URL-encoded params and IpChecker.
 */
package host.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.crash.CrashConfig;
import app.http.HttpClient;
import app.http.IpChecker;
import app.http.Request;
import app.http.Response;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicInteger;

import net.taldebex.HostResolver;
import net.taldebex.RefereeInterceptor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterceptorTest {
    /**
     * Atomic because the server's thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because the server's thread reads what the test thread sets.
     */
    private volatile int status = 200;
    private volatile String body;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        Reports.reset();
        CrashConfig.appContext = Reports.app();
        // Port 0 lets the system pick a free port, so every URL takes the port from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            body = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void requestsGoToTheFirstAddressAndFailOverToTheNext() {
        LinkedList<String> addresses = new LinkedList<>(Arrays.asList("127.0.0.2", "127.0.0.1"));
        HostResolver.hostCache.put("reports.test", addresses);

        assertEquals(200, send("reports.test").getCode());
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), addresses);
        assertEquals(1, requests.get());

        // With 503 the test expects code 0, two more requests at the server and the list back in
        // its first order.
        status = 503;
        assertEquals(0, send("reports.test").getCode());
        assertEquals(3, requests.get());
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.1"), addresses);
    }

    @Test
    public void paramsAreSentUrlEncoded() {
        HttpClient.execute(new Request.Builder()
                .setUrlString("http://127.0.0.1:" + server.getAddress().getPort() + "/ping")
                .setParams(Collections.singletonMap("note", "a&b=c d+%"))
                .build());
        // '&' becomes %26, '=' %3D, a space '+', '+' %2B and '%' %25.
        assertEquals("note=a%26b%3Dc+d%2B%25", body);
    }

    @Test
    public void demotingAnAddressOfAnUncachedHostChangesNothing() {
        // The key is removed first, so the test checks that demoting on an absent host does not
        // create an entry.
        HostResolver.hostCache.remove("gone.test");
        HostResolver.getInstance().demoteHost("gone.test", "127.0.0.1");
        assertFalse(HostResolver.hostCache.containsKey("gone.test"));
    }

    @Test
    public void anIpLiteralIsSentUnchanged() {
        // With 503, a host given as an IP literal gets exactly one request.
        status = 503;
        assertEquals(0, send("127.0.0.1").getCode());
        assertEquals(1, requests.get());
    }

    @Test
    public void ipLiteralsAreToldFromHostNames() {
        for (String ip : new String[]{"127.0.0.1", "255.255.255.255", "::1", "[fe80::1]", "2001:db8::8:800:200c:417a"}) {
            assertTrue(ip, IpChecker.isIpAddress(ip));
        }
        for (String host : new String[]{"", "localhost", "256.1.1.1", "1.2.3", "reports.test", "zz::1"}) {
            assertFalse(host, IpChecker.isIpAddress(host));
        }
    }

    private Response send(String host) {
        return HttpClient.execute(new Request.Builder()
                .setUrlString("http://" + host + ":" + server.getAddress().getPort() + "/ping")
                .addInterceptor(new RefereeInterceptor())
                .build());
    }
}
