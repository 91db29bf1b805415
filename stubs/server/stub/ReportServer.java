/*
 * Stand-in for the report server and the config server, which are the maker's and can't be had.
 * POST /upload stores the file of a multipart upload in its folder; POST /config answers the
 * server addresses, in the shape HostResolver.fetchConfig reads, built from the addresses it is
 * started with. Both answer 200. It listens on the loopback address only.
 *
 * Run alone: java stubs/server/stub/ReportServer.java PORT FOLDER [ADDRESS ...]
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listens on the loopback address and serves two paths once start is called. /upload splits a
 * multipart body on the boundary named in Content-Type and writes each part that has a filename
 * into the folder under that name's last path segment; it answers 200 if at least one part was
 * written, else 400. /config counts the request and answers JSON that lists every given address
 * under the two host constants, with the fixed update interval.
 */
public class ReportServer {
    public static final String REPORT_HOST = "cosmos-compass-api.immomo.com";
    public static final String CONFIG_HOST = "referee.immomo.com";
    public static final int UPDATE_INTERVAL_SECONDS = 3600;

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]+)\"");

    public final File folder;
    public final List<String> addresses;
    public final AtomicInteger configRequests = new AtomicInteger();
    private final HttpServer server;

    public ReportServer(int port, File folder, List<String> addresses) throws IOException {
        this.folder = folder;
        this.addresses = addresses;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", this::upload);
        server.createContext("/config", this::config);
    }

    public ReportServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + path;
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        int status = 400;
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at >= 0) {
            byte[] delimiter = ("--" + contentType.substring(at + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, delimiter, headersStart);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Matcher name = FILE_NAME.matcher(headers);
                if (name.find()) {
                    // The part's data ends with the CRLF before the next delimiter.
                    File target = new File(folder, new File(name.group(1)).getName());
                    try (OutputStream out = new FileOutputStream(target)) {
                        out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                    }
                    status = 200;
                }
                start = next;
            }
        }
        respond(exchange, status, status == 200 ? "{\"ec\":0,\"em\":\"success\"}" : "{\"ec\":1,\"em\":\"no file\"}");
    }

    private void config(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        configRequests.incrementAndGet();
        StringBuilder idc = new StringBuilder();
        StringBuilder referee = new StringBuilder();
        for (String address : addresses) {
            idc.append(idc.length() == 0 ? "" : ",").append("{\"host\":\"").append(address).append("\"}");
            referee.append(referee.length() == 0 ? "" : ",").append('"').append(address).append('"');
        }
        respond(exchange, 200, "{\"idc\":{\"" + REPORT_HOST + "\":[" + idc + "]},\"" + CONFIG_HOST + "\":["
                + referee + "],\"ec\":0,\"em\":\"success\",\"referee_update_interval\":" + UPDATE_INTERVAL_SECONDS
                + ",\"version\":1}");
    }

    private static void respond(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) != -1) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/server/stub/ReportServer.java PORT FOLDER [ADDRESS ...]");
            System.exit(2);
        }
        List<String> addresses = args.length > 2 ? Arrays.asList(args).subList(2, args.length) : Arrays.asList("127.0.0.1");
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), new File(args[1]), addresses).start();
        System.out.println("report server on " + server.url("") + ", storing in " + server.folder.getAbsolutePath());
    }
}
