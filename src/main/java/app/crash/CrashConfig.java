package app.crash;

import android.content.Context;

import com.mm.rifle.UserStrategy;

public class CrashConfig {
    public static Context appContext;
    /**
     * Must be set before the CrashUtils directory helpers run.
     */
    public static String rootDir;

    public static boolean debugMode;
    public static UserInfo userInfo = new UserInfo();
    public static LogCollector collector = new LogCollector();
    public static UserStrategy strategy;

    public static String mappingMd5;

    public static volatile boolean initialized;

    /**
     * Where reports are uploaded and the server addresses are asked for; RefereeInterceptor sends
     * each request to an address that HostResolver keeps for its host.
     */
    public static String uploadUrl = "https://cosmos-compass-api.immomo.com/upload";
    public static String configUrl = "https://referee.immomo.com/config";
}
