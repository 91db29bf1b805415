/*
 * Collects log lines in memory and moves them into numbered log_N.txt files under
 * CrashUtils.getLogDir. Every 100th append schedules a flush on AsyncExecutor. A flush drains the
 * buffer into a new file and prunes the lowest-numbered file so that about five remain. saveLogTo
 * flushes and then renames the whole log directory to a target. The synchronized methods guard
 * buffer and count, and the interned "saveLocker" lock keeps file writes one at a time.
 */
package app.crash;

import android.os.Build;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class LogBuffer {
    public StringBuilder buffer = new StringBuilder();
    /**
     * Never reset; it numbers each line and drives the flush trigger.
     */
    public int count = 0;
    public final Object lock = "saveLocker";

    private class FlushTask implements Runnable {
        @Override
        public void run() {
            flush();
        }
    }

    /**
     * Appends one line in the form count|millis|level|text.
     */
    public synchronized void appendLog(String level, String logInfo) {
        byte[] bytes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bytes = logInfo.getBytes(StandardCharsets.UTF_8);
        } else {
            bytes = logInfo.getBytes(Charset.forName("UTF-8"));
        }

        if (bytes == null) {
            return;
        }

        // A message longer than 2048 UTF-8 bytes is rebuilt from its first 2048 bytes only.
        if (bytes.length > 2048) {
            Logger.info("log split");
            logInfo = new String(bytes, 0, 2048);
        }

        this.buffer.append(count).append("|").append(System.currentTimeMillis()).append("|").append(level).append("|").append(logInfo).append("\n");
        count++;

        // For example, the 100th append leaves count at 100 and schedules one flush.
        if (count % 100 == 0) {
            AsyncExecutor.execute(new FlushTask());
        }
    }

    public synchronized String takeBuffer() {
        String tmp = buffer.toString();
        this.buffer = new StringBuilder();
        return tmp;
    }

    public void flush() {
        Logger.info("saveLog2FileSync, count: %d", count);
        // Taking the buffer and writing it under one lock keeps concurrent flushes from writing
        // their files in a mixed order.
        synchronized(lock) {
            String log = takeBuffer();
            writeLogFile(5, log);
        }
    }

    /**
     * Nested flush re-enters lock, so no write can slip in between the flush and the rename.
     */
    public void saveLogTo(File target) {
        synchronized(lock) {
            flush();
            Logger.info("saveLog2File");

            File logDir = CrashUtils.getLogDir();
            logDir.renameTo(target);
        }
    }

    /**
     * A null or whitespace-only log creates no file.
     */
    public static void writeLogFile(int maxCount, String log) {
        if (log == null || "".equals(log.trim())) {
            return;
        }

        File logDir = CrashUtils.getLogDir();
        // Accepts names with an integer between "log_" and ".txt", such as log_7.txt.
        File[] logFiles = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                if (s == null) {
                    return false;
                } else {
                    int begin = s.indexOf("log_");
                    int endIndex = s.indexOf(".txt");
                    if (begin != -1 && endIndex != -1) {
                        try {
                            Integer.parseInt(s.substring(begin + 4, endIndex));
                            return true;
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }

                    return false;
                }
            }
        });
        int count = 0;
        int lowestNumber = -1;
        int nextNumber = 1;
        File oldestFile;
        if (logFiles != null && logFiles.length != 0) {
            // nextNumber collects the highest number and lowestNumber the lowest; oldestFile ends
            // as the lowest-numbered file.
            nextNumber = 0;
            lowestNumber = -1;
            oldestFile = null;
            count = logFiles.length;

            for (File file : logFiles) {
                String fileName = file.getName();
                int begin = fileName.lastIndexOf("_");
                int endIndex = fileName.lastIndexOf(".");
                String numberStr = fileName.substring(begin + 1, endIndex);

                try {
                    int number = Integer.parseInt(numberStr);
                    // Example: with log_3, log_4 and log_9 present, nextNumber ends at 10 and
                    // oldestFile is log_3.
                    nextNumber = Math.max(nextNumber, number);
                    if (oldestFile == null || number < lowestNumber) {
                        lowestNumber = number;
                        oldestFile = file;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }

            ++nextNumber;
        } else {
            nextNumber = 1;
            oldestFile = null;
        }
        File newLogFile = new File(logDir, "log_" + nextNumber + ".txt");

        try {
            CrashUtils.writeText(newLogFile, log, true);
        } catch (IOException e) {
            Logger.error(e);
        }
        // Drop the oldest log file once the limit is reached
        if (oldestFile != null && count >= maxCount) {
            // count holds the files that existed before the write, so with 5 files a sixth is
            // written and one is deleted, leaving 5.
            oldestFile.delete();
        }
    }
}
