/*
 * Sends each request to the address HostResolver currently prefers for its host and feeds the
 * outcome back into that ordering. Requests already aimed at an IP address pass straight through.
 */
package net.taldebex;

import app.crash.Logger;
import app.http.Interceptor;
import app.http.IpChecker;
import app.http.Request;
import app.http.Response;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;

/**
 * Replaces the request host with an address from HostResolver and retries failed requests.
 */
public class RefereeInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        URL url = request.getUrl();
        String originHost = url.getHost();
        String originUrl = url.toString();

        if (IpChecker.isIpAddress(originHost)) {
            return chain.proceed(request);
        }

        int retry = 0;

        IOException lastException = null;
        Response response = null;
        // Up to three attempts: retry goes 0, 1, 2 and the check retry++ < 2 fails after the
        // third. Each attempt resolves again, so an address demoted in one attempt is usually not
        // the one tried next.
        do {
            lastException = null;
            response = null;
            String refereeHost = HostResolver.getInstance().resolveHost(originHost);
            String refereeUrl;
            Request refereeRequest;
            if (!TextUtils.isEmpty(refereeHost)) {
                if (!TextUtils.equals(originHost, refereeHost)) {
                    // Only the host changes; protocol, port and path with query are kept, and a
                    // port of -1 keeps the protocol's default.
                    refereeUrl = new URL(url.getProtocol(), refereeHost, url.getPort(), url.getFile()).toString();
                    refereeRequest = request.toBuilder().setUrlString(refereeUrl).build();
                    Logger.debug("request replaced url : %s ", refereeUrl);
                } else {
                    Logger.debug("request origin url : %s", originUrl);
                    refereeRequest = request;
                }
            } else {
                Logger.debug("request origin url : %s", originUrl);
                // With no resolved address, the original host is sent and is what gets promoted or
                // demoted.
                refereeHost = originHost;
                refereeRequest = request;
            }

            try {
                response = chain.proceed(refereeRequest);
            } catch (IOException e) {
                lastException = e;
                Logger.debug(e);
            }
            if (response == null) {
                // response为空，判定为请求出错
                HostResolver.getInstance().demoteHost(originHost, refereeHost);
            } else {
                //  服务端错误或者业务层报错
                int code = response.getCode();
                // Server errors and transport failures demote the address and 2xx promotes it.
                // Other codes, such as 404, leave the order unchanged.
                if (code >= 500) {
                    HostResolver.getInstance().demoteHost(originHost, refereeHost);
                } else if (code >= 200 && code <= 299) {
                    HostResolver.getInstance().promoteHost(originHost, refereeHost);
                }
            }

            // Only a successful response ends the loop early. A 404 is retried, and after three
            // attempts that last response is returned.
            if (lastException == null && response != null && response.isSuccessful()) {
                break;
            }
        } while (retry++ < 2);

        // An exception is thrown only when the final attempt failed with one; exceptions from
        // earlier attempts are dropped.
        if (lastException != null) {
            throw lastException;
        }
        return response;
    }
}
