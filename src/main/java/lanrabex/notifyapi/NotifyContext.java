package lanrabex.notifyapi;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Application context as provided by the API component.
 */
public final class NotifyContext {
    @NonNull
    public final Context context;

    /**
     * The context is set once here and never replaced.
     */
    public NotifyContext(@NonNull final Context context) {
        this.context = context;
    }
}
