/*
 * Dagger factory for TaskExecutor, whose scope metadata names javax.inject.Singleton. Each get
 * builds a new executor from the event bus, the uncaught-exception handler, the ContextHolder and
 * the rejected-execution handler, all resolved immediately. The LockController is passed in a lazy
 * wrapper instead.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import java.util.concurrent.RejectedExecutionHandler;

import javax.inject.Provider;

import lanrabex.core.LockController;
import lanrabex.events.EventBus;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TaskExecutorFactory implements Factory<TaskExecutor> {
    public final Provider<EventBus> busProvider;

    public final Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;

    public final Provider<NotifyModule.ContextHolder> contextHolderProvider;

    public final Provider<RejectedExecutionHandler> rejectedHandlerProvider;

    public final Provider<LockController> lockProvider;

    public TaskExecutorFactory(Provider<EventBus> busProvider,
                               Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
                               Provider<NotifyModule.ContextHolder> contextHolderProvider,
                               Provider<RejectedExecutionHandler> rejectedHandlerProvider,
                               Provider<LockController> lockProvider) {
        this.busProvider = busProvider;
        this.uncaughtHandlerProvider = uncaughtHandlerProvider;
        this.contextHolderProvider = contextHolderProvider;
        this.rejectedHandlerProvider = rejectedHandlerProvider;
        this.lockProvider = lockProvider;
    }

    @Override
    public TaskExecutor get() {
        // DoubleCheck.lazy defers creating the LockController until get is first called on the
        // wrapper, then caches that instance for later calls. The other four providers are invoked
        // now, in constructor-argument order.
        return new TaskExecutor(busProvider.get(), uncaughtHandlerProvider.get(), contextHolderProvider.get(), rejectedHandlerProvider.get(), DoubleCheck.lazy(lockProvider));
    }
}
