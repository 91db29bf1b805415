package app.crash;

import app.http.HttpClient;
import app.http.Request;
import app.http.Response;

import net.taldebex.HostResolver;
import net.taldebex.RefereeInterceptor;

/**
 * Asks the config server for the address lists of the collector's hosts.
 */
public class RefereeClient {

    /**
     * Fetches the lists when they are due.
     */
    public static void init() {
        HostResolver.getInstance().refreshIfExpired();
    }

    /**
     * The config server's reply, or "" on any failure.
     */
    public static String requestConfig() {
        Request request = new Request.Builder()
                .setUrlString(CrashConfig.configUrl)
                .addInterceptor(new RefereeInterceptor())
                .build();
        Response response = HttpClient.execute(request);
        if (!response.isSuccessful()) {
            Logger.warn("referee request failed: %s", response);
            return "";
        }
        return response.getResponseStr();
    }
}
