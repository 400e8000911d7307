package lanrabex.core;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import lanrabex.platform.Notifier;

/**
 * The debug notifier: bound to the handler and context that debug mode installs.
 */
public final class HandlerNotifier implements Notifier {

    @NonNull
    public final Handler handler;

    @NonNull
    public final Context context;

    /**
     * Only holds the handler and the context; it defines no behaviour of its own.
     */
    public HandlerNotifier(@NonNull Handler handler, @NonNull Context context) {
        this.handler = handler;
        this.context = context;
    }
}
