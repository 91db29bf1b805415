package app.crash;

import com.mm.rifle.CrashCallback;

import java.io.File;

/**
 * The one path every report takes: its folder, its stacks, the basic info, the recent logs, the
 * host app's callback and, for a short upload, the upload itself.
 */
public class CrashDispatcher {
    public static final String LOGS_DIR = "logs";

    private static final CrashDispatcher INSTANCE = new CrashDispatcher();

    public static CrashDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatch(CrashInfo info) {
        File dir = CrashUtils.createCrashDir(info.getType());
        if (dir == null) {
            info.handleError("can not create crash dir");
            return;
        }
        if (!info.dumpStack(dir)) {
            info.handleError("dump stack failed: " + dir);
            return;
        }
        try {
            new BasicInfoCollector(info).save(dir);
        } catch (Exception e) {
            info.handleError("collect basic info failed: " + e);
        }
        try {
            CrashConfig.collector.saveLogTo(new File(dir, LOGS_DIR));
        } catch (Exception e) {
            info.handleError("save logs failed: " + e);
        }
        CrashCallback callback = info.getCrashCallback();
        if (callback != null) {
            callback.onCrash(info.getStack());
        }
        if (info.shortUpload()) {
            boolean uploaded = new FileUploader().upload(dir, true);
            Logger.info("report %s uploaded: %s", dir.getName(), uploaded);
        }
    }
}
