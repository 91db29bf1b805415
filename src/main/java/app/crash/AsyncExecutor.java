package app.crash;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the collector's tasks on background threads, several at a time. A throwable from a task
 * that the filter accepts is logged and dropped; any other is rethrown on that thread.
 */
public class AsyncExecutor {

    public interface Handler {
        boolean filter(Throwable t);
    }

    public static volatile Handler filter;

    public static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RifleAsync-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void setFilter(Handler handler) {
        filter = handler;
    }

    public static void post(Runnable task) {
        execute(task);
    }

    public static void execute(final Runnable task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    // The filter logs what it accepts.
                    Handler handler = filter;
                    if (handler == null || !handler.filter(t)) {
                        throw t;
                    }
                }
            }
        });
    }
}
