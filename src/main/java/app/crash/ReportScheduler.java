package app.crash;

import android.content.Context;

import java.io.File;

/**
 * Hands the reports left on disk to the upload: each report folder, crash/type/process/time, then
 * each packed report in the uploading folder.
 */
public class ReportScheduler {

    public static void schedule(Context context) {
        AsyncExecutor.post(new Runnable() {
            @Override
            public void run() {
                for (File type : listFiles(CrashUtils.getCrashDir())) {
                    for (File process : listFiles(type)) {
                        for (File report : listFiles(process)) {
                            Scheduler.enqueue(report);
                        }
                    }
                }
                for (File packed : listFiles(CrashUtils.getUploadingDir())) {
                    Scheduler.enqueue(packed);
                }
            }
        });
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }
}
