package app.http;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Tells an IP literal from a host name.
 */
public class IpChecker {
    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    public static boolean isIpAddress(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (IPV4.matcher(host).matches()) {
            return true;
        }
        if (!IPV6_CHARS.matcher(host).matches()) {
            return false;
        }
        try {
            // Holding a colon and no other letters than hex digits, the text is parsed as an IPv6
            // literal and never looked up.
            InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
