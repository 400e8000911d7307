package lanrabex.di;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadPoolExecutor;

import ru.pelraro.notify.core.api.ApiGroup;

/**
 * Core API of the library: the dispatcher thread that delivers bus messages, the background
 * executor and the registration of API groups.
 */
public interface DispatcherComponent {

    /**
     * Returns the handler of the dispatcher thread; messages sent to it are delivered to the
     * handlers registered on the bus for their type.
     *
     * @return dispatcher handler.
     */
    @NonNull
    Dispatcher.WorkerHandler getDispatcher();

    /**
     * Posts the message to the dispatcher thread.
     *
     * @param message bus message.
     */
    void post(@NonNull Message message);

    /**
     * Delivers the message on the dispatcher thread and returns after it was handled, also when
     * nobody handles it.
     *
     * @param message bus message.
     */
    void postAndWait(@NonNull Message message);

    /**
     * Returns the shared background thread pool.
     *
     * @return executor.
     */
    @NonNull
    ThreadPoolExecutor getBackgroundWorker();

    /**
     * Called after the application changed the configuration of the library.
     */
    void onApplicationStartConfigChanged();

    /**
     * Resets the state of the library: posts {@code API_RESET} to every part that keeps state.
     */
    void reset();

    /**
     * Remembers the group and initializes it and each of its plugins on the dispatcher thread.
     *
     * @param group API group.
     */
    void addApiGroup(@NonNull ApiGroup group);
}
