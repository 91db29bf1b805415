package host.app;

import com.mm.rifle.ICrashLog;

import java.util.List;

/**
 * A host app's logger that keeps each line, with its level in front.
 */
public class RecordingLog implements ICrashLog {
    private final List<String> lines;

    public RecordingLog(List<String> lines) {
        this.lines = lines;
    }

    @Override
    public void d(String tag, String msg) {
        lines.add("D " + msg);
    }

    @Override
    public void i(String tag, String msg) {
        lines.add("I " + msg);
    }

    @Override
    public void w(String tag, String msg) {
        lines.add("W " + msg);
    }

    @Override
    public void e(String tag, String msg) {
        lines.add("E " + msg);
    }
}
