/*
 * Declares what a crash record supplies to the reporting code: its stack text, type and thread, a
 * callback, an upload mode, error handling, and a hook into basic-info collection.
 */
package app.crash;

import com.mm.rifle.CrashCallback;

import java.io.File;

public interface CrashInfo {
    public boolean dumpStack(File file);

    public int getType();

    public String getStack();
//crash stack

    public CrashCallback getCrashCallback();
    //crash callback

    public boolean shortUpload();


    public void handleError(String msg);

    public String getThreadId();

    public String getThreadName();

    public void onBasicInfoCollect(BasicInfoCollector basicInfoCollector);
}
