/*
 * Dagger module that owns the process-wide configuration and crash handling for the notify core.
 * It holds the runtime settings, the ContextHolder with the context, the handler, the lazily built
 * notifier and the debug store, and the listener used by its two handler classes.
 * getPlatformManager picks one push platform manager from those found by loadManagers, going by
 * count, availability, device manufacturer and a fixed preference order, and remembers the choice.
 * CrashHandler and ExecutorRejectionHandler report errors to the listener. Depending on the debug
 * flag of the facade's module, they then either end the process or pass the error to the global
 * callback.
 */
package ru.pelraro.notify.core.api;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Module;
import dagger.Provides;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import lanrabex.core.HandlerNotifier;
import lanrabex.core.KeyValueStore;
import lanrabex.di.DebugSettings;
import lanrabex.di.PlatformManagerResolver;
import lanrabex.platform.Notifier;
import lanrabex.support.DebugLog;
import lanrabex.utils.UnhandledExceptions;

import ru.pelraro.lanrabex.api.PlatformManager;

@Module
public final class NotifyModule {

    /**
     * Cached result of getPlatformManager; once set, it is returned without resolving again.
     */
    public volatile PlatformManager platformManager;

    /**
     * Reference to the static list cached in PlatformManagerResolver; loadManagers refreshes it
     * while it is null or empty.
     */
    public volatile List<PlatformManager> managers;

    public static final class RuntimeSettings {

        /**
         * These initial values are overwritten by the constructor; the module passes the same
         * defaults.
         */
        public volatile NetworkSyncMode networkSyncMode = NetworkSyncMode.DEFAULT;

        public volatile BackgroundAwakeMode backgroundAwakeMode = BackgroundAwakeMode.DEFAULT;

        @Nullable
        public volatile NetworkSyncInterceptor syncInterceptor = null;

        public RuntimeSettings(@NonNull NetworkSyncMode networkSyncMode,
                               @NonNull BackgroundAwakeMode backgroundAwakeMode) {

            this.networkSyncMode = networkSyncMode;
            this.backgroundAwakeMode = backgroundAwakeMode;
        }

    }

    public static final class ContextHolder {

        public volatile NotifyApiConfig apiConfig = NotifyApiConfig.defaultConfig();

        public volatile Handler handler;

        public volatile Context context;

        public volatile boolean debugMode = false;

        /**
         * getService returns null until this is true, even when context and handler are set.
         */
        public volatile boolean started = false;

        public volatile HandlerNotifier notifier;

        /**
         * Store of the debug parameters; built by getStorage().
         */
        public volatile DebugSettings storage;

        public final boolean getStarted() {
            return started;
        }

        @Nullable
        public final Notifier getService() {
            // All three must be set; if one is missing, each call returns null rather than a
            // notifier built from partial state.
            if (!started || context == null || handler == null) {
                return null;
            }
            // Double-checked lazy creation under the holder's monitor, so concurrent callers share
            // a single HandlerNotifier; the volatile field makes it visible to all of them.
            if (notifier == null) {
                synchronized (this) {
                    if (notifier == null) {
                        notifier = new HandlerNotifier(handler, context);
                    }
                }
            }
            return notifier;
        }

        /**
         * Returns the store of the debug parameters ("NOTIFY_DEBUG_SETTINGS"), built on first use;
         * null while handler or context is not set, i.e. before debug mode is enabled.
         */
        @Nullable
        public final KeyValueStore getStorage() {
            // Unlike getService, this does not require started.
            if (context == null || handler == null) {
                return null;
            }
            // Same double-checked pattern as getService, guarded by the same monitor.
            if (storage == null) {
                synchronized (this) {
                    if (storage == null) {
                        storage = new DebugSettings(handler, context);
                    }
                }
            }
            return storage;
        }

    }

    /**
     * One settings object per module, handed out as is by RuntimeSettingsFactory, so every
     * consumer shares it and sees later changes to its volatile fields.
     */
    @NonNull
    public final RuntimeSettings settings = new RuntimeSettings(
            NetworkSyncMode.DEFAULT, BackgroundAwakeMode.DEFAULT
    );

    public volatile NotifyPushListener pushListener = null;

    @NonNull
    public final ContextHolder contextHolder = new ContextHolder();

    public volatile UncaughtExceptionListener uncaughtListener;

    /**
     * Inner, non-static class instances, so both handlers read this module's uncaughtListener.
     */
    @NonNull
    public final CrashHandler uncaughtHandler = new CrashHandler();

    @NonNull
    public final ExecutorRejectionHandler rejectionHandler = new ExecutorRejectionHandler();

    @Provides
    @NonNull
    public final PlatformManager getPlatformManager() {
        // Resolution runs only while no manager is cached. Every branch below stores its result,
        // so later calls return it directly.
        if (platformManager == null) {
            Context context = contextHolder.context;
            List<PlatformManager> managers = loadManagers();
            if (managers.isEmpty()) {
                DebugLog.warn("PlatformManagerResolver", "Managers is empty. Return stub");
                platformManager = new PlatformManagerResolver.NullPlatformManager();
                return platformManager;
            }
            // A single loaded manager is chosen without checking isPlatformAvailable.
            if (managers.size() == 1) {
                DebugLog.debug("PlatformManagerResolver",
                        "There is only one manager with type = " + managers.get(0).getName()
                );
                platformManager = managers.get(0);
                return platformManager;
            }
            PlatformManager huaweiPlatformManager = null;
            PlatformManager firebasePlatformManager = null;
            PlatformManager ruStoreManager = null;
            DebugLog.debug("PlatformManagerResolver", "Managers count " + managers.size());
            List<PlatformManager> availableManagers = new ArrayList<>();
            // Each manager is matched by name and tested for availability in the same pass; if two
            // managers share a name, the last one wins.
            for (PlatformManager manager : managers) {
                if ("huawei".equals(manager.getName())) {
                    huaweiPlatformManager = manager;
                } else if ("firebase".equals(manager.getName())) {
                    firebasePlatformManager = manager;
                } else if ("rustore".equals(manager.getName())) {
                    ruStoreManager = manager;
                }
                if (manager.isPlatformAvailable(context)) {
                    DebugLog.debug("PlatformManagerResolver",
                            "Manager is available with type = " + manager.getName()
                    );
                    availableManagers.add(manager);
                }
            }
            // Exactly one available manager decides the result. With zero or several available,
            // selection falls through to the name-based preference below, which ignores
            // availability. For example, if huawei and firebase are loaded and neither is
            // available on a non-Huawei device, firebase is returned.
            if (availableManagers.size() == 1) {
                platformManager = availableManagers.get(0);
                return platformManager;
            }
            String manufacturer = PlatformManagerResolver.DeviceInfo.getManufacturer();
            // On a device whose manufacturer is huawei, in any case, the huawei manager wins if it
            // was loaded. Otherwise firebase is preferred, then rustore.
            if (manufacturer.equalsIgnoreCase("huawei")) {
                if (huaweiPlatformManager != null) {
                    DebugLog.debug("PlatformManagerResolver",
                            "This is huawei device. Return manager " + huaweiPlatformManager.getName()
                    );
                    platformManager = huaweiPlatformManager;
                    return platformManager;
                }
            }

            if (firebasePlatformManager != null) {
                DebugLog.debug("PlatformManagerResolver", "Return default " + firebasePlatformManager.getName());
                platformManager = firebasePlatformManager;
                return platformManager;
            }

            if (ruStoreManager != null) {
                DebugLog.debug("PlatformManagerResolver", "Return rustore manager " + ruStoreManager.getName());
                platformManager = ruStoreManager;
                return platformManager;
            }

            // Reached when no loaded manager was picked by the name rules above, for example when
            // two managers have other names.
            DebugLog.warn("PlatformManagerResolver", "No default manager. Return stub");
            platformManager = new PlatformManagerResolver.NullPlatformManager();
        }
        return platformManager;
    }

    @NonNull
    public final List<PlatformManager> loadManagers() {
        // The list cached in PlatformManagerResolver is shared by all modules; the instance field
        // only keeps a reference to it.
        if (managers == null || managers.isEmpty()) {
            // platform managers are looked up by class name once and cached
            if (PlatformManagerResolver.managers == null) {
                // Double-checked on the resolver class, so the classes are looked up by name only
                // once while the static list stays set, even with concurrent callers.
                synchronized (PlatformManagerResolver.class) {
                    if (PlatformManagerResolver.managers == null) {
                        List<PlatformManager> loaded = new ArrayList<>();
                        PlatformManager huaweiManager;
                        // The list order is huawei, rustore, firebase; a name for which
                        // resolveManager returns null is skipped.
                        if ((huaweiManager = PlatformManagerResolver.resolveManager("ru.pelraro.lanrabex.api.HuaweiPlatformManager")) != null) {
                            loaded.add(huaweiManager);
                        }
                        PlatformManager ruStoreManager;
                        if ((ruStoreManager = PlatformManagerResolver.resolveManager("ru.pelraro.lanrabex.api.RuStorePlatformManager")) != null) {
                            loaded.add(ruStoreManager);
                        }
                        PlatformManager firebaseManager;
                        if ((firebaseManager = PlatformManagerResolver.resolveManager("ru.pelraro.lanrabex.api.FirebasePlatformManager")) != null) {
                            loaded.add(firebaseManager);
                        }
                        // When no class resolves, a NullPlatformManager is added so the list is
                        // not empty. getPlatformManager then takes its single-manager branch and
                        // returns that stub.
                        if (loaded.isEmpty()) {
                            loaded.add(new PlatformManagerResolver.NullPlatformManager());
                        }
                        loaded.size();
                        PlatformManagerResolver.managers = loaded;
                    }
                }
            }
            managers = PlatformManagerResolver.managers;
        }
        return managers;
    }

    public final class CrashHandler implements Thread.UncaughtExceptionHandler {

        @Override
        public final void uncaughtException(Thread t, Throwable ex) {
            // The thread name and id are logged first, so the failure is recorded even when a
            // later step ends the process.
            DebugLog.error("NotifyCore", ex, "FATAL ERROR due to notify unhandled exception in thread %s (%d)",
                    new Object[] {t.getName(), t.getId()}
            );

            // The listener is read once into a local, so a concurrent change to the volatile field
            // cannot swap it between the null check and the call.
            UncaughtExceptionListener listener = uncaughtListener;
            if (listener != null) {
                listener.uncaughtException(t, ex);
            }

            UnhandledExceptions.Callback handler = UnhandledExceptions.callback;
            // The debug flag comes from the facade's module, not from the module this handler
            // belongs to; the two are the same only when this module is the facade's.
            if (NotifyFacade.getModule().contextHolder.debugMode) {

                // In debug mode the process ends with status 1 after a 500 ms pause, and the
                // global callback is never called.
                ex.printStackTrace();
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                System.exit(1);

            } else if (handler != null) {

                handler.onUnhandledException(ex);

            }
        }
    }

    public final class ExecutorRejectionHandler implements RejectedExecutionHandler {

        @Override
        public final void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // A task refused because the executor is shutting down or already stopped is dropped,
            // with only a debug log.
            if (executor.isShutdown()
                    || executor.isTerminating()
                    || executor.isTerminated()) {

                DebugLog.debug("NotifyCore", "discard runnable %s on executor %s as it was shut down",
                        new Object[] {r, executor});

            } else {
                // Any other rejection, such as a saturated pool, is treated as an error: it is
                // wrapped in an IllegalStateException and reported like an uncaught exception.
                Object[] args = new Object[] {r, executor};
                Exception error = new IllegalStateException(
                        String.format("discard runnable %s on executor %s as it was shut down", args)
                );
                DebugLog.error("NotifyCore", "wrong lanrabex instance object state", error);

                UncaughtExceptionListener listener = uncaughtListener;
                if (listener != null) {
                    // There is no failing thread here, so the listener receives null for it.
                    listener.uncaughtException(null, error);
                }

                UnhandledExceptions.Callback handler = UnhandledExceptions.callback;
                // Same ending as CrashHandler: exit in debug mode, otherwise hand the error to the
                // global callback if one is set.
                if (NotifyFacade.getModule().contextHolder.debugMode) {

                    error.printStackTrace();
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                    System.exit(1);

                } else if (handler != null) {

                    handler.onUnhandledException(error);

                }
            }
        }
    }

}
