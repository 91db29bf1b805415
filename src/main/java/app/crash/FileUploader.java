package app.crash;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUploader {
    public final String tag = "FastUploader";
    public long timeoutMillis;
    /**
     * Set again by each upload, so every call waits for its own upload.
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
        awaitingUpload = true;
        uploadResult.set(false);
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                uploadResult.set(Scheduler.uploadFile(file));
                synchronized (FileUploader.this) {
                    awaitingUpload = false;
                    FileUploader.this.notifyAll();
                }
            }
        });

        // awaitingUpload is checked under this instance's lock, which the task uses too, so a task
        // finishing before wait is not missed. On timeout or interrupt the current result is
        // returned, and an interrupt stays set on the thread.
        synchronized (this) {
            long end = System.currentTimeMillis() + timeoutMillis;
            try {
                while (awaitingUpload) {
                    long left = end - System.currentTimeMillis();
                    if (!useTimeout)
                        wait();
                    else if (left > 0)
                        wait(left);
                    else
                        break;
                }
            } catch (InterruptedException e) {
                Logger.error(e);
                Thread.currentThread().interrupt();
            }
            return uploadResult.get();
        }
    }
}
