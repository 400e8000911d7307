package ru.pelraro.notify.core.api;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;

import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.network.NetworkInfo;
import lanrabex.network.NetworkInfoProvider;
import lanrabex.network.NetworkType;
import lanrabex.support.DebugLog;
import lanrabex.support.SslSocketFactoryProvider;

import ru.pelraro.lanrabex.utils.network.NetworkStateWorker;
import ru.pelraro.notify.core.utils.ConnectionBuilder;

/**
 * Network manager of the library: connectivity from the ConnectivityManager, connections that
 * honour the app's sync interceptor and SSL factory, and the NetworkStateWorker that reports the
 * return of the network with NETWORK_STATE_CHANGED.
 */
public final class NetworkManagerImpl implements NetworkManager, MessageHandler {
    private static final String TAG = "NetworkManager";

    @NonNull
    public final Context context;

    @NonNull
    public final EventBus eventBus;

    @NonNull
    public final NotifyModule.RuntimeSettings settings;

    @Nullable
    public final SslSocketFactoryProvider sslSocketFactoryProvider;

    /**
     * True from scheduling the worker until the network is reported back, so one worker waits at
     * a time.
     */
    public volatile boolean stateChangeScheduled;

    public NetworkManagerImpl(@NonNull Context context,
                              @NonNull EventBus eventBus,
                              @NonNull NotifyModule.RuntimeSettings settings,
                              @Nullable SslSocketFactoryProvider sslSocketFactoryProvider) {
        this.context = context;
        this.eventBus = eventBus;
        this.settings = settings;
        this.sslSocketFactoryProvider = sslSocketFactoryProvider;
    }

    @Override
    public void initialize() {
        // Without this registration stateChangeScheduled is never cleared, and
        // scheduleNetworkStateChange would enqueue the worker only once.
        eventBus.register(Collections.singletonList(EventType.NETWORK_STATE_CHANGED), this);
    }

    @Override
    public boolean handleMessage(@NonNull Message message) {
        // Returning false tells the bus this handler did not take the message.
        if (EventFactory.getEventType(message, TAG) != EventType.NETWORK_STATE_CHANGED) {
            return false;
        }
        // The argument is cast to Boolean, so a non-Boolean argument throws here.
        DebugLog.debug(TAG, "network state changed, available: %s", (Boolean) EventFactory.getArgument(message));
        // Cleared whatever availability is reported, so even a report of no network lets the next
        // schedule enqueue a worker.
        stateChangeScheduled = false;
        return true;
    }

    @Override
    public boolean hasNetwork() {
        return NetworkInfoProvider.getNetworkInfo(context).type != NetworkType.NONE;
    }

    @Override
    public boolean hasProxy() {
        // Only the http.proxyHost property is checked; a proxy set through https.proxyHost alone
        // is not counted.
        return !TextUtils.isEmpty(System.getProperty("http.proxyHost"));
    }

    @NonNull
    @Override
    public ConnectionBuilder getConnectionBuilder(@NonNull String urlString) throws IOException {
        // A malformed url throws MalformedURLException, which is an IOException.
        return new ConnectionBuilder(new URL(urlString), settings.syncInterceptor, sslSocketFactoryProvider);
    }

    /**
     * The Wi-Fi network's name; null on other networks or when the system does not give it.
     */
    @Nullable
    @Override
    public String getNetworkName() {
        final NetworkInfo networkInfo = NetworkInfoProvider.getNetworkInfo(context);
        return networkInfo.type == NetworkType.WIFI ? networkInfo.name : null;
    }

    /**
     * Enqueues NetworkStateWorker to run once the device is connected, unless one already waits.
     */
    @Override
    public void scheduleNetworkStateChange() {
        if (stateChangeScheduled) {
            return;
        }
        stateChangeScheduled = true;
        DebugLog.debug(TAG, "schedule network state check");
        final Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();
        // The CONNECTED constraint holds the worker until any network is up. It runs at once if
        // one already is.
        WorkManager.getInstance(context).enqueue(new OneTimeWorkRequest.Builder(NetworkStateWorker.class)
                .setConstraints(constraints)
                .build());
    }

    @Override
    public void onNetworkPolicyChanged() {
        // This goes through the same flag, so it does nothing while a worker already waits.
        scheduleNetworkStateChange();
    }
}
