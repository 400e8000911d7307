package stubs.platform;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.lanrabex.api.PlatformInternalFactory;
import ru.pelraro.lanrabex.api.PlatformManager;
import ru.pelraro.lanrabex.api.PlatformMessageHandler;
import ru.pelraro.lanrabex.api.installreferrer.PlatformInstallReferrerClient;

/**
 * Stand-in for the application's push platform (its Firebase, Huawei or RuStore messaging module),
 * which cannot run here; set it with NotificationFactory.setPlatformManagers. It hands out a push
 * token computed from a counter (deleteToken drops it, so the next getToken issues a new one) and
 * delivers a push the way the platform's messaging service does: to the SDK's own entry for
 * incoming messages, the PlatformMessageHandler registered with PlatformInternalFactory.
 */
public final class StubPlatformManager implements PlatformManager {
    private static final AtomicInteger ISSUED = new AtomicInteger();

    @Nullable
    private volatile String token;

    /**
     * Referrer the install referrer client reports; null reports none.
     */
    @Nullable
    public volatile String installReferrer;

    @Override
    public boolean isPlatformAvailable(@NonNull Context context) {
        return true;
    }

    @Override
    public void enable(@NonNull Context context) {
    }

    @Nullable
    @Override
    public String getAdvertisingId(@NonNull Context context) {
        return null;
    }

    @Nullable
    @Override
    public String getStatus(@NonNull Context context) {
        return "available";
    }

    @Override
    public synchronized void getToken(@NonNull Context context, @NonNull String senderId,
                                      @NonNull OnResultListener<String> tokenResultListener) {
        if (token == null) {
            token = "stub-token-" + ISSUED.incrementAndGet();
        }
        tokenResultListener.onSuccess(token);
    }

    @Override
    public synchronized void deleteToken(@NonNull Context context) {
        token = null;
    }

    @NonNull
    @Override
    public String getName() {
        return "firebase";
    }

    @NonNull
    @Override
    public PlatformInstallReferrerClient getInstallReferrerClient() {
        return (context, listener) -> {
            final String referrer = installReferrer;
            if (referrer != null) {
                listener.onInstallReferrerReceived(referrer, null);
            }
        };
    }

    /**
     * Delivers a push message to the SDK. The back end marks its messages with "source" =
     * "lanrabex", which is added unless the data names another source.
     *
     * @param context application context
     * @param data message data
     */
    public void deliverPush(@NonNull Context context, @NonNull Map<String, String> data) {
        final PlatformMessageHandler handler = PlatformInternalFactory.getMessageHandler();
        if (handler == null) {
            throw new IllegalStateException("the SDK has not registered its message handler yet");
        }
        final Map<String, String> payload = new HashMap<>(data);
        payload.putIfAbsent("source", "lanrabex");
        handler.onMessageReceived(context, payload);
    }
}
