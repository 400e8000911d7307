/*
 * Runs background work through two parts: a named dispatcher worker built at construction, and a
 * thread pool created lazily by getExecutor. Both share the uncaught exception handler, and the
 * pool also uses the given rejection handler. Callers are expected to obtain the pool through
 * getExecutor rather than the field, which stays null until that first call.
 */
package lanrabex.di;

import androidx.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lanrabex.events.MessageHandler;

public final class BackgroundExecutor {
    public static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    @NonNull
    public final RejectedExecutionHandler rejectionHandler;

    @NonNull
    public final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

    @NonNull
    public final Dispatcher worker;

    /* NOT constant, may be null before creating executor  */
    public ThreadPoolExecutor executor;

    public BackgroundExecutor(@NonNull final Thread.UncaughtExceptionHandler uncaughtExceptionHandler,
                                       @NonNull final RejectedExecutionHandler rejectionHandler,
                                       @NonNull final MessageHandler messageHandler) {
        this.uncaughtExceptionHandler = uncaughtExceptionHandler;
        this.rejectionHandler = rejectionHandler;
        // The dispatcher is created immediately, so it exists even when the thread pool is never
        // requested.
        worker = new Dispatcher("notify_core_worker", messageHandler,
                uncaughtExceptionHandler);
    }

    /**
     * Synchronized so concurrent first calls build only one pool; later calls return the same
     * instance.
     */
    public final synchronized ThreadPoolExecutor getExecutor() {
        if (executor == null) {
            // With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor queues tasks once its 3
            // core threads are busy instead of growing toward 15, so the maximum is not reached in
            // practice.
            executor = new ThreadPoolExecutor(3, 15, 120L, KEEP_ALIVE_UNIT, new LinkedBlockingQueue<Runnable>());
            // Lets even core threads exit after 120 idle seconds, so an idle pool can shrink to
            // zero threads.
            executor.allowCoreThreadTimeOut(true);
            executor.setRejectedExecutionHandler(rejectionHandler);
            executor.setThreadFactory(new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(0);

                @Override
                public Thread newThread(@NonNull final Runnable task) {
                    final Thread thread = new Thread(task);
                    // The counter starts at 0 and increments before use, so the first thread's
                    // name ends in 1, the second in 2, and so on.
                    thread.setName("notify_core_background_worker" + counter.incrementAndGet());
                    thread.setPriority(8);
                    thread.setUncaughtExceptionHandler(uncaughtExceptionHandler);
                    return thread;
                }
            });
        }
        return executor;
    }
}
