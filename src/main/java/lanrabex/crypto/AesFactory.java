/*
 * Reports the install referrer through the event bus, at most once while the stored flag stays
 * set. initialize returns early when the settings already say it was sent; otherwise it asks every
 * injected platform client and passes itself as the listener. The synchronized callback checks the
 * flag again, posts the event, and only then sets the flag. Any client reply that arrives after
 * that returns without posting.
 */
package lanrabex.crypto;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.Lazy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import lanrabex.di.Initializable;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.DebugLog;

import ru.pelraro.lanrabex.api.NotifyApiSettings;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

/**
 * Install-referrer component: until the referrer was sent once, it asks the install referrer
 * clients of the push platforms for it and posts INSTALL_REFERRER_RECEIVED with a Bundle of
 * "install_referrer" and "install_referrer_properties".
 */
public final class AesFactory implements Initializable, PlatformInstallReferrerClient.InstallReferrerListener {
    /**
     * Log tag shared by the debug messages of both methods.
     */
    public static final String TAG = "InstallReferrer";

    @NonNull
    public final Context context;
    @NonNull
    public final Lazy<NotifyApiSettings> apiSettings;
    @NonNull
    public final EventBus eventBus;
    /**
     * With an empty list, initialize asks no client, so no event is ever posted.
     */
    @NonNull
    public final List<PlatformInstallReferrerClient> clients;

    @Inject
    public AesFactory(@NonNull Context context, @NonNull Lazy<NotifyApiSettings> apiSettings,
                      @NonNull EventBus eventBus, @NonNull List<PlatformInstallReferrerClient> clients) {
        this.context = context;
        this.apiSettings = apiSettings;
        this.eventBus = eventBus;
        this.clients = clients;
    }

    @Override // lanrabex.di.Initializable
    public final void initialize() {
        // Checked before any client is asked, so no query starts once the flag is set; the Lazy
        // settings object is first resolved here.
        if (this.apiSettings.get().isSentInstallReferrerInfo()) {
            DebugLog.debug(TAG, "install referrer was already sent");
            return;
        }
        for (PlatformInstallReferrerClient client : this.clients) {
            // With two clients, both may answer, so the callback can run twice; its own flag check
            // drops the second answer.
            client.getInstallReferrer(this.context, this);
        }
    }

    /**
     * Posts the first referrer a client reports and marks it as sent; later ones are dropped.
     */
    @Override // PlatformInstallReferrerClient.InstallReferrerListener
    public final synchronized void onInstallReferrerReceived(@NonNull String referrer,
                                                             @Nullable Map<String, String> properties) {
        if (this.apiSettings.get().isSentInstallReferrerInfo()) {
            return;
        }
        DebugLog.debug(TAG, "install referrer received: %s", referrer);
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", referrer);
        // The map is copied into a HashMap because Bundle.putSerializable takes a Serializable; a
        // null map stores null under the key.
        bundle.putSerializable("install_referrer_properties", properties != null ? new HashMap<>(properties) : null);
        this.eventBus.post(EventFactory.createMessage(EventType.INSTALL_REFERRER_RECEIVED, bundle));
        // Set only after posting, so if post throws, the flag stays clear and a later callback can
        // try again.
        this.apiSettings.get().markSentInstallReferrerInfo();
    }
}
