package lanrabex.push;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.Collections;

import javax.inject.Inject;

import lanrabex.core.KeyValueStore;
import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.events.MessageHandler;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.PlatformManager;

/**
 * Provides the push token (registration id) of the installation. On GCM_REFRESH_TOKEN, and at
 * start while no token is kept, it obtains the token from the push platform, keeps it in the
 * settings store and posts GCM_TOKEN_UPDATED, GCM_TOKEN_UPDATE_FAILED or
 * GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED.
 */
public final class RegistrationIdProvider implements Initializable, MessageHandler {
    public static final String TAG = "RegistrationIdProvider";

    /**
     * Settings key of the current push token.
     */
    public static final String PUSH_TOKEN_KEY = "notify_push_token";

    /**
     * Token requests made for one refresh before the failure is reported as final.
     */
    public static final int MAX_ATTEMPTS = 3;

    @NonNull
    public final Context context;
    @NonNull
    public final EventBus eventBus;
    @NonNull
    public final Lazy<PlatformManager> platformManager;
    @NonNull
    public final Lazy<KeyValueStore> keyValueStore;

    @Inject
    public RegistrationIdProvider(@NonNull Context context, @NonNull EventBus eventBus,
                                  @NonNull Lazy<PlatformManager> platformManager,
                                  @NonNull Lazy<KeyValueStore> keyValueStore) {
        this.context = context;
        this.eventBus = eventBus;
        this.platformManager = platformManager;
        this.keyValueStore = keyValueStore;
    }

    @Override // lanrabex.di.Initializable
    public final void initialize() {
        // Registered before the first request, so a GCM_REFRESH_TOKEN posted while it runs is
        // handled.
        this.eventBus.register(Collections.singletonList(EventType.GCM_REFRESH_TOKEN), this);
        // Any kept token skips the request at start; only GCM_REFRESH_TOKEN renews an existing
        // token.
        if (!isRegistered()) {
            // Attempt numbers start at 1, and MAX_ATTEMPTS counts this first request.
            refreshToken(1);
        }
    }

    @Override // lanrabex.events.MessageHandler
    public final boolean handleMessage(@NonNull Message message) {
        // Every type other than GCM_REFRESH_TOKEN is reported as unhandled.
        EventType type = EventFactory.getEventType(message, TAG);
        if (type != EventType.GCM_REFRESH_TOKEN) {
            return false;
        }
        // The alarms and the worker pass the check type (ONCE or PERIODIC); both refresh alike.
        final Bundle extras = message.obj instanceof Bundle ? (Bundle) message.obj : null;
        DebugLog.debug(TAG, "refresh push token (check type %s)",
                extras != null ? extras.getString("gcm_token_check_type") : null);
        // Each refresh starts a new count, up to MAX_ATTEMPTS requests.
        refreshToken(1);
        return true;
    }

    /**
     * @return current push token or null while none was obtained
     */
    @Nullable
    public final String getRegistrationId() {
        return this.keyValueStore.get().getValue(PUSH_TOKEN_KEY);
    }

    /**
     * @return true when a push token was obtained
     */
    public final boolean isRegistered() {
        // An empty stored token counts as no token.
        return !TextUtils.isEmpty(getRegistrationId());
    }

    /**
     * Asks the push platform for the token; a failed request is repeated up to MAX_ATTEMPTS times.
     *
     * @param attempt number of this request, starting with 1
     */
    public final void refreshToken(final int attempt) {
        // Resolved on the first refresh, not when the provider is built.
        final PlatformManager manager = this.platformManager.get();
        // An unavailable platform gets no retry; the platform's status text travels with the
        // event.
        if (!manager.isPlatformAvailable(this.context)) {
            final String status = manager.getStatus(this.context);
            DebugLog.warn(TAG, "push platform %s is not available (%s)", manager.getName(), status);
            this.eventBus.post(EventFactory.createMessage(EventType.GCM_NO_GOOGLE_PLAY_SERVICES_INSTALLED, status));
            return;
        }
        // No sender is configured in the SDK: the token is requested for the application itself.
        manager.getToken(this.context, this.context.getPackageName(), new PlatformManager.OnResultListener<String>() {
            @Override
            public void onSuccess(@NonNull String token) {
                DebugLog.debug(TAG, "push token received from %s", manager.getName());
                // Stored before GCM_TOKEN_UPDATED is posted, so handlers reading getRegistrationId
                // get the new token.
                keyValueStore.get().putValue(PUSH_TOKEN_KEY, token).commit();
                eventBus.post(EventFactory.createMessage(EventType.GCM_TOKEN_UPDATED));
            }

            @Override
            public void onFailure(@NonNull Exception error) {
                // With MAX_ATTEMPTS 3, requests 1 and 2 report a non-final failure and retry, and
                // request 3 reports the final one.
                final boolean finalAttempt = attempt >= MAX_ATTEMPTS;
                DebugLog.warn(TAG, error, "push token request %d failed", attempt);
                // Every failed request is posted, not only the last; the flag tells listeners
                // whether another request follows.
                eventBus.post(EventFactory.createMessage(EventType.GCM_TOKEN_UPDATE_FAILED, error, finalAttempt));
                if (!finalAttempt) {
                    // The next request starts at once from this callback, with no delay.
                    refreshToken(attempt + 1);
                }
            }
        });
    }
}
