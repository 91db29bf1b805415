package app.crash;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the host app tells about the user and the launch, kept for every later report's basic info.
 */
public class UserInfo {
    public volatile long launchTime;
    public volatile String userId;
    public final Map<String, Object> keyValues = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public void setLaunchTime(long launchTime) {
        this.launchTime = launchTime;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void putKeyValue(String key, String value) {
        keyValues.put(key, value);
    }

    public void putKeyValue(String key, Number value) {
        keyValues.put(key, value);
    }
}
