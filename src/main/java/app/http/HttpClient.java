/*
 * Sends POST requests over HttpURLConnection and returns the status code and body text as a
 * Response. execute builds a chain from the request's interceptors and appends a final step that
 * calls post, so user interceptors run in order and may swap in a changed request through
 * chain.proceed before anything reaches the network. post sends a multipart body when a usable
 * file and file key are set, and key=value pairs joined by & otherwise. An IOException anywhere in
 * the chain becomes a Response with code 0 and an empty body.
 */
package app.http;

import app.crash.Logger;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class HttpClient {

    // Sends the request as a POST: multipart when a file is attached, plain key=value pairs otherwise.
    public static Response post(Request request) throws IOException {
        String fileKey = request.getFileKey();
        File uploadFile = request.getFile();
        Map<String, String> params = request.getParams();
        Logger.debug("http request: %s", request.getUrlString());
        boolean isUploadFile = true;
        // A file goes out only when the key is non-empty, the file is non-null and it exists on
        // disk; if any check fails, the file is dropped without notice and the params are sent as
        // plain pairs instead.
        if (TextUtils.isEmpty(fileKey) || uploadFile == null || !uploadFile.exists()) {
            isUploadFile = false;
        }
        boolean isParams = true;
        if (params == null || params.isEmpty()) {
            isParams = false;
        }
        URL urlObj = request.getUrl();
        HttpURLConnection conn = null;
        DataOutputStream ds = null;
        BufferedWriter bufferedWriter = null;
        OutputStreamWriter streamWriter = null;
        FileInputStream fStream = null;
        BufferedReader buffReader = null;
        try {
            conn = (HttpURLConnection) urlObj.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both timeouts are 15000 ms; a timeout surfaces as an IOException, which execute
            // turns into code 0.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            String BOUNDARY = null;
            if (isUploadFile) {
                // A new random UUID per request separates the parts, and the same value must
                // appear in the Content-Type header and in every separator written below.
                BOUNDARY = UUID.randomUUID().toString();
                String PREFIX = "multipart/form-data";
                conn.setUseCaches(false);
                conn.setRequestProperty("Charset", "utf-8");
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty("Content-Type", PREFIX + ";" + "boundary=" + BOUNDARY);
            } else {
                conn.setRequestProperty("Accept-Charset", "UTF-8");
            }
            conn.connect();
            OutputStream os = conn.getOutputStream();
            if (isUploadFile) {
                ds = new DataOutputStream(os);
                // All text before the file bytes is built in one string: each param becomes its
                // own text/plain part, then the file part's headers follow, ending in a blank
                // line. For params {k=v}, key photo and file a.jpg it reads CRLF, --B, the headers
                // for k, a blank line, v, then --B and the headers naming photo and a.jpg.
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("\r\n");
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        stringBuilder.append("--").append(BOUNDARY).append("\r\n");
                        stringBuilder.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
                        stringBuilder.append("Content-Type: text/plain; charset=utf-8" + "\r\n");
                        stringBuilder.append("Content-Transfer-Encoding: 8bit" + "\r\n");
                        stringBuilder.append("\r\n");
                        stringBuilder.append(entry.getValue());
                        stringBuilder.append("\r\n");
                    }
                }
                stringBuilder.append("--");
                stringBuilder.append(BOUNDARY);
                stringBuilder.append("\r\n");
                stringBuilder.append("Content-Disposition: form-data; name=\"" + fileKey + "\"; filename=\"" + uploadFile.getName() + "\"" + "\r\n");
                stringBuilder.append("Content-Type: application/octet-stream; charset=utf-8" + "\r\n");
                stringBuilder.append("\r\n");
                ds.write(stringBuilder.toString().getBytes());
                fStream = new FileInputStream(uploadFile);
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];
                int length = 0;
                long total = uploadFile.length();
                Logger.debug("total=" + total);
                // The file is copied in 1024-byte chunks, so memory use stays flat for large
                // files; total is only logged.
                while ((length = fStream.read(buffer)) != -1) {
                    ds.write(buffer, 0, length);
                }
                ds.write("\r\n".getBytes());
                // The closing separator carries a trailing -- to mark the end of the multipart
                // body.
                ds.write(("--" + BOUNDARY + "--" + "\r\n").getBytes());
                ds.flush();
            } else {
                // Without a usable file, params are written as key=value pairs joined by & rather
                // than as multipart parts.
                if (isParams) {
                    streamWriter = new OutputStreamWriter(os);
                    bufferedWriter = new BufferedWriter(streamWriter);
                    boolean first = true;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (!first) {
                            bufferedWriter.write("&");
                        }
                        // Pairs follow the map's iteration order; {a=1, b=2} gives a=1&b=2. Keys and
                        // values are form-encoded, so {a="1&b"} gives a=1%26b.
                        bufferedWriter.write(URLEncoder.encode(entry.getKey(), "UTF-8") + "=" + URLEncoder.encode(entry.getValue(), "UTF-8"));
                        first = false;
                    }
                    bufferedWriter.flush();
                } else {
                    // With no params the body is empty, but the request is still sent as a POST.
                    os.flush();
                }
            }
            int responseCode = conn.getResponseCode();
            // For error statuses, HttpURLConnection's getInputStream throws an IOException, so
            // such replies produce no Response here and execute reports them as code 0.
            buffReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so a body of "a\nb" comes back as "ab".
            while ((line = buffReader.readLine()) != null) {
                response.append(line);
            }
            return new Response(responseCode, response.toString());
        } finally {
            // Cleanup runs on success and failure alike, and each close has its own try, so one
            // failure is logged without skipping the rest.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
            if (fStream != null) {
                try {
                    fStream.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
            if (buffReader != null) {
                try {
                    buffReader.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
            if (streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
            if (ds != null) {
                try {
                    ds.close();
                } catch (IOException e) {
                    Logger.error(e);
                }
            }
        }
    }

    /**
     * Never throws IOException, but RuntimeExceptions still reach the caller, such as those from a
     * malformed URL at build time or from proceed past the end of the chain.
     */
    public static Response execute(Request request) {
        // The network call always runs as the last interceptor of the chain.
        Interceptor networkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                return post(chain.request());
            }
        };
        Interceptor[] interceptors = request.getInterceptors();
        if (interceptors == null || interceptors.length == 0) {
            interceptors = new Interceptor[] {networkInterceptor};
        } else {
            // Arrays.copyOf returns a new array one slot longer, so the request's own array is
            // left untouched; with two user interceptors the chain becomes [i0, i1, network].
            interceptors = Arrays.copyOf(interceptors, interceptors.length + 1);
            interceptors[interceptors.length - 1] = networkInterceptor;
        }
        try {
            // Only the first interceptor is called here; each later one runs only if the one
            // before it calls chain.proceed, so an interceptor that returns without proceeding
            // skips the network call.
            return interceptors[0].intercept(new RealInterceptorChain(0, interceptors, request));
        } catch (IOException e) {
            Logger.error(e);
            return new Response(0, "");
        }
    }
}
