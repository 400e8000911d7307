package ru.pelraro.notify.core.api;

import android.os.Message;

import androidx.annotation.NonNull;

import dagger.Lazy;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.core.LockController;
import lanrabex.di.BackgroundExecutor;
import lanrabex.di.Dispatcher;
import lanrabex.di.DispatcherComponent;
import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.support.DebugLog;

/**
 * The core of the library: runs the dispatcher thread "notify_core_worker", which hands every
 * message to the handlers registered on the {@link EventBus} for its type, owns the background
 * thread pool and starts the registered API groups.
 */
public final class TaskExecutor implements DispatcherComponent, MessageHandler {

    @NonNull
    public final EventBus bus;

    @NonNull
    public final NotifyModule.ContextHolder contextHolder;

    @NonNull
    public final Lazy<LockController> lock;

    @NonNull
    public final BackgroundExecutor executor;

    /**
     * The API group given to {@link #addApiGroup(ApiGroup)}; null until then.
     */
    public volatile ApiGroup apiGroup;

    public TaskExecutor(@NonNull EventBus bus,
                        @NonNull Thread.UncaughtExceptionHandler uncaughtHandler,
                        @NonNull NotifyModule.ContextHolder contextHolder,
                        @NonNull RejectedExecutionHandler rejectionHandler,
                        @NonNull Lazy<LockController> lock) {
        this.bus = bus;
        this.contextHolder = contextHolder;
        this.lock = lock;
        // The executor is given this object as its MessageHandler; its worker thread is the one
        // getDispatcher returns.
        this.executor = new BackgroundExecutor(uncaughtHandler, rejectionHandler, this);
    }

    @NonNull
    @Override
    public Dispatcher.WorkerHandler getDispatcher() {
        return executor.worker.getHandler();
    }

    @Override
    public void post(@NonNull Message message) {
        getDispatcher().sendMessage(message);
    }

    @Override
    public void postAndWait(@NonNull Message message) {
        // Unlike post, this waits for the dispatcher to take the message instead of only queueing
        // it.
        getDispatcher().sendMessageSync(message);
    }

    @NonNull
    @Override
    public ThreadPoolExecutor getBackgroundWorker() {
        return executor.getExecutor();
    }

    /**
     * The parts of the library read the configuration when they use it; this only logs it.
     */
    @Override
    public void onApplicationStartConfigChanged() {
        DebugLog.debug("NotifyCore", "config changed (debug: %s, crash: %s, host: %s)",
                contextHolder.started, contextHolder.debugMode, contextHolder.apiConfig.getApiHost());
    }

    /**
     * Posts {@code API_RESET} and releases the keep-alive locks held for pending work.
     */
    @Override
    public void reset() {
        // The reset is only queued here. The locks below are released at once, before the
        // dispatcher has handled API_RESET.
        post(EventFactory.createMessage(EventType.API_RESET));
        lock.get().releaseAllLocks();
    }

    /**
     * Runs {@code group.initialize()} and then {@code initialize()} of each plugin, in list
     * order, on the dispatcher thread, so that API messages sent after this call find their
     * handlers registered.
     */
    @Override
    public void addApiGroup(@NonNull final ApiGroup group) {
        // Set on the caller's thread before the posted initialization runs, so a reader can see a
        // group whose initialize has not run yet. The field is volatile so other threads see the
        // write.
        apiGroup = group;
        getDispatcher().post(() -> {
            group.initialize();
            for (Lazy<Initializable> plugin : group.getPlugins()) {
                plugin.get().initialize();
            }
        });
    }

    /**
     * Hands a message of the dispatcher thread to the bus handlers of its type.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        // The result from the bus is what the handler reports as handled.
        return bus.deliver(message);
    }
}
