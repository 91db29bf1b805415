package app.crash;

import app.http.HttpClient;
import app.http.Request;
import app.http.Response;

import net.taldebex.RefereeInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads reports to the report server, one at a time from a queue once started. A report is a
 * folder, packed into one zip file in the uploading folder, or such a file left there before; it
 * is removed from disk once the server took it.
 */
public class Scheduler {
    public static final String FILE_KEY = "file";

    public static final BlockingQueue<File> pending = new LinkedBlockingQueue<>();
    public static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        uploadFile(pending.take());
                    } catch (InterruptedException e) {
                        Logger.error(e);
                        return;
                    }
                }
            }
        });
    }

    public static void enqueue(File report) {
        pending.offer(report);
    }

    /**
     * Posts one report and answers whether the server took it.
     */
    public static boolean uploadFile(File report) {
        if (!report.exists()) {
            return false;
        }
        File packed = report.isDirectory() ? pack(report) : report;
        if (packed == null) {
            return false;
        }
        Request request = new Request.Builder()
                .setUrlString(CrashConfig.uploadUrl)
                .setFile(packed)
                .setFileKey(FILE_KEY)
                .addInterceptor(new RefereeInterceptor())
                .build();
        Response response = HttpClient.execute(request);
        boolean uploaded = response.isSuccessful();
        Logger.info("upload %s: %s", report.getName(), response);
        if (uploaded || packed != report) {
            // A folder is packed anew for each try, so only a packed report left on disk stays.
            packed.delete();
        }
        if (uploaded && packed != report) {
            CrashUtils.deleteRecursively(report);
        }
        return uploaded;
    }

    /**
     * Packs a report folder into uploading/, named after its path below the crash folder.
     */
    public static File pack(File dir) {
        String crashDir = CrashUtils.getCrashDir().getAbsolutePath() + File.separator;
        String path = dir.getAbsolutePath();
        String name = path.startsWith(crashDir) ? path.substring(crashDir.length()) : dir.getName();
        File zip = new File(CrashUtils.getUploadingDir(), CrashUtils.sanitizeFileName(name) + ".zip");
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            addToZip(out, dir, "");
            out.close();
            return zip;
        } catch (IOException e) {
            Logger.error(e);
            CrashUtils.closeQuietly(out);
            zip.delete();
            return null;
        }
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        for (File file : files) {
            String entryName = prefix + file.getName();
            if (file.isDirectory()) {
                addToZip(out, file, entryName + "/");
                continue;
            }
            out.putNextEntry(new ZipEntry(entryName));
            FileInputStream in = new FileInputStream(file);
            try {
                int length;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
            } finally {
                CrashUtils.closeQuietly(in);
            }
            out.closeEntry();
        }
    }
}
