package lanrabex.receiver;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.provider.MessageListener;

import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;

/**
 * Receives a landing's content on the dispatcher thread and hands it to the landing on the main
 * thread, where it may touch its views.
 */
public final class ContentReceiver implements MessageListener {
    @NonNull
    private final MessageListener listener;

    /**
     * Bound to the main looper when built, so the receiver can be created on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * @param listener the landing that renders the content
     */
    public ContentReceiver(@NonNull MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Posts the message to the listener on the main thread.
     */
    @Override
    public void onReceive(@Nullable NotifyGcmMessage message) {
        // Returns at once; messages reach the listener in post order, and null is passed through.
        mainHandler.post(() -> listener.onReceive(message));
    }
}
