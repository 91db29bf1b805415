package app.crash;

import java.io.File;

/**
 * The host app's log lines, kept by one LogBuffer until a report takes them.
 */
public class LogCollector {
    public final LogBuffer logBuffer = new LogBuffer();

    public void record(String level, String msg) {
        logBuffer.appendLog(level, msg);
    }

    public void saveLogTo(File target) {
        logBuffer.saveLogTo(target);
    }
}
