/*
 * Posts and cancels status-bar notifications through the system NotificationManager and tracks
 * each shown BarNotification by key in activeNotifications. show records the notification and
 * hands it to showNotification. That method lets the notification configure a builder, on Android
 * O and later registers a high and a low importance channel plus any channel and group the
 * notification supplies, and posts it with the key as tag and the NotificationTag ordinal as id.
 * If posting throws SecurityException, or the user has turned off the app's notifications or the
 * channel, the entry is removed again and a blocked-by-user event goes out on the event bus.
 */
package lanrabex.bar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import lanrabex.di.DispatcherComponent;
import lanrabex.events.EventBus;
import lanrabex.events.EventFactory;
import lanrabex.events.EventType;
import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;

public final class NotificationBarManager implements Notifier {
    @NonNull
    public final Context context;
    @NonNull
    public final NotificationManager notificationManager;
    @NonNull
    public final EventBus eventBus;
    @NonNull
    public final DispatcherComponent dispatcher;
    @NonNull
    public final ChannelConfig channelConfig;

    @NonNull
    public final HashMap<String, BarNotification> activeNotifications = new HashMap<>();

    @Inject
    public NotificationBarManager(@NonNull final Context context,
                                  @NonNull final EventBus eventBus,
                                  @NonNull final DispatcherComponent dispatcher,
                                  @NonNull final ChannelConfig channelConfig) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.eventBus = eventBus;
        this.dispatcher = dispatcher;
        this.channelConfig = channelConfig;
    }

    @Override
    public void show(@NonNull final BarNotification barNotification) {
        DebugLog.logFormat("NotificationBarManager", "show notification %s", barNotification.getKey());
        // Recorded before posting so that showNotification can remove it again if the post fails
        // or is blocked.
        activeNotifications.put(barNotification.getKey(), barNotification);
        showNotification(barNotification);
        // Runs even when showNotification has just reported the notification as blocked.
        barNotification.onShown();
    }

    @Override
    public void cancel(@NonNull final BarNotification barNotification) {
        activeNotifications.remove(barNotification.getKey());
        cancelById(barNotification.getTag(), barNotification.getKey());
    }

    @Override
    public void cancel(@NonNull final String key) {
        activeNotifications.remove(key);
        // With only a key the tag is unknown, so both ids are cancelled. Cancelling one that was
        // never posted has no effect.
        cancelById(NotificationTag.CONTENT, key);
        cancelById(NotificationTag.SMS_CODE, key);
    }

    @Override
    public void cancelAll() {
        // The map is cleared before the system call, so it stays empty even if that call throws.
        activeNotifications.clear();
        try {
            DebugLog.log("NotificationBarManager", "cancel all");
            notificationManager.cancelAll();
        } catch (NullPointerException | SecurityException e) {
            DebugLog.log("NotificationBarManager", "cancel all", e);
        }
    }

    public void cancelById(final NotificationTag type, @NonNull final String key) {
        try {
            DebugLog.debugFormat("NotificationBarManager", "cancel tag %s id %d", key, type.ordinal());
            // Mirrors notifySafely's pairing: CONTENT under key k is cancelled as tag k, id 1.
            notificationManager.cancel(key, type.ordinal());
        } catch (NullPointerException | SecurityException e) {
            DebugLog.log("NotificationBarManager", "cancel", e);
        }
    }

    public void showNotification(@NonNull final BarNotification barNotification) {
        // The builder's channel id is the one isNotificationChannelEnabled checks after posting.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, barNotification.getChannelId());
        barNotification.configure(builder);

        // compose notification from builder
        final Notification notification = builder.build();

        // compose and set notification sound
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Room for the two shared channels plus the notification's own optional one.
            final List<NotificationChannel> channels = new ArrayList<>(3);
            // primary channel with lights and vibration
            final NotificationChannel primaryChannel = new NotificationChannel(
                    context.getString(channelConfig.getHighChannelIdRes()),
                    context.getString(channelConfig.getHighChannelNameRes()),
                    NotificationManager.IMPORTANCE_HIGH);
            primaryChannel.setDescription(context.getString(channelConfig.getHighChannelDescriptionRes()));
            final Integer lightColor = ColorResolver.resolveColor(context, null, channelConfig.getLightColorRes());
            // Falls back to -1 when the color resource cannot be resolved.
            primaryChannel.setLightColor(lightColor != null ? lightColor : -1);
            primaryChannel.enableLights(true);
            primaryChannel.enableVibration(true);
            // Android reads this pattern as a 500 ms wait followed by 500 ms of vibration.
            primaryChannel.setVibrationPattern(new long[]{500, 500});
            channels.add(primaryChannel);
            // low importance channel without lights and vibration
            final NotificationChannel quietChannel = new NotificationChannel(
                    context.getString(channelConfig.getLowChannelIdRes()),
                    context.getString(channelConfig.getLowChannelNameRes()),
                    NotificationManager.IMPORTANCE_LOW);
            quietChannel.setDescription(context.getString(channelConfig.getLowChannelDescriptionRes()));
            quietChannel.enableLights(false);
            quietChannel.enableVibration(false);
            channels.add(quietChannel);
            // channel of notification
            final NotificationChannel channel = barNotification.getChannel();
            if (channel != null) {
                channels.add(channel);
            }
            // channel group if needed
            final NotificationChannelGroup channelGroup = barNotification.getChannelGroup();
            if (channelGroup != null) {
                // The group is registered before the channels, which may refer to it.
                notificationManager.createNotificationChannelGroup(channelGroup);
            }
            // apply changes
            notificationManager.createNotificationChannels(channels);
        } else {
            // Before Android O there are no channels, so sound and vibration are controlled on the
            // built Notification, either by clearing its DEFAULT bits or by setting an explicit
            // pattern.
            if (barNotification.isSilent()) {
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                notification.defaults &= ~Notification.DEFAULT_SOUND;
            } else {
                if (barNotification.isVibrationEnabled()) {
                    notification.vibrate = new long[]{500, 500};
                } else {
                    notification.defaults &= ~Notification.DEFAULT_VIBRATE;
                }
                if (!barNotification.isSoundEnabled()) {
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                }
            }
        }

        // Called once the channels and the Notification are ready, right before posting.
        barNotification.onPrepared();
        // show notification if possible
        final boolean result = notifySafely(barNotification.getKey(), barNotification.getTag(), notification);
        // handle rejection by user
        final boolean enabled = isNotificationChannelEnabled(context, barNotification.getChannelId());
        if (!enabled || !result) {
            DebugLog.warnFormat("NotificationBarManager", "Failed to show notification %s", barNotification.getKey());
            // The blocked notification leaves the map, and its key is sent to event bus listeners.
            activeNotifications.remove(barNotification.getKey());
            eventBus.post(EventFactory.create(
                    EventType.NOTIFICATION_BAR_MANAGER_BLOCKED_BY_USER, barNotification.getKey()));
        }
    }

    /**
     * The key is posted as the system tag and the NotificationTag ordinal as the system id.
     * Returns false only on SecurityException.
     */
    public boolean notifySafely(@NonNull final String key,
                                @NonNull final NotificationTag tag,
                                @NonNull final Notification notification) {
        boolean isSuccess;
        // SMS_CODE posts as id 0 and CONTENT as id 1, so one key can hold one notification of each
        // kind.
        final int id = tag.ordinal();
        try {
            DebugLog.debugFormat("NotificationBarManager", "safeNotify tag %s id %d", key, id);
            notificationManager.notify(key, id, notification);
            isSuccess = true;
        } catch (SecurityException e) {
            DebugLog.log("NotificationBarManager", "safeNotify error", e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Returns false only when app notifications are off, or on Android O and later when channelId
     * is empty or names a channel with IMPORTANCE_NONE. A channel not yet registered, older
     * Android versions and any error from the checks all count as enabled.
     */
    private boolean isNotificationChannelEnabled(@NonNull final Context context,
                                                 final String channelId) {
        boolean enabled = false;
        try {
            final NotificationManagerCompat compat = NotificationManagerCompat.from(context);
            if (!compat.areNotificationsEnabled()) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An empty or null id skips the lookup and leaves the result false.
                if (!TextUtils.isEmpty(channelId)) {
                    final NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                    if (channel != null) {
                        DebugLog.logFormat("NotificationBarManager", "Notification channel %s (importance: %s)",
                                channelId, channel.getImportance());
                        enabled = channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
                    } else {
                        enabled = true;
                    }
                }
            } else {
                enabled = true;
            }
        } catch (Throwable th) {
            DebugLog.log("NotificationBarManager", "Failed to check notification availability", th);
            // A failed check is treated as enabled, so an error here does not by itself produce a
            // blocked-by-user event.
            enabled = true;
        }
        return enabled;
    }
}
