package lanrabex.di;

import dagger.Component;

import javax.inject.Singleton;

import lanrabex.core.LocationProvider;
import lanrabex.core.LockController;
import lanrabex.events.EventBus;
import lanrabex.simcard.SimCardDataHolder;
import lanrabex.support.SessionIdGenerator;
import ru.pelraro.notify.core.api.NotifyModule;

/**
 * Main application DI component
 */
@Singleton
@Component(modules = {AppModule.class, NotifyModule.class})
public interface AppComponent {

    /**
     * Get provided instance of {@link DispatcherComponent}.
     *
     * @return DispatcherComponent instance.
     */
    DispatcherComponent get();

    /**
     * Get provided instance of {@link LocationProvider}.
     *
     * @return location provider instance.
     */
    LocationProvider getLocation();

    /**
     * Get provided {@link EventBus} instance.
     *
     * @return event bus instance.
     */
    EventBus getBus();

    /**
     * Get provided {@link SimCardDataHolder} instance.
     *
     * @return sim card data holder instance.
     */
    SimCardDataHolder getSimCardReader();

    /**
     * Get provided {@link LockController} instance.
     *
     * @return lock controller instance.
     */
    LockController getLock();

    /**
     * Get provided {@link SessionIdGenerator} instance.
     *
     * @return session id generator instance.
     */
    SessionIdGenerator getSessionIdGenerator();

    /**
     * Get provided {@link AlarmManager} instance.
     *
     * @return alarm manager instance.
     */
    AlarmManager getAlarmManager();
}
