package lanrabex.notifyapi;

import android.content.Context;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.notify.core.api.ContextHolderFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerFactory;
import ru.pelraro.notify.core.api.NotifyInjectable;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.RuntimeSettingsFactory;

/**
 * Dagger component that wires the notification API graph; every provider field is built once in
 * initialize and never replaced afterwards.
 */
public final class DaggerNotifyApiComponent implements NotifyApiComponent {

    public final lanrabex.platform.AppComponent appComponent;
    public final NotifyModule notifyModule;
    public final DaggerNotifyApiComponent componentInstance = this;
    public BusProvider busProvider;
    public ComponentProvider componentProvider;
    public ContextHolderFactory contextHolderFactory;
    public lanrabex.platform.DeviceModule deviceModule;
    public Provider<lanrabex.data.Config> configProvider;
    public lanrabex.platform.LocationModule locationModule;
    public Provider<lanrabex.data.Request> requestProvider;
    public SessionIdGeneratorProvider sessionIdGeneratorProvider;
    /**
     * DelegateFactory fields break dependency cycles: they are handed out as providers before
     * their real delegate is set later in initialize.
     */
    public DelegateFactory sessionProviderDelegate;
    public AlarmManagerProvider alarmManagerProvider;
    public Provider<NetworkManager> networkManagerProvider;
    public LockProvider lockProvider;
    public LocationProvider locationProvider;
    public lanrabex.platform.ScheduleModule scheduleModule;
    public Provider<lanrabex.report.Report> reportProvider;
    public DelegateFactory eventManagerDelegate;
    public DelegateFactory stateActionHandlerDelegate;
    public DelegateFactory pushProcessorDelegate;
    public Provider<NotifyApiSettingsImpl> apiSettingsProvider;
    public Provider<lanrabex.data.Counter> counterProvider;
    public Provider<ru.pelraro.lanrabex.storage.eventsdb.EventsDatabase> eventsDatabaseProvider;
    public Provider<ru.pelraro.lanrabex.gcm.GcmHandler> gcmHandlerProvider;
    public Factory componentFactory;
    public Provider<lanrabex.jobs.Task> taskProvider;
    public Provider<lanrabex.jobs.AlarmTask> alarmTaskProvider;
    public Provider<lanrabex.jobs.Job> jobProvider;
    public Provider<lanrabex.store.ReportStore> reportStoreProvider;
    public Provider<lanrabex.stats.Stats> statsProvider;
    public Provider<AppStateTracker> appStateTrackerProvider;
    public lanrabex.resources.ResourceLoaderFactory resourceLoaderFactory;
    public Provider<NotificationApiImpl> notificationApiProvider;
    public Provider<lanrabex.content.ContentManager> contentManagerProvider;

    public DaggerNotifyApiComponent(NotifyModule notifyModule, lanrabex.platform.AppComponent appComponent) {
        this.appComponent = appComponent;
        this.notifyModule = notifyModule;
        // initialize must run after both fields above are set, because the nested providers
        // capture appComponent and notifyModule.
        initialize(notifyModule, appComponent);
    }

    @Override
    public final NotificationApi get() {
        // The provider is wrapped in DoubleCheck, so every call returns the same
        // NotificationApiImpl for this component.
        return (NotificationApi) notificationApiProvider.get();
    }

    @Override
    public final void inject(lanrabex.notifylogic.BaseNotifyLogic baseNotifyLogic) {
        // Lazy wrappers defer resolution, so injection does not force the event manager,
        // dispatcher or bus to be created.
        baseNotifyLogic.analytics = DoubleCheck.lazy((Provider) eventManagerDelegate);
        baseNotifyLogic.dispatcher = DoubleCheck.lazy(componentProvider);
        baseNotifyLogic.messageQueue = DoubleCheck.lazy(busProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyInAppLogicStateFactory notifyInAppLogicStateFactory) {
        notifyInAppLogicStateFactory.bus = DoubleCheck.lazy(busProvider);
        // Resolved eagerly: a null DispatcherComponent fails here with a NullPointerException
        // rather than on first use.
        notifyInAppLogicStateFactory.component = (lanrabex.platform.DispatcherComponent)
                Preconditions.checkNotNullFromComponent(appComponent.get());
        notifyInAppLogicStateFactory.eventManager = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyInAppLogicStateFactory.sessionProvider = DoubleCheck.lazy((Provider) sessionProviderDelegate);
        // The report store is obtained eagerly and cast to StateStorage, so the object it provides
        // must also implement that type.
        notifyInAppLogicStateFactory.stateStorage = (lanrabex.store.StateStorage) reportStoreProvider.get();
        notifyInAppLogicStateFactory.settings = DoubleCheck.lazy(apiSettingsProvider);
        notifyInAppLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        // Calling get on a DelegateFactory before setDelegate throws; this is only valid because
        // initialize finished in the constructor.
        notifyInAppLogicStateFactory.stateActionHandler = (lanrabex.state.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyInAppLogicStateFactory.pushProcessor = (lanrabex.push.PushProcessor) pushProcessorDelegate.get();
        notifyInAppLogicStateFactory.network = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyPushLogicStateFactory notifyPushLogicStateFactory) {
        notifyPushLogicStateFactory.bus = DoubleCheck.lazy(busProvider);
        notifyPushLogicStateFactory.settings = DoubleCheck.lazy(apiSettingsProvider);
        notifyPushLogicStateFactory.eventManager = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyPushLogicStateFactory.contentManager = DoubleCheck.lazy(contentManagerProvider);
        notifyPushLogicStateFactory.stateStorage = (lanrabex.store.StateStorage) reportStoreProvider.get();
        notifyPushLogicStateFactory.alarmManager = DoubleCheck.lazy(alarmManagerProvider);
        // Unlike the in-app and banner factories, this one takes the session provider eagerly
        // rather than lazily.
        notifyPushLogicStateFactory.sessionProvider = (SessionProvider) sessionProviderDelegate.get();
        notifyPushLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        notifyPushLogicStateFactory.stateActionHandler = (lanrabex.state.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyPushLogicStateFactory.pushProcessor = (lanrabex.push.PushProcessor) pushProcessorDelegate.get();
        notifyPushLogicStateFactory.network = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyBannerLogicStateFactory notifyBannerLogicStateFactory) {
        notifyBannerLogicStateFactory.bus = DoubleCheck.lazy(busProvider);
        notifyBannerLogicStateFactory.eventManager = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyBannerLogicStateFactory.sessionProvider = DoubleCheck.lazy((Provider) sessionProviderDelegate);
        notifyBannerLogicStateFactory.stateStorage = (lanrabex.store.StateStorage) reportStoreProvider.get();
        notifyBannerLogicStateFactory.settings = DoubleCheck.lazy(apiSettingsProvider);
        notifyBannerLogicStateFactory.context = (Context) Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        notifyBannerLogicStateFactory.stateActionHandler = (lanrabex.state.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyBannerLogicStateFactory.pushProcessor = (lanrabex.push.PushProcessor) pushProcessorDelegate.get();
        notifyBannerLogicStateFactory.network = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(NotifyInjectable notifyInjectable) {
        // The null check throws if the holder's context is null; otherwise the method still never
        // returns normally.
        Preconditions.checkNotNullFromProvides(new NotifyContext(notifyModule.contextHolder.context));
        // always ends with a NullPointerException
        throw null;
    }

    /**
     * Order matters: each DelegateFactory must get its delegate before any get call, and providers
     * that read a delegate only capture it here, they do not call it.
     */
    public final void initialize(NotifyModule notifyModuleParam, lanrabex.platform.AppComponent appComponentParam) {
        this.busProvider = new BusProvider(appComponentParam);
        this.componentProvider = new ComponentProvider(appComponentParam);
        this.contextHolderFactory = new ContextHolderFactory(notifyModuleParam);
        this.deviceModule = new lanrabex.platform.DeviceModule(notifyModuleParam);
        // DoubleCheck.provider caches the first result, making each wrapped binding a single
        // instance per component.
        this.configProvider = DoubleCheck.provider(new lanrabex.data.ConfigFactory(componentProvider, deviceModule));
        this.locationModule = new lanrabex.platform.LocationModule(notifyModuleParam);
        this.requestProvider = DoubleCheck.provider(
                new lanrabex.data.RequestFactory(deviceModule, configProvider, locationModule));
        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(appComponentParam);
        // Created empty here and filled last, after the event manager delegate it depends on
        // exists.
        this.sessionProviderDelegate = new DelegateFactory();
        this.alarmManagerProvider = new AlarmManagerProvider(appComponentParam);
        RuntimeSettingsFactory runtimeSettingsFactory = new RuntimeSettingsFactory(notifyModuleParam);
        lanrabex.platform.NetworkModule networkModule = new lanrabex.platform.NetworkModule(notifyModuleParam);
        this.networkManagerProvider = DoubleCheck.provider(
                new NetworkManagerFactory(deviceModule, busProvider, runtimeSettingsFactory, networkModule));
        this.lockProvider = new LockProvider(appComponentParam);
        this.locationProvider = new LocationProvider(appComponentParam);
        this.scheduleModule = new lanrabex.platform.ScheduleModule(notifyModuleParam);
        this.reportProvider = DoubleCheck.provider(
                new lanrabex.report.ReportFactory(deviceModule, busProvider, scheduleModule, configProvider));
        // These three delegates are created before apiSettingsProvider because its factory already
        // needs them as providers.
        this.eventManagerDelegate = new DelegateFactory();
        this.stateActionHandlerDelegate = new DelegateFactory();
        this.pushProcessorDelegate = new DelegateFactory();
        this.apiSettingsProvider = DoubleCheck.provider(new NotifyApiSettingsFactory(busProvider, componentProvider,
                (Provider) eventManagerDelegate, requestProvider, alarmManagerProvider,
                (Provider) stateActionHandlerDelegate, pushProcessorDelegate, configProvider, deviceModule,
                reportProvider));
        this.counterProvider = DoubleCheck.provider(new lanrabex.data.CounterFactory(requestProvider));
        SimCardReaderProvider simCardReaderProvider = new SimCardReaderProvider(appComponentParam);
        // Push processor is bound first, since the state action handler factory below takes it as
        // a dependency.
        DelegateFactory.setDelegate((Provider) pushProcessorDelegate,
                DoubleCheck.provider(new lanrabex.push.PushProcessorFactory(locationModule, requestProvider,
                        locationProvider, reportProvider, apiSettingsProvider, (Provider) eventManagerDelegate,
                        counterProvider, simCardReaderProvider, networkManagerProvider, contextHolderFactory,
                        scheduleModule)));
        lanrabex.state.StateActionHandlerFactory stateActionHandlerFactory =
                new lanrabex.state.StateActionHandlerFactory(componentProvider, networkManagerProvider,
                        configProvider, busProvider, lockProvider, (Provider) pushProcessorDelegate);
        // Handler delegate set before the event manager, which takes it as a dependency.
        DelegateFactory.setDelegate((Provider) stateActionHandlerDelegate,
                DoubleCheck.provider(stateActionHandlerFactory));
        Provider databaseProvider = DoubleCheck.provider(new lanrabex.events.DatabaseFactory(deviceModule));
        lanrabex.platform.StorageModule storageModule = new lanrabex.platform.StorageModule(notifyModuleParam);
        this.eventsDatabaseProvider = DoubleCheck.provider(new lanrabex.events.EventsDatabaseFactory(deviceModule,
                databaseProvider, storageModule, contextHolderFactory, busProvider, apiSettingsProvider));
        // The event manager and session provider depend on each other; both go through delegates
        // so neither is built during wiring.
        DelegateFactory.setDelegate((Provider) eventManagerDelegate,
                DoubleCheck.provider(new EventManagerFactory(busProvider, componentProvider,
                        (Provider) sessionProviderDelegate, contextHolderFactory, alarmManagerProvider,
                        (Provider) stateActionHandlerDelegate, configProvider, eventsDatabaseProvider,
                        apiSettingsProvider, (Provider) pushProcessorDelegate, lockProvider)));
        DelegateFactory.setDelegate((Provider) sessionProviderDelegate,
                DoubleCheck.provider(new SessionProviderFactory(componentProvider, busProvider,
                        sessionIdGeneratorProvider, (Provider) eventManagerDelegate)));
        this.gcmHandlerProvider = DoubleCheck.provider(new lanrabex.report.GcmHandlerFactory(busProvider,
                locationModule, (Provider) eventManagerDelegate, requestProvider, apiSettingsProvider,
                (Provider) stateActionHandlerDelegate, (Provider) pushProcessorDelegate));
        // Exposes this component itself as an injectable dependency for the job tasks below.
        this.componentFactory = InstanceFactory.create(componentInstance);
        this.taskProvider = DoubleCheck.provider(new lanrabex.jobs.TaskFactory(busProvider, configProvider,
                contextHolderFactory, componentFactory, (Provider) eventManagerDelegate));
        this.alarmTaskProvider = DoubleCheck.provider(new lanrabex.jobs.AlarmTaskFactory(busProvider,
                (Provider) stateActionHandlerDelegate, (Provider) pushProcessorDelegate, apiSettingsProvider,
                (Provider) eventManagerDelegate, (Provider) sessionProviderDelegate, contextHolderFactory,
                configProvider, componentFactory));
        Provider jobTaskProvider = DoubleCheck.provider(new lanrabex.jobs.JobTaskFactory(busProvider,
                (Provider) stateActionHandlerDelegate, (Provider) pushProcessorDelegate, apiSettingsProvider,
                (Provider) eventManagerDelegate, contextHolderFactory, configProvider, componentFactory));
        this.jobProvider = DoubleCheck.provider(
                new lanrabex.jobs.JobFactory(taskProvider, alarmTaskProvider, jobTaskProvider));
        this.reportStoreProvider = DoubleCheck.provider(new lanrabex.store.ReportStoreFactory(
                (Provider) stateActionHandlerDelegate, (Provider) pushProcessorDelegate, busProvider,
                counterProvider, componentProvider, deviceModule, (Provider) eventManagerDelegate));
        this.statsProvider = DoubleCheck.provider(new lanrabex.stats.StatsFactory(deviceModule));
        this.appStateTrackerProvider = DoubleCheck.provider(
                new AppStateTrackerFactory(busProvider, deviceModule, (Provider) eventManagerDelegate));
        lanrabex.platform.InstallModule installModule = new lanrabex.platform.InstallModule(notifyModuleParam);
        this.resourceLoaderFactory = new lanrabex.resources.ResourceLoaderFactory(deviceModule, apiSettingsProvider,
                busProvider, installModule);
        Provider pushControllerProvider = DoubleCheck.provider(
                new PushControllerFactory((Provider) stateActionHandlerDelegate, (Provider) pushProcessorDelegate));
        this.notificationApiProvider = DoubleCheck.provider(new NotificationApiFactory(busProvider, componentProvider,
                contextHolderFactory, requestProvider, (Provider) sessionProviderDelegate,
                (Provider) stateActionHandlerDelegate, (Provider) eventManagerDelegate, apiSettingsProvider,
                reportProvider, eventsDatabaseProvider, gcmHandlerProvider, networkManagerProvider, jobProvider,
                reportStoreProvider, statsProvider, appStateTrackerProvider, resourceLoaderFactory,
                pushControllerProvider));
        // Cached with DoubleCheck, so all content managers share one resource cache instance.
        Provider resourceCacheProvider = DoubleCheck.provider(
                lanrabex.resources.ResourceCacheFactory.InstanceHolder.INSTANCE);
        this.contentManagerProvider = DoubleCheck.provider(new lanrabex.content.ContentManagerFactory(deviceModule,
                busProvider, componentProvider, resourceCacheProvider));
    }

    /**
     * Each nested provider fetches from the app component on every get and never caches; a null
     * result throws a NullPointerException.
     */
    public static final class ComponentProvider implements Provider<lanrabex.platform.DispatcherComponent> {
        public final lanrabex.platform.AppComponent appComponent;

        public ComponentProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.platform.DispatcherComponent get() {
            return Preconditions.checkNotNullFromComponent(appComponent.get());
        }
    }

    public static final class BusProvider implements Provider<lanrabex.bus.EventBus> {
        public final lanrabex.platform.AppComponent appComponent;

        public BusProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.bus.EventBus get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getBus());
        }
    }

    public static final class LockProvider implements Provider<lanrabex.system.Lock> {
        public final lanrabex.platform.AppComponent appComponent;

        public LockProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.system.Lock get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getLock());
        }
    }

    public static final class AlarmManagerProvider implements Provider<lanrabex.platform.AlarmManagerApi> {
        public final lanrabex.platform.AppComponent appComponent;

        public AlarmManagerProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.platform.AlarmManagerApi get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getAlarmManager());
        }
    }

    public static final class SimCardReaderProvider implements Provider<lanrabex.sim.SimCardReader> {
        public final lanrabex.platform.AppComponent appComponent;

        public SimCardReaderProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.sim.SimCardReader get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getSimCardReader());
        }
    }

    public static final class LocationProvider implements Provider<lanrabex.system.Location> {
        public final lanrabex.platform.AppComponent appComponent;

        public LocationProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.system.Location get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getLocation());
        }
    }

    public static final class SessionIdGeneratorProvider implements Provider<lanrabex.utils.SessionIdGenerator> {
        public final lanrabex.platform.AppComponent appComponent;

        public SessionIdGeneratorProvider(lanrabex.platform.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.utils.SessionIdGenerator get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getSessionIdGenerator());
        }
    }
}
