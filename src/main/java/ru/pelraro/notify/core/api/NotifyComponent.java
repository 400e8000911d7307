package ru.pelraro.notify.core.api;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;

import javax.inject.Provider;

import lanrabex.bus.MessageBus;
import lanrabex.bus.MessageBusFactory;
import lanrabex.core.AlarmManager;
import lanrabex.core.ContextModuleFactory;
import lanrabex.core.CoreApi;
import lanrabex.core.CoreComponent;
import lanrabex.core.CoreModuleFactory;
import lanrabex.core.LockModuleFactory;
import lanrabex.platform.LocationProvider;
import lanrabex.platform.LocationProviderFactory;
import lanrabex.platform.LocationProviderImpl;
import lanrabex.platform.LockManager;
import lanrabex.platform.LockManagerFactory;
import lanrabex.platform.LockManagerImpl;
import lanrabex.sim.SimCardReader;
import lanrabex.sim.SimCardReaderFactory;
import lanrabex.utils.SessionIdGenerator;
import lanrabex.utils.SessionIdGeneratorFactory;

/**
 * Hand-wired component; providers wrapped in DoubleCheck act as per-component singletons.
 */
public final class NotifyComponent implements CoreComponent {

    public Provider<AlarmManager> alarmProvider;
    public Provider<LockManagerImpl> lockProvider;
    public Provider<LocationProviderImpl> locationProvider;
    public Provider<SimCardReader> simCardProvider;
    public Provider<MessageBus> busProvider;
    public Provider<SessionIdGenerator> sessionIdProvider;
    public DelegateFactory delegate;

    public CoreModuleFactory coreModule;

    public ContextHolderFactory settingsModule;

    public LockModuleFactory lockModule;
    public ContextModuleFactory contextModule;

    public NotifyComponent(NotifyModule module) {
        wire(module);
    }

    @Override
    public final CoreApi get() {
        return (CoreApi) delegate.get();
    }

    @Override
    public final LockManager getLock() {
        return lockProvider.get();
    }

    @Override
    public final MessageBus getBus() {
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
    public final SimCardReader getSimCardReader() {
        return simCardProvider.get();
    }

    /**
     * Order matters: the core API provider needs the bus, and the bus factory needs the core API,
     * so a DelegateFactory breaks the cycle.
     */
    public final void wire(NotifyModule module) {
        DelegateFactory serviceProviderDelegate = new DelegateFactory();
        delegate = serviceProviderDelegate;

        // The bus gets the delegate before the delegate is set, so it must not call get() during
        // construction.
        Provider<MessageBus> busProvider =
                DoubleCheck.provider(new MessageBusFactory(serviceProviderDelegate));
        this.busProvider = busProvider;

        CoreModuleFactory coreModule = new CoreModuleFactory(module);
        this.coreModule = coreModule;

        this.settingsModule = new ContextHolderFactory(module);

        this.lockModule = new LockModuleFactory(module);

        ContextModuleFactory contextModule = new ContextModuleFactory(module);
        this.contextModule = contextModule;

        lockProvider = DoubleCheck.provider(new LockManagerFactory(contextModule));

        // The delegate may be set only once; get() before this point would fail.
        DelegateFactory.setDelegate(serviceProviderDelegate,
                DoubleCheck.provider(new NotifyCoreFactory(
                        busProvider, coreModule, settingsModule, lockModule, lockProvider)
                )
        );

        // The alarm manager gets a fresh settings factory but reads the same module.settings
        // object.
        alarmProvider = DoubleCheck.provider(new AlarmManagerFactory(contextModule, new RuntimeSettingsFactory(module)));

        locationProvider = DoubleCheck.provider(new LocationProviderFactory(contextModule));

        sessionIdProvider = DoubleCheck.provider(SessionIdGeneratorFactory.InstanceHolder.INSTANCE);

        simCardProvider = DoubleCheck.provider(new SimCardReaderFactory(contextModule));
    }

}
