package app.crash;

import android.content.Context;

import com.mm.rifle.UserStrategy;

/**
 * Tells a fault of the collector's own code, which must never take the app down, from one raised
 * by the host app's code, which is passed on.
 */
public class ExceptionFilter {
    public static final String[] PLATFORM_PACKAGES = {"java.", "javax.", "jdk.", "sun.", "android.",
            "androidx.", "dalvik.", "libcore.", "com.android.", "org.json.", "org.apache.harmony."};
    public static final String[] COLLECTOR_PACKAGES = {"app.crash.", "app.http.", "com.mm.rifle.",
            "net.taldebex."};

    /**
     * True when the nearest frame of t outside the platform's packages is the collector's; such a
     * throwable is logged here.
     */
    public static boolean isHandled(Throwable t) {
        if (!isIgnorable(t)) {
            return false;
        }
        Logger.info("collector fault handled");
        Logger.error(t);
        return true;
    }

    public static boolean isIgnorable(Throwable t) {
        if (t == null) {
            return false;
        }
        for (StackTraceElement element : t.getStackTrace()) {
            String className = element.getClassName();
            if (!startsWithAny(className, PLATFORM_PACKAGES)) {
                return startsWithAny(className, COLLECTOR_PACKAGES);
            }
        }
        return false;
    }

    public static boolean startsWithAny(String name, String[] prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    public static UserStrategy defaultStrategy(Context context) {
        return new UserStrategy.Builder().build();
    }
}
