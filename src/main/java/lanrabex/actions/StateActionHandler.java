package lanrabex.actions;

import android.os.Message;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lanrabex.core.LockController;
import lanrabex.di.DispatcherComponent;
import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.support.DebugLog;

import ru.pelraro.notify.core.api.NetworkManager;
import ru.pelraro.notify.core.requests.RequestBase;
import ru.pelraro.notify.core.requests.response.ResponseBase;

/**
 * Executes server requests one after another on the background worker and posts the outcome on
 * the bus: SERVER_ACTION_RESULT(response), SERVER_ACTION_FAILURE(request, throwable), or
 * SERVER_ACTION_REMOVED(request) for a waiting request replaced by a newer one with the same id.
 * Without a network the requests wait until NETWORK_STATE_CHANGED.
 */
public final class StateActionHandler implements Initializable, MessageHandler {
    private static final String TAG = "StateActionHandler";

    @NonNull
    public final DispatcherComponent dispatcher;

    @NonNull
    public final NetworkManager networkManager;

    @NonNull
    public final EventBus eventBus;

    @NonNull
    public final LockController lockController;

    /**
     * Requests not started yet, by id, in arrival order.
     */
    @NonNull
    public final Map<String, RequestBase<?>> waiting = new LinkedHashMap<>();

    /**
     * True while a task of the background worker runs the waiting requests.
     */
    public boolean running;

    public StateActionHandler(@NonNull DispatcherComponent dispatcher,
                              @NonNull NetworkManager networkManager,
                              @NonNull EventBus eventBus,
                              @NonNull LockController lockController) {
        this.dispatcher = dispatcher;
        this.networkManager = networkManager;
        this.eventBus = eventBus;
        this.lockController = lockController;
    }

    @Override
    public void initialize() {
        // Without this registration handleMessage() never sees network changes, and requests
        // queued while offline would wait until the next execute().
        eventBus.register(Collections.singletonList(EventType.NETWORK_STATE_CHANGED), this);
    }

    /**
     * Resumes the waiting requests when the network is back.
     */
    @Override
    public boolean handleMessage(@NonNull Message message) {
        if (EventFactory.getEventType(message, TAG) != EventType.NETWORK_STATE_CHANGED) {
            return false;
        }
        start();
        return true;
    }

    /**
     * Queues the request and returns at once; its outcome is posted on the bus.
     */
    public void execute(@NonNull RequestBase<?> request) {
        final RequestBase<?> replaced;
        // Remove and then put, so a replacing request moves to the end of the arrival order; a
        // plain put on an existing key would keep the old request's place.
        synchronized (waiting) {
            replaced = waiting.remove(request.getId());
            waiting.put(request.getId(), request);
        }
        // The replaced request is announced outside the lock, so a bus handler that calls
        // execute() cannot block on the waiting map.
        if (replaced != null) {
            DebugLog.debug(TAG, "request %s replaced by a newer one", replaced.getId());
            eventBus.post(EventFactory.createMessage(EventType.SERVER_ACTION_REMOVED, replaced));
        }
        start();
    }

    /**
     * Hands the waiting requests to the background worker unless a run is going on.
     */
    public void start() {
        // The check and the flag share the lock of the queue, so at most one worker task runs the
        // requests; a start() during a run returns and the running task picks up the new request.
        synchronized (waiting) {
            if (running || waiting.isEmpty()) {
                return;
            }
            running = true;
        }
        // Handed to the worker outside the lock; the task clears running itself when it stops.
        dispatcher.getBackgroundWorker().execute(this::runWaiting);
    }

    /**
     * Runs the waiting requests until none is left or the network is gone; in the second case
     * the network manager is asked to report its return.
     */
    public void runWaiting() {
        lockController.acquireLock(this, false, 0);
        try {
            while (true) {
                final boolean hasNetwork = networkManager.hasNetwork();
                RequestBase<?> request = null;
                synchronized (waiting) {
                    // running is cleared under the same lock that execute() uses, so a request
                    // queued after this point starts a new run instead of being left behind.
                    if (!hasNetwork || waiting.isEmpty()) {
                        running = false;
                        if (waiting.isEmpty()) {
                            return;
                        }
                    } else {
                        // Takes the oldest waiting request; it leaves the map before it runs, so a
                        // later execute() with the same id queues a new request rather than
                        // replacing this one.
                        final Iterator<RequestBase<?>> iterator = waiting.values().iterator();
                        request = iterator.next();
                        iterator.remove();
                    }
                }
                if (request == null) {
                    DebugLog.debug(TAG, "no network, requests wait");
                    // The requests stay queued; the NETWORK_STATE_CHANGED event then reaches
                    // handleMessage(), which calls start() again.
                    networkManager.scheduleNetworkStateChange();
                    return;
                }
                run(request);
            }
        } finally {
            // Released on every exit, both returns included.
            lockController.releaseLock(this);
        }
    }

    /**
     * Executes one request and posts its result or its failure.
     */
    public void run(@NonNull RequestBase<?> request) {
        try {
            final ResponseBase<?> response = request.execute();
            DebugLog.debug(TAG, "request %s done", request.getId());
            eventBus.post(EventFactory.createMessage(EventType.SERVER_ACTION_RESULT, response));
        } catch (Throwable t) {
            DebugLog.debug(TAG, t, "request %s failed", request.getId());
            eventBus.post(EventFactory.createMessage(EventType.SERVER_ACTION_FAILURE, request, t));
        }
    }
}
