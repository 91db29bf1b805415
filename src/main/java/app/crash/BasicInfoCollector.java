/*
 * Builds one JSON object for a crash report and writes it as basic_info.json in the report folder.
 * recordException may add the exception's type and stack first, since both methods fill the same
 * object. save then adds the crash thread, the time, device and app facts, the page, the channel
 * and the user data, all read from CrashConfig and CrashUtils. It lets the crash add its own keys
 * before the text is written.
 */
package app.crash;

import android.content.Context;
import android.text.TextUtils;

import com.mm.rifle.UserStrategy;
import com.mm.rifle.exception.RifleException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the report's basic info: what the crash is, the device, the app and the user.
 */
public class BasicInfoCollector {
    public static final String FILE_NAME = "basic_info.json";

    public final CrashInfo crashInfo;
    /**
     * Shared by recordException and save; a later put under the same key replaces the earlier
     * value.
     */
    public final JSONObject info = new JSONObject();

    public BasicInfoCollector(CrashInfo crashInfo) {
        this.crashInfo = crashInfo;
    }

    /**
     * Records a reported exception's type and call stack.
     */
    public void recordException(RifleException exception) {
        // A failed put is only logged, so the report is still saved without these fields.
        // String.valueOf and Arrays.toString both give "null" for a null value.
        try {
            info.put("exceptionType", String.valueOf(exception.getType()));
            info.put("callStack", Arrays.toString(exception.getCallStack()));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * Throws on the first failing put or write; CrashDispatcher catches that, so the folder may
     * then lack this file.
     */
    public void save(File dir) throws JSONException, IOException {
        Context context = CrashConfig.appContext;
        UserStrategy strategy = CrashConfig.strategy;
        info.put("type", crashInfo.getType());
        info.put("threadName", crashInfo.getThreadName());
        info.put("threadId", crashInfo.getThreadId());
        info.put("time", System.currentTimeMillis());
        info.put("processName", CrashUtils.getProcessName(context));
        info.put("version", CrashUtils.getVersionInfo(context, strategy));
        info.put("model", CrashUtils.getModel());
        info.put("manufacturer", CrashUtils.getManufacturer());
        info.put("osVersion", CrashUtils.getOsVersion());
        info.put("sdkVersion", CrashUtils.getSdkVersion());
        info.put("mmuid", CrashUtils.getMmuid(context));
        info.put("dataFreePercent", CrashUtils.getDataFreePercent());
        info.put("externalFreePercent", CrashUtils.getExternalFreePercent());
        info.put("totalMemory", CrashUtils.getTotalMemory());
        info.put("availMemory", CrashUtils.getAvailMemory(context));
        info.put("orientation", CrashUtils.getOrientation(context));
        info.put("foreground", CrashUtils.isForeground(context));
        info.put("pageName", CrashUtils.getPageName(false));
        String mappingMd5 = CrashConfig.mappingMd5;
        // The configured value wins; when it is null or empty it is read through
        // CrashUtils.readMappingMd5 instead.
        info.put("mappingMd5", TextUtils.isEmpty(mappingMd5) ? CrashUtils.readMappingMd5(context) : mappingMd5);
        // JSONObject.put with a null value removes the key, so with no strategy the file has no
        // channel key, and likewise no userId while it is unset.
        info.put("channel", strategy == null ? null : strategy.getChannel());
        UserInfo userInfo = CrashConfig.userInfo;
        info.put("launchTime", userInfo.launchTime);
        info.put("userId", userInfo.userId);
        // Copying a synchronizedMap iterates it, and iteration needs the map's own lock, or a
        // concurrent putKeyValue could throw ConcurrentModificationException.
        synchronized (userInfo.keyValues) {
            info.put("keyValues", new JSONObject(userInfo.keyValues));
        }
        // Runs after every common field and before the write, so keys the crash adds or replaces
        // reach the file.
        crashInfo.onBasicInfoCollect(this);
        CrashUtils.saveText(new File(dir, FILE_NAME), info.toString());
    }
}
