package lanrabex.di;

import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * Interface for instances capable of creating an AlarmReceiver builder.
 */
public interface AlarmManager {
    /**
     * {@link AlarmReceiver.Builder} instance creator.
     * @return AlarmReceiver.Builder instance.
     */
    AlarmReceiver.Builder createBuilder();

    /**
     * Cancel all active alarms.
     */
    void cancelAll();
}
