/*
 * Builds the object graph for one NotifyModule and exposes its services through the AppComponent
 * getters. The constructor runs wire, which creates each provider once. Every provider except the
 * module-backed factories is wrapped in DoubleCheck, so each service is created on first get() and
 * then reused. The dispatcher and the message bus depend on each other. wire resolves this with a
 * DelegateFactory: the bus factory receives the empty delegate, and the dispatcher provider is
 * plugged into it afterwards.
 */
package ru.pelraro.notify.core.api;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import lanrabex.bus.MessageBusFactory;
import lanrabex.core.ContextLockController;
import lanrabex.core.ContextLockControllerFactory;
import lanrabex.core.InstanceFactory;
import lanrabex.core.LocationProvider;
import lanrabex.core.LockController;
import lanrabex.core.NotifyInstance;
import lanrabex.di.AlarmManager;
import lanrabex.di.AppComponent;
import lanrabex.di.ContextFactory;
import lanrabex.di.DispatcherComponent;
import lanrabex.di.ExceptionHandlerFactory;
import lanrabex.di.RejectionHandlerFactory;
import lanrabex.events.EventBus;
import lanrabex.simcard.SimCardDataFactory;
import lanrabex.simcard.SimCardDataHolder;
import lanrabex.simcard.SimCardDataHolderImpl;
import lanrabex.support.ProvidedComponent;
import lanrabex.support.ProviderFactory;
import lanrabex.support.SessionIdGenerator;

public final class NotifyComponent implements AppComponent {

    public Provider<AlarmBuilder> alarmProvider;
    public Provider<ContextLockController> lockProvider;
    public Provider<NotifyInstance> locationProvider;
    public Provider<SimCardDataHolderImpl> simCardProvider;
    public Provider<EventBus> busProvider;
    public Provider<ProvidedComponent> sessionIdProvider;
    /**
     * Placeholder for the dispatcher provider. get() returns what the provider set in wire()
     * builds, and because that provider is a DoubleCheck, each call returns the same instance.
     */
    public DelegateFactory delegate;

    public ExceptionHandlerFactory uncaughtHandlerFactory;

    public ContextHolderFactory contextHolderFactory;

    public RejectionHandlerFactory rejectionHandlerFactory;
    public ContextFactory contextFactory;

    public NotifyComponent(NotifyModule module) {
        wire(module);
    }

    @Override
    public final DispatcherComponent get() {
        // Resolves through the delegate, so it only works after wire() has called setDelegate; the
        // constructor runs wire before any caller can reach this.
        return (DispatcherComponent) delegate.get();
    }

    @Override
    public final LockController getLock() {
        return lockProvider.get();
    }

    @Override
    public final EventBus getBus() {
        return busProvider.get();
    }

    @Override
    public final AlarmManager getAlarmManager() {
        return alarmProvider.get();
    }

    @Override
    public final LocationProvider getLocation() {
        return locationProvider.get();
    }

    @Override
    public final SessionIdGenerator getSessionIdGenerator() {
        return sessionIdProvider.get();
    }

    @Override
    public final SimCardDataHolder getSimCardReader() {
        return simCardProvider.get();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final void wire(NotifyModule module) {
        // The bus factory receives this delegate before the dispatcher provider exists;
        // setDelegate below must fill it in before anything asks the bus for its instance.
        DelegateFactory coreProviderDelegate = new DelegateFactory();
        delegate = coreProviderDelegate;

        Provider<EventBus> busProvider =
                DoubleCheck.provider(new MessageBusFactory(coreProviderDelegate));
        this.busProvider = busProvider;

        ExceptionHandlerFactory uncaughtHandlerFactory = new ExceptionHandlerFactory(module);
        this.uncaughtHandlerFactory = uncaughtHandlerFactory;

        this.contextHolderFactory = new ContextHolderFactory(module);

        this.rejectionHandlerFactory = new RejectionHandlerFactory(module);

        ContextFactory contextFactory = new ContextFactory(module);
        this.contextFactory = contextFactory;

        // The lock controller is created before the dispatcher provider because the dispatcher
        // factory takes it as an argument, passed through a raw Provider cast.
        lockProvider = DoubleCheck.provider(new ContextLockControllerFactory(contextFactory));

        // Closes the cycle: from here on, delegate.get() and the bus factory's delegate both yield
        // the single dispatcher that TaskExecutorFactory builds from the bus, the handlers, the
        // context holder and the lock controller.
        DelegateFactory.setDelegate(coreProviderDelegate,
                DoubleCheck.provider(new TaskExecutorFactory(
                        busProvider, uncaughtHandlerFactory, contextHolderFactory, rejectionHandlerFactory, (Provider) lockProvider)
                )
        );

        // The settings factory here is not cached, but each of its get() calls returns the
        // module's one shared RuntimeSettings object.
        alarmProvider = DoubleCheck.provider(new AlarmBuilderFactory(contextFactory, new RuntimeSettingsFactory(module)));

        locationProvider = DoubleCheck.provider(new InstanceFactory(contextFactory));

        // The generator comes from a shared static factory instance, and DoubleCheck makes this
        // component return one generator for all calls.
        sessionIdProvider = DoubleCheck.provider(ProviderFactory.InstanceHolder.INSTANCE);

        simCardProvider = DoubleCheck.provider(new SimCardDataFactory(contextFactory));
    }

}
