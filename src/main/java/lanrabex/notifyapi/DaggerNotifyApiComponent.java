/*
 * Builds the notification API's object graph from one NotifyModule and one app component, then
 * serves it through get() and the inject methods. The constructor stores both inputs and runs
 * initialize, which assigns every provider field; get() and the inject methods read those fields,
 * so they only work once initialize has returned. Bindings taken from the app component go through
 * the small nested provider classes, while most bindings built here are wrapped in DoubleCheck so
 * each is created at most once per component. Four bindings that depend on one another in a cycle
 * start as empty DelegateFactory holders and are bound later inside initialize.
 */
package lanrabex.notifyapi;

import dagger.internal.DelegateFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import ru.pelraro.lanrabex.api.NotificationApi;
import ru.pelraro.lanrabex.api.NotificationApiImpl;
import ru.pelraro.lanrabex.api.NotifyApiComponent;
import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.notify.core.api.ContextHolderFactory;
import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.api.NetworkManagerFactory;
import ru.pelraro.notify.core.api.ApiInjectionTarget;
import ru.pelraro.notify.core.api.NotifyModule;
import ru.pelraro.notify.core.api.RuntimeSettingsFactory;

/**
 * Memoized bindings live in this instance's fields, so two components built from the same module
 * hold separate singletons.
 */
public final class DaggerNotifyApiComponent implements NotifyApiComponent {

    /**
     * Kept so the in-app inject method can read the dispatcher directly, in addition to being
     * handed to the nested providers during initialize.
     */
    public final lanrabex.di.AppComponent appComponent;
    /**
     * The inject methods read the holder's context from this module each time they run.
     */
    public final NotifyModule notifyModule;
    /**
     * Field initializers run before the constructor body, so this already refers to the component
     * when initialize hands it to InstanceFactory.
     */
    public final DaggerNotifyApiComponent componentInstance = this;
    public BusProvider busProvider;
    public ComponentProvider componentProvider;
    public ContextHolderFactory contextHolderFactory;
    public lanrabex.di.ContextFactory contextFactory;
    public Provider<lanrabex.core.KeyValueStore> keyValueStoreProvider;
    public lanrabex.di.ManagerFactory appConfigFactory;
    public Provider<lanrabex.core.AppInstance> appInstanceProvider;
    public SessionIdGeneratorProvider sessionIdGeneratorProvider;
    /**
     * Like the event manager, state action handler and message extras holders, this starts empty
     * and is bound by DelegateFactory.setDelegate inside initialize. A get before binding fails,
     * and Dagger rejects a second setDelegate.
     */
    public DelegateFactory sessionProviderDelegate;
    public AlarmManagerProvider alarmManagerProvider;
    public Provider<NetworkManager> networkManagerProvider;
    public LockProvider lockProvider;
    public LocationProvider locationProvider;
    public lanrabex.di.PlatformManagerFactory platformManagerFactory;
    public Provider<lanrabex.push.RegistrationIdProvider> registrationIdProvider;
    public DelegateFactory eventManagerDelegate;
    public DelegateFactory stateActionHandlerDelegate;
    public DelegateFactory messageExtrasDelegate;
    public Provider<NotifyApiSettings> apiSettingsProvider;
    public Provider<lanrabex.provider.DiskCache> diskCacheProvider;
    public Provider<lanrabex.events.EventStore> eventsDatabaseProvider;
    public Provider<ru.pelraro.lanrabex.gcm.NotifyGcmHandler> gcmHandlerProvider;
    /**
     * Always returns this component itself, so the banner factories can receive the component as a
     * dependency.
     */
    public Factory componentFactory;
    public Provider<lanrabex.banner.PushManager> pushManagerProvider;
    public Provider<lanrabex.banner.InAppManager> inAppManagerProvider;
    public Provider<lanrabex.banner.BannerComponent> bannerComponentProvider;
    public Provider<lanrabex.image.ContentDownloader> contentDownloaderProvider;
    public Provider<lanrabex.tracking.TrackingNameRegistry> trackingNameRegistryProvider;
    public Provider<LowMemoryListener> lowMemoryListenerProvider;
    public lanrabex.resources.ResourceLoaderFactory resourceLoaderFactory;
    public Provider<NotificationApiImpl> notificationApiProvider;
    public Provider<lanrabex.bar.Notifier> notifierProvider;

    /**
     * initialize runs once here, before the object is returned, which is what lets get and inject
     * rely on every field being set.
     */
    public DaggerNotifyApiComponent(NotifyModule notifyModule, lanrabex.di.AppComponent appComponent) {
        this.appComponent = appComponent;
        this.notifyModule = notifyModule;
        initialize(notifyModule, appComponent);
    }

    @Override
    public final NotificationApi get() {
        return notificationApiProvider.get();
    }

    @Override
    public final void inject(lanrabex.notifylogic.BaseNotifyLogic baseNotifyLogic) {
        // The raw cast is needed because the DelegateFactory field has no type argument.
        baseNotifyLogic.analytics = DoubleCheck.lazy((Provider) eventManagerDelegate);
        baseNotifyLogic.dispatcher = DoubleCheck.lazy(componentProvider);
        baseNotifyLogic.eventBus = DoubleCheck.lazy(busProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyInAppLogicStateFactory notifyInAppLogicStateFactory) {
        notifyInAppLogicStateFactory.eventBusLazy = DoubleCheck.lazy(busProvider);
        // Same lookup as ComponentProvider: it throws if the app component returns null, and
        // because of the order here only the event bus field has been set by then.
        notifyInAppLogicStateFactory.dispatcher =
                Preconditions.checkNotNullFromComponent(appComponent.get());
        notifyInAppLogicStateFactory.eventsStorageLazy = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyInAppLogicStateFactory.sessionLazy = DoubleCheck.lazy((Provider) sessionProviderDelegate);
        // The content downloader is obtained eagerly.
        notifyInAppLogicStateFactory.contentDownloader = contentDownloaderProvider.get();
        notifyInAppLogicStateFactory.settingsLazy = DoubleCheck.lazy(apiSettingsProvider);
        // Throws when the module's context holder has no context. The fields assigned after this
        // line then stay unset on the target.
        notifyInAppLogicStateFactory.context = Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        notifyInAppLogicStateFactory.actionHandler = (lanrabex.actions.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyInAppLogicStateFactory.messageExtras = (lanrabex.request.MessageExtras) messageExtrasDelegate.get();
        notifyInAppLogicStateFactory.networkLazy = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyPushLogicStateFactory notifyPushLogicStateFactory) {
        notifyPushLogicStateFactory.eventBusLazy = DoubleCheck.lazy(busProvider);
        notifyPushLogicStateFactory.settingsLazy = DoubleCheck.lazy(apiSettingsProvider);
        notifyPushLogicStateFactory.eventsStorageLazy = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyPushLogicStateFactory.notificationLazy = DoubleCheck.lazy(notifierProvider);
        notifyPushLogicStateFactory.contentDownloader = contentDownloaderProvider.get();
        notifyPushLogicStateFactory.alarmManagerLazy = DoubleCheck.lazy(alarmManagerProvider);
        // Resolving this binds nothing new, but it does build the session singleton if it is
        // missing. That in turn needs the event manager holder, which initialize has already
        // bound.
        notifyPushLogicStateFactory.sessionProvider = (SessionProvider) sessionProviderDelegate.get();
        notifyPushLogicStateFactory.context = Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        notifyPushLogicStateFactory.actionHandler = (lanrabex.actions.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyPushLogicStateFactory.messageExtras = (lanrabex.request.MessageExtras) messageExtrasDelegate.get();
        notifyPushLogicStateFactory.networkLazy = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(lanrabex.logic.NotifyBannerLogicStateFactory notifyBannerLogicStateFactory) {
        notifyBannerLogicStateFactory.eventBusLazy = DoubleCheck.lazy(busProvider);
        notifyBannerLogicStateFactory.eventsStorageLazy = DoubleCheck.lazy((Provider) eventManagerDelegate);
        notifyBannerLogicStateFactory.sessionLazy = DoubleCheck.lazy((Provider) sessionProviderDelegate);
        notifyBannerLogicStateFactory.contentDownloader = contentDownloaderProvider.get();
        notifyBannerLogicStateFactory.settingsLazy = DoubleCheck.lazy(apiSettingsProvider);
        notifyBannerLogicStateFactory.context = Preconditions.checkNotNullFromProvides(
                notifyModule.contextHolder.context);
        notifyBannerLogicStateFactory.actionHandler = (lanrabex.actions.StateActionHandler)
                stateActionHandlerDelegate.get();
        notifyBannerLogicStateFactory.messageExtras = (lanrabex.request.MessageExtras) messageExtrasDelegate.get();
        notifyBannerLogicStateFactory.networkLazy = DoubleCheck.lazy(networkManagerProvider);
    }

    @Override
    public final void inject(ApiInjectionTarget notifyInjectable) {
        // The null check throws if the holder's context is null.
        Preconditions.checkNotNullFromProvides(new NotifyContext(notifyModule.contextHolder.context));
    }

    /**
     * No get is called anywhere in this method, so factories can be handed DelegateFactory holders
     * that are still empty. Every holder is bound before the method returns. Each DoubleCheck
     * wrapper is created once here, which is what makes its binding a per-component singleton.
     */
    public final void initialize(NotifyModule notifyModuleParam, lanrabex.di.AppComponent appComponentParam) {
        this.busProvider = new BusProvider(appComponentParam);
        this.componentProvider = new ComponentProvider(appComponentParam);
        this.contextHolderFactory = new ContextHolderFactory(notifyModuleParam);
        this.contextFactory = new lanrabex.di.ContextFactory(notifyModuleParam);
        // DoubleCheck.provider memoizes with thread-safe double-checked locking: the first get
        // runs the factory, and later calls return the same key-value store.
        this.keyValueStoreProvider = DoubleCheck.provider(
                (Provider) new lanrabex.provider.ContextProviderFactory(componentProvider, contextFactory));
        this.appConfigFactory = new lanrabex.di.ManagerFactory(notifyModuleParam);
        // The app instance takes the memoized key-value store, so that provider has to be assigned
        // first.
        this.appInstanceProvider = DoubleCheck.provider(
                (Provider) new lanrabex.provider.ChannelIdSourceFactory(contextFactory, keyValueStoreProvider, appConfigFactory));
        this.sessionIdGeneratorProvider = new SessionIdGeneratorProvider(appComponentParam);
        // Left empty for now; it is bound near the end of initialize, after the event manager
        // binding it depends on.
        this.sessionProviderDelegate = new DelegateFactory();
        this.alarmManagerProvider = new AlarmManagerProvider(appComponentParam);
        // These two factories are locals used only as inputs to the network manager factory, so
        // nothing else can reach them.
        RuntimeSettingsFactory runtimeSettingsFactory = new RuntimeSettingsFactory(notifyModuleParam);
        lanrabex.di.NullableProviderFactory sslSocketFactoryProvider = new lanrabex.di.NullableProviderFactory(notifyModuleParam);
        this.networkManagerProvider = DoubleCheck.provider(
                new NetworkManagerFactory(contextFactory, busProvider, runtimeSettingsFactory, sslSocketFactoryProvider));
        this.lockProvider = new LockProvider(appComponentParam);
        this.locationProvider = new LocationProvider(appComponentParam);
        this.platformManagerFactory = new lanrabex.di.PlatformManagerFactory(notifyModuleParam);
        // The registration ID singleton shares the same key-value store instance as the app
        // instance because both receive the one memoized provider.
        this.registrationIdProvider = DoubleCheck.provider(
                new lanrabex.report.ReportFactory(contextFactory, busProvider, platformManagerFactory, keyValueStoreProvider));
        // Three more empty holders, needed as arguments before their real factories can be built.
        this.eventManagerDelegate = new DelegateFactory();
        this.stateActionHandlerDelegate = new DelegateFactory();
        this.messageExtrasDelegate = new DelegateFactory();
        // The settings singleton receives the event manager, state action handler and message
        // extras through holders that are still empty here. It must not resolve them before
        // initialize binds all three, which happens further down.
        this.apiSettingsProvider = DoubleCheck.provider((Provider) new ManagerFactory(busProvider, componentProvider,
                (Provider) eventManagerDelegate, appInstanceProvider, alarmManagerProvider,
                (Provider) stateActionHandlerDelegate, messageExtrasDelegate, keyValueStoreProvider, contextFactory,
                registrationIdProvider));
        // The disk cache is built from the app instance singleton, so its first get also creates
        // that instance if needed.
        this.diskCacheProvider = DoubleCheck.provider((Provider) new lanrabex.provider.StorageFactory(appInstanceProvider));
        SimCardDataHolderProvider simCardReaderProvider = new SimCardDataHolderProvider(appComponentParam);
        // MessageExtras is bound first, since the state action handler factory below takes it as
        // a dependency.
        DelegateFactory.setDelegate((Provider) messageExtrasDelegate,
                DoubleCheck.provider(new lanrabex.request.NotifyRequestFactoryFactory(appConfigFactory, appInstanceProvider,
                        locationProvider, registrationIdProvider, apiSettingsProvider, (Provider) eventManagerDelegate,
                        diskCacheProvider, simCardReaderProvider, networkManagerProvider, contextHolderFactory,
                        platformManagerFactory)));
        lanrabex.state.StateActionHandlerFactory stateActionHandlerFactory =
                new lanrabex.state.StateActionHandlerFactory(componentProvider, networkManagerProvider,
                        keyValueStoreProvider, busProvider, lockProvider, (Provider) messageExtrasDelegate);
        // The handler factory is wrapped in DoubleCheck before binding, so every consumer of this
        // holder shares one handler.
        DelegateFactory.setDelegate((Provider) stateActionHandlerDelegate,
                DoubleCheck.provider(stateActionHandlerFactory));
        // A memoized database that only the event store factory sees.
        Provider databaseProvider = DoubleCheck.provider(new lanrabex.events.EventDbFactory(contextFactory));
        lanrabex.di.ExceptionHandlerFactory exceptionHandlerFactory = new lanrabex.di.ExceptionHandlerFactory(notifyModuleParam);
        this.eventsDatabaseProvider = DoubleCheck.provider((Provider) new lanrabex.events.EventStoreFactory(
                contextFactory, databaseProvider, exceptionHandlerFactory, contextHolderFactory, busProvider, apiSettingsProvider));
        // EventManagerFactory.get calls the session holder immediately, so the event manager must
        // not be requested before the session holder is bound. The next statement does that, and
        // nothing in between calls get.
        DelegateFactory.setDelegate((Provider) eventManagerDelegate,
                DoubleCheck.provider(new EventManagerFactory(busProvider, componentProvider,
                        (Provider) sessionProviderDelegate, contextHolderFactory, alarmManagerProvider,
                        (Provider) stateActionHandlerDelegate, keyValueStoreProvider, eventsDatabaseProvider,
                        apiSettingsProvider, (Provider) messageExtrasDelegate, lockProvider)));
        // The last of the four holders is bound here, so from this point any holder can be
        // resolved.
        DelegateFactory.setDelegate((Provider) sessionProviderDelegate,
                DoubleCheck.provider(new AppStateTrackerFactory(componentProvider, busProvider,
                        sessionIdGeneratorProvider, (Provider) eventManagerDelegate)));
        this.gcmHandlerProvider = DoubleCheck.provider(new lanrabex.report.GcmHandlerFactory(busProvider,
                appConfigFactory, (Provider) eventManagerDelegate, appInstanceProvider, apiSettingsProvider,
                (Provider) stateActionHandlerDelegate, (Provider) messageExtrasDelegate));
        // Must come after the assignment at the top of the object, which the field initializer
        // guarantees.
        this.componentFactory = InstanceFactory.create(componentInstance);
        this.pushManagerProvider = DoubleCheck.provider(new lanrabex.banner.PushManager_Factory(busProvider, keyValueStoreProvider,
                contextHolderFactory, componentFactory, (Provider) eventManagerDelegate));
        this.inAppManagerProvider = DoubleCheck.provider(new lanrabex.banner.InAppManagerFactory(busProvider,
                (Provider) stateActionHandlerDelegate, (Provider) messageExtrasDelegate, apiSettingsProvider,
                (Provider) eventManagerDelegate, (Provider) sessionProviderDelegate, contextHolderFactory,
                keyValueStoreProvider, componentFactory));
        // This banner manager is kept local and reaches callers only through the combined banner
        // component below.
        Provider bannerManagerProvider = DoubleCheck.provider(new lanrabex.banner.BannerManagerFactory(busProvider,
                (Provider) stateActionHandlerDelegate, (Provider) messageExtrasDelegate, apiSettingsProvider,
                (Provider) eventManagerDelegate, contextHolderFactory, keyValueStoreProvider, componentFactory));
        // Combines the push, in-app and local banner manager singletons into one memoized
        // component.
        this.bannerComponentProvider = DoubleCheck.provider((Provider) new lanrabex.banner.NotifyManagerImpl_Factory(
                pushManagerProvider, inAppManagerProvider, bannerManagerProvider));
        this.contentDownloaderProvider = DoubleCheck.provider((Provider) new lanrabex.image.ImageDownloadManagerFactory(
                (Provider) stateActionHandlerDelegate, (Provider) messageExtrasDelegate, busProvider,
                diskCacheProvider, componentProvider, contextFactory, (Provider) eventManagerDelegate));
        this.trackingNameRegistryProvider = DoubleCheck.provider(new lanrabex.stats.StatsFactory(contextFactory));
        this.lowMemoryListenerProvider = DoubleCheck.provider(
                new LowMemoryListenerFactory(busProvider, contextFactory, (Provider) eventManagerDelegate));
        lanrabex.di.InstallReferrerClientsFactory installReferrerClientsFactory =
                new lanrabex.di.InstallReferrerClientsFactory(notifyModuleParam);
        // Not wrapped in DoubleCheck, unlike its neighbours, so whether its result is shared
        // depends on the factory itself.
        this.resourceLoaderFactory = new lanrabex.resources.ResourceLoaderFactory(contextFactory, apiSettingsProvider,
                busProvider, installReferrerClientsFactory);
        Provider userPropertySetterProvider = DoubleCheck.provider(
                new ProcessorFactory((Provider) stateActionHandlerDelegate, (Provider) messageExtrasDelegate));
        // The root binding served by get(). It takes most of the providers assigned above, so it
        // has to be built after all of them.
        this.notificationApiProvider = DoubleCheck.provider(new NotifyApiFactory(busProvider, componentProvider,
                contextHolderFactory, appInstanceProvider, (Provider) sessionProviderDelegate,
                (Provider) stateActionHandlerDelegate, (Provider) eventManagerDelegate, apiSettingsProvider,
                registrationIdProvider, eventsDatabaseProvider, gcmHandlerProvider, networkManagerProvider, bannerComponentProvider,
                contentDownloaderProvider, trackingNameRegistryProvider, lowMemoryListenerProvider, resourceLoaderFactory,
                userPropertySetterProvider));
        Provider resourceCacheProvider = DoubleCheck.provider(
                lanrabex.resources.ResourceCacheFactory.InstanceHolder.INSTANCE);
        // Built last and read only by the push state inject method; the API factory does not
        // receive it.
        this.notifierProvider = DoubleCheck.provider((Provider) new lanrabex.bar.NotificationBarManagerFactory(
                contextFactory, busProvider, componentProvider, resourceCacheProvider));
    }

    /**
     * Not memoized: each get asks the app component again and throws if it returns null.
     */
    public static final class ComponentProvider implements Provider<lanrabex.di.DispatcherComponent> {
        public final lanrabex.di.AppComponent appComponent;

        public ComponentProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.di.DispatcherComponent get() {
            return Preconditions.checkNotNullFromComponent(appComponent.get());
        }
    }

    /**
     * Each get asks the app component for its bus; a null result throws instead of being passed
     * on.
     */
    public static final class BusProvider implements Provider<lanrabex.events.EventBus> {
        public final lanrabex.di.AppComponent appComponent;

        public BusProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.events.EventBus get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getBus());
        }
    }

    /**
     * Forwards to the app component's lock on every call, with the same null check as the other
     * nested providers.
     */
    public static final class LockProvider implements Provider<lanrabex.core.LockController> {
        public final lanrabex.di.AppComponent appComponent;

        public LockProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.core.LockController get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getLock());
        }
    }

    public static final class AlarmManagerProvider implements Provider<lanrabex.di.AlarmManager> {
        public final lanrabex.di.AppComponent appComponent;

        public AlarmManagerProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.di.AlarmManager get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getAlarmManager());
        }
    }

    /**
     * Used only as an input to the message extras factory during initialize.
     */
    public static final class SimCardDataHolderProvider implements Provider<lanrabex.simcard.SimCardDataHolder> {
        public final lanrabex.di.AppComponent appComponent;

        public SimCardDataHolderProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.simcard.SimCardDataHolder get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getSimCardReader());
        }
    }

    public static final class LocationProvider implements Provider<lanrabex.core.LocationProvider> {
        public final lanrabex.di.AppComponent appComponent;

        public LocationProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.core.LocationProvider get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getLocation());
        }
    }

    /**
     * Feeds only the session binding, through AppStateTrackerFactory.
     */
    public static final class SessionIdGeneratorProvider implements Provider<lanrabex.support.SessionIdGenerator> {
        public final lanrabex.di.AppComponent appComponent;

        public SessionIdGeneratorProvider(lanrabex.di.AppComponent appComponent) {
            this.appComponent = appComponent;
        }

        @Override
        public final lanrabex.support.SessionIdGenerator get() {
            return Preconditions.checkNotNullFromComponent(appComponent.getSessionIdGenerator());
        }
    }
}
