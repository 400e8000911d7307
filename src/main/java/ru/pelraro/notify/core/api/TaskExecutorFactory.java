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

/**
 * The Singleton scope is only metadata. get() itself creates a new TaskExecutor on every call, so
 * the single instance must come from the component's caching wrapper around this factory.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class TaskExecutorFactory implements Factory<TaskExecutor> {
    public final Provider<EventBus> configProvider;

    public final Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider;

    public final Provider<NotifyModule.ContextHolder> taskSettingsProvider;

    public final Provider<RejectedExecutionHandler> rejectedHandlerProvider;

    public final Provider<LockController> taskQueueProvider;

    public TaskExecutorFactory(Provider<EventBus> configProvider,
                               Provider<Thread.UncaughtExceptionHandler> uncaughtHandlerProvider,
                               Provider<NotifyModule.ContextHolder> taskSettingsProvider,
                               Provider<RejectedExecutionHandler> rejectedHandlerProvider,
                               Provider<LockController> taskQueueProvider) {
        this.configProvider = configProvider;
        this.uncaughtHandlerProvider = uncaughtHandlerProvider;
        this.taskSettingsProvider = taskSettingsProvider;
        this.rejectedHandlerProvider = rejectedHandlerProvider;
        this.taskQueueProvider = taskQueueProvider;
    }

    @Override
    public TaskExecutor get() {
        // The LockController provider is wrapped in DoubleCheck.lazy, so it is resolved only on
        // first use and then memoized. The other four dependencies are fetched eagerly here.
        return new TaskExecutor(configProvider.get(), uncaughtHandlerProvider.get(), taskSettingsProvider.get(), rejectedHandlerProvider.get(), DoubleCheck.lazy(taskQueueProvider));
    }
}
