/*
 * Abstract description of one status-bar notification: subclasses supply its key, tag, channel and
 * sound, light and vibration flags, and configure turns those flags into NotificationCompat
 * builder settings. NotificationBarManager calls configure first, then reads the channel, group
 * and flags, calls onPrepared just before posting and calls onShown after show finishes.
 */
package lanrabex.bar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public abstract class BarNotification {
    @NonNull
    public final Context context;

    public BarNotification(@NonNull final Context context) {
        this.context = context;
    }

    /**
     * Used as the manager's map key and as the system tag when posting and cancelling.
     */
    public abstract String getKey();
    public abstract NotificationTag getTag();

    /**
     * Sets the priority, sound and lights of the builder from this notification's settings.
     */
    public void configure(@NonNull final NotificationCompat.Builder builder) throws IllegalArgumentException {
        if (!isSilent()) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }

        builder.setOngoing(false);
        // Clearing the builder defaults means only the sound and lights set below take effect.
        builder.setDefaults(0);
        builder.setLocalOnly(true);
        builder.setCategory(Notification.CATEGORY_MESSAGE);
        // disable lights and sound
        if (isSilent()) {
            // set sound to null
            builder.setSound(null);
            // disable lights
            builder.setLights(getLightColor(), 0, 0);
        } else {
            // enable sound if it needed
            if (isSoundEnabled()) {
                builder.setSound(getSoundUri());
            }
            // enable lights if it needed
            if (isLightsEnabled()) {
                // Lights flash 1500 ms on and 1500 ms off, while the zero on and off times in the
                // silent branch keep them from flashing.
                builder.setLights(getLightColor(), 1500, 1500);
            }
        }
    }

    public abstract String getChannelId();
    @Nullable
    public abstract NotificationChannel getChannel();
    @Nullable
    public abstract NotificationChannelGroup getChannelGroup();

    public abstract boolean isSoundEnabled();
    public abstract boolean isVibrationEnabled();
    public abstract boolean isLightsEnabled();
    public abstract boolean isSilent();
    public abstract int getLightColor();
    public abstract Uri getSoundUri();

    public abstract void onShown();
    public abstract void onPrepared();
}
