package app.crash;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUploader {
    public final String tag = "FastUploader";
    public long timeoutMillis;
    /**
     * Never reset, so each instance waits only on its first upload.
     */
    public boolean awaitingUpload = true;
    public AtomicBoolean uploadResult = new AtomicBoolean(false);

    public FileUploader() {
        this(2000);
    }

    public FileUploader(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean upload(final File file, final boolean useTimeout) {
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadResult.set(Scheduler.uploadFile(file));
                synchronized (tag) {
                    awaitingUpload = false;
                    tag.notifyAll();
                }
            }
        });

        // awaitingUpload is checked under the lock the task uses, so a task finishing before wait
        // is not missed. On timeout the current result is returned.
        synchronized (tag) {
            if (awaitingUpload) {
                try {
                    if (!useTimeout)
                        tag.wait();
                    else
                        tag.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    Logger.error(e);
                }
            }
            return uploadResult.get();
        }
    }
}
