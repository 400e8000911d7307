/*
 * Static entry point that keeps one module and one component per process and routes platform
 * events into them. getModule and getComponent create these singletons lazily with double-checked
 * locking on the class. getComponent stores the first context it sees in the module's
 * ContextHolder before wiring the graph. initialize runs the queued startup tasks once and returns
 * the dispatcher, and the request and config paths go through it or through the component. Push
 * messages are accepted only when an installation marker file exists, and are then handed to
 * WorkManager.
 */
package ru.pelraro.notify.core.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import dagger.internal.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lanrabex.di.AppComponent;
import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.platform.FileChecker;
import lanrabex.platform.FileCheckers;
import lanrabex.platform.Installations;
import lanrabex.receiver.ContentReceiver;
import lanrabex.support.DebugLog;
import lanrabex.utils.FileUtils;

import ru.pelraro.lanrabex.gcm.PushProcessWorker;
import ru.pelraro.lanrabex.ui.activities.NewImageAndTextActivity;

public final class NotifyFacade {

    /**
     * Null until the first getComponent call. It is volatile so that the double-checked lock in
     * getComponent publishes the fully built component to other threads.
     */
    public static volatile NotifyComponent componentInstance;

    @SuppressLint("StaticFieldLeak")
    public static volatile NotifyModule moduleInstance;

    /**
     * Stays false if a pending task throws, so the next initialize call runs the whole list again,
     * including tasks that already ran.
     */
    public static volatile boolean initialized = false;
    public static final LinkedList<Runnable> pendingTasks = new LinkedList<>();

    public static void onConfigChanged() {
        NotifyComponent component = componentInstance;
        if (component != null) {
            // Does nothing before the component exists; this path never builds one.
            component.get().onApplicationStartConfigChanged();
        }
    }

    /**
     * Builds the component once, handing the given context to the module.
     */
    @NonNull
    public static AppComponent getComponent(@NonNull Context context) {
        // Only the first call's context is kept; later calls return the existing component and
        // ignore their argument.
        if (componentInstance == null) {
            synchronized (NotifyFacade.class) {
                if (componentInstance == null) {
                    NotifyModule module = getModule();
                    // Set before the graph is wired, so that services which share this holder
                    // through ContextHolderFactory see the context.
                    module.contextHolder.context = context;

                    NotifyModule checkedModule = Preconditions.checkNotNull(module);
                    componentInstance = new NotifyComponent(checkedModule == null ? new NotifyModule() : checkedModule);
                }
            }
        }
        return componentInstance;
    }

    public static NotifyModule getModule() {
        if (moduleInstance == null) {
            synchronized (NotifyFacade.class) {
                if (moduleInstance == null) {
                    moduleInstance = new NotifyModule();
                }
            }
        }
        return moduleInstance;
    }

    public static NotifyModule.ContextHolder getContextHolder() {
        return getModule().contextHolder;
    }

    /**
     * Runs the pending tasks once before returning the core API.
     */
    public static DispatcherComponent initialize(@NonNull final Context context) {
        // Tasks run while the class lock is held, so getModule and getComponent calls from other
        // threads wait for them. initialized is set only after the last task returns.
        if (!initialized) {
            synchronized (NotifyFacade.class) {
                if (!initialized) {
                    for (Runnable task : pendingTasks) {
                        task.run();
                    }
                    initialized = true;
                }
            }
        }

        return getComponent(context).get();
    }

    public static void initAsync(@NonNull final Context context) {
        // Each call has its executor, which ends its thread once the task has run.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            initialize(context);
        });
        executor.shutdown();
    }

    public static boolean isInstalled(@NonNull final Context context) {
        FileChecker installationChecker = Installations.checker;
        // The marker file path is computed once and cached in a static field; later calls reuse it
        // even when given a different context.
        if (Installations.notifyInstallationFile == null) {
            Installations.notifyInstallationFile = new File(FileUtils.getDataDir(context), "NOTIFY_INSTALLATION");
        }
        boolean res = installationChecker.exists(Installations.notifyInstallationFile);
        if (!res) {
            // As a fallback, a second marker name is checked with the default checker instead of
            // Installations.checker.
            res = FileCheckers.DEFAULT.exists(new File(FileUtils.getDataDir(context), "VERIFY_INSTALLATION"));
        }
        return res;
    }

    public static void handlePush(@NonNull final Context context, @NonNull final Map<String, String> data) {
        DebugLog.verbose("InternalFactory", "message received with data %s", new Object[] {data});
        if (isInstalled(context)) {
            int workerCount = PushProcessWorker.workerCount;
            // The map is copied and every entry is written as a string into WorkManager input
            // Data, which PushProcessWorker receives when the request runs.
            HashMap<String, String> copy = new HashMap<>(data);
            Data.Builder builder = new Data.Builder();
            for (Map.Entry<String, String> entry : copy.entrySet()) {
                builder.putString(entry.getKey(), entry.getValue());
            }
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PushProcessWorker.class)
                    .setInputData(new Data.Builder().putAll(builder.build()).build())
                    .build();
            // Enqueued work runs asynchronously, so handlePush returns before the message is
            // processed.
            WorkManager.getInstance(context).enqueue(request);
        } else {
            DebugLog.warn("InternalFactory", "No installation found, ignore push message intent");
        }
    }

    public static Future submitRequest(@NonNull NewImageAndTextActivity activity, @NonNull String notificationId,
                                       @NonNull ContentReceiver contentReceiver, @NonNull Runnable finisher) {

        // The request runs on the dispatcher's background worker; the returned Future completes
        // once processRequest, including finisher, has run.
        return getComponent(activity).get().getBackgroundWorker().submit(() -> {
            processRequest(activity, notificationId, contentReceiver, finisher);
        });
    }

    public static void processRequest(Context context, String notificationId, ContentReceiver contentReceiver, Runnable finisher) {
        try {
            // The data-request event is nested as the payload of a delayed-message event for the
            // same notification id, and only the outer event is posted.
            Message message = EventFactory.create(EventType.NOTIFY_STATE_DELAYED_MESSAGE, notificationId,
                    EventFactory.create(EventType.NOTIFY_MANAGER_REQUEST_DATA, notificationId, contentReceiver));
            // initialize makes sure the startup tasks have run before posting. Any exception from
            // initialization or posting is logged and not rethrown.
            initialize(context).postAndWait(message);
        } catch (Exception error) {
            DebugLog.error("InternalFactory", "Failed request inapp data", error);
        } finally {
            // Runs whether the request succeeded or failed, so the caller is told in every case
            // that processing has ended.
            finisher.run();
        }
    }

}
