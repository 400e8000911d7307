/*
 * Turns one push message's notification payload into an Android notification on top of
 * BarNotification. configure fills the builder through fillBuilder, once with the private texts
 * and, when the payload carries both a public title and public content, again on a second builder
 * that becomes the lock-screen public version. On API 26+ getChannel builds a NotificationChannel
 * from the payload the first time it succeeds and keeps it in the channel field, and getChannelId
 * prefers that channel's id. The vibration, light, sound and LED colour getters all read the same
 * payload and feed the channel settings, so a payload without a notification section makes them
 * throw IllegalArgumentException.
 */
package lanrabex.content;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.Random;

import lanrabex.bar.BarNotification;
import lanrabex.bar.NotificationTag;
import lanrabex.events.EventType;
import lanrabex.image.ContentDownloader;
import lanrabex.support.DebugLog;
import lanrabex.support.InstallReferrerFlags;
import lanrabex.support.PendingIntentFlags;

import ru.pelraro.lanrabex.R;
import ru.pelraro.lanrabex.gcm.NotifyGcmMessage;
import ru.pelraro.lanrabex.ui.activities.NotifyStartActivity;
import ru.pelraro.notify.core.ui.notifications.NotificationBroadcastReceiver;

/**
 * Payload-driven notification whose key is the message tracking id; that id is also put into every
 * open, dismiss and button intent under "notification_id".
 */
@SuppressWarnings("unused")
public final class ContentNotification extends BarNotification {

    private static final String TAG = "ContentNotification";

    /**
     * Source of the bitmaps for the large icon and big picture, read only through getCachedBitmap
     * in fillBuilder.
     */
    @NonNull
    public final ContentDownloader contentDownloader;

    @NonNull
    public final NotifyGcmMessage message;

    /**
     * When true, getChannelId returns the low-priority channel id without looking at any payload
     * channel, and isSilent reports true.
     */
    public final boolean lowPriority;

    /**
     * Cache filled by getChannel only after a channel is fully built, so a payload without a
     * channel id or name leaves it null and every call tries again.
     */
    public NotificationChannel channel;

    public ContentNotification(@NonNull Context context, @NonNull ContentDownloader contentDownloader,
                               @NonNull NotifyGcmMessage message, boolean lowPriority) {
        super(context);
        this.contentDownloader = contentDownloader;
        this.message = message;
        this.lowPriority = lowPriority;
    }

    @NonNull
    @Override
    public NotificationTag getTag() {
        return NotificationTag.CONTENT;
    }

    @NonNull
    @Override
    public String getKey() {
        // The tracking id doubles as the notification key, so two messages with the same tracking
        // id share one key.
        return message.getTrackingId();
    }

    @Override
    public void configure(@NonNull NotificationCompat.Builder builder) throws IllegalArgumentException {
        super.configure(builder);

        try {
            // requireNotification is called inside the try because it can throw
            // IllegalContentException, which configure rethrows as IllegalArgumentException.
            NotifyGcmMessage.Notification.Toast toast = message.requireNotification().getToast();

            // Both public fields must be non-empty; a public title with empty public content
            // builds no public version.
            final boolean isPublicNotificationExist =
                    !TextUtils.isEmpty(toast.getPublicContent())
                            && !TextUtils.isEmpty(toast.getPublicTitle());
            fillBuilder(builder, toast, false);

            if (isPublicNotificationExist) {
                // The public builder picks its channel from lowPriority alone and never uses a
                // payload-defined channel, unlike getChannelId.
                final String id = context.getString(
                        lowPriority ?
                                R.string.lanrabex_low_notification_id :
                                R.string.lanrabex_high_notification_id);
                NotificationCompat.Builder publicBuilder = new NotificationCompat.Builder(context, id);

                fillBuilder(publicBuilder, toast, true);
                builder.setPublicVersion(publicBuilder.build());
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    @Override
    public String getChannelId() {
        // Order of choice: low priority always wins, then a payload channel with a non-empty id on
        // API 26+, then the high-priority id from resources.
        if(lowPriority) {
            return context.getString(ru.pelraro.lanrabex.R.string.lanrabex_low_notification_id);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getChannel();
            if(channel != null && !TextUtils.isEmpty(channel.getId())) {
                return channel.getId();
            }
        }

        return context.getString(ru.pelraro.lanrabex.R.string.lanrabex_high_notification_id);
    }

    @Override
    public boolean isSilent() {
        return lowPriority;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Nullable
    @Override
    public NotificationChannel getChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        // The channel is built at most once per instance; later calls return the cached object
        // even if the payload-derived values would now differ.
        if(channel == null) {
            try {
                final NotifyGcmMessage.Notification notification = message.requireNotification();
                // A channel is built only when the payload gives both an id and a name; otherwise
                // the method returns null.
                if(!TextUtils.isEmpty(notification.getChannelId())
                        && !TextUtils.isEmpty(notification.getChannelName()))  {
                    final String id = notification.getChannelId();
                    final CharSequence name = notification.getChannelName();
                    // IMPORTANCE_NONE is only a starting value; each listed importance overwrites
                    // it, and any other value throws IllegalArgumentException, which the
                    // IllegalContentException catch below does not stop.
                    int importance = NotificationManager.IMPORTANCE_NONE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        switch (notification.getChannelImportance()) {
                            case LOW:
                                importance = NotificationManager.IMPORTANCE_LOW;
                                break;
                            case HIGH:
                                importance = NotificationManager.IMPORTANCE_HIGH;
                                break;
                            case DEFAULT:
                                importance = NotificationManager.IMPORTANCE_DEFAULT;
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }
                    }

                    final NotificationChannel channel = new NotificationChannel(id, name, importance);
                    channel.setDescription(notification.getChannelDescription());

                    // The -1 from getLightColor() when no LED color is set leaves the lights off.
                    if(isLightsEnabled() && getLightColor() != -1) {
                        channel.enableLights(true);
                        channel.setLightColor(getLightColor());
                    } else {
                        channel.enableLights(false);
                    }

                    // The pattern alternates off and on times in milliseconds, so {500, 500} waits
                    // half a second and then vibrates for half a second.
                    if(isVibrationEnabled()) {
                        channel.enableVibration(true);
                        channel.setVibrationPattern(new long[]{500, 500});
                    } else {
                        channel.enableVibration(false);
                    }

                    // If there is no sound, downgrade the notification importance
                    if(!isSoundEnabled()) {
                        // This overrides the importance chosen above, so a HIGH channel whose
                        // payload disables sound is created as LOW.
                        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
                    }

                    // The same group id and group name test as getChannelGroup, so the channel
                    // names a group only when that method would also return one.
                    if(!TextUtils.isEmpty(notification.getGroupId()) && !TextUtils.isEmpty(notification.getGroupName())) {
                        channel.setGroup(notification.getGroupId());
                    }

                    this.channel = channel;

                }
            } catch (NotifyGcmMessage.IllegalContentException e) {
                DebugLog.error(TAG, "Failed to build notification channel", e);
            }
        }

        return channel;
    }

    @RequiresApi(Build.VERSION_CODES.O)
    @Nullable
    @Override
    public NotificationChannelGroup getChannelGroup() {
        // Unlike getChannel, nothing is cached here; every call builds a new group object from the
        // payload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }

        try {
            final NotifyGcmMessage.Notification notification = message.requireNotification();
            if(!TextUtils.isEmpty(notification.getGroupId())) {
                if(!TextUtils.isEmpty(notification.getGroupName())) {
                    return new NotificationChannelGroup(notification.getGroupId(), notification.getGroupName());
                }
            }
        } catch (NotifyGcmMessage.IllegalContentException e) {
            DebugLog.error(TAG, "Failed to build notification channel group", e);
        }

        return null;
    }

    @Override
    public boolean isVibrationEnabled() {
        try {
            // Missing notification content is turned into an unchecked IllegalArgumentException,
            // so getChannel, which calls this, lets it escape instead of logging it.
            return message.requireNotification().isUseVibration();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isLightsEnabled() {
        try {
            return message.requireNotification().isUseLed();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean isSoundEnabled() {
        try {
            return message.requireNotification().isUseSound();
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public int getLightColor() {
        try {
            final Integer color = message.requireNotification().getLedColor();
            // -1 marks the absence of a LED colour; getChannel checks for that value before
            // turning the lights on.
            return color == null ? -1 : color;
        } catch (NotifyGcmMessage.IllegalContentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @NonNull
    @Override
    public Uri getSoundUri() {
        // The sound name comes from a string resource rather than the payload, and the default
        // notification ringtone is kept when it is empty or cannot be resolved.
        final String resourceName = context.getString(R.string.lanrabex_resource_sound);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (!TextUtils.isEmpty(resourceName)) {
            // With a null type argument getIdentifier needs the type inside the name, e.g.
            // "raw/chime", and returns 0 when nothing matches.
            final int sound = context.getResources().getIdentifier(resourceName, null, context.getPackageName());
            if (sound > 0) {
                soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + context.getResources().getResourcePackageName(sound) + '/'
                        + context.getResources().getResourceTypeName(sound) + '/'
                        + context.getResources().getResourceEntryName(sound));
            } else {
                DebugLog.warning(TAG, "Sound id %d not found for sound name (from resources) %s", sound, resourceName);
            }
        }

        return soundUri;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onPrepared() {
    }

    public void fillBuilder(@NonNull NotificationCompat.Builder builder,
                            @NonNull NotifyGcmMessage.Notification.Toast toast,
                            boolean isPublic)
            throws NotifyGcmMessage.IllegalContentException {
        // isPublic switches the title, text and big-picture summary between the public and the
        // full payload fields.
        final String contentTitle = isPublic ? toast.getPublicTitle() : toast.getTitle();
        builder.setContentTitle(contentTitle);
        builder.setContentText(isPublic ? toast.getPublicContent() : toast.getContent());
        builder.setTicker(toast.getContent());

        builder.setWhen(message.getTimestamp());

        PendingIntent launch = PendingIntent.getActivity(
                context, 0, new Intent(), PendingIntentFlags.adjust(0));
        builder.setContentIntent(launch);

        // Icon lookup order: a payload icon name, otherwise the icon name in resources, otherwise
        // the default drawable. A payload name that does not resolve goes straight to the default
        // and never tries the resource name.
        int mainIcon = ru.pelraro.lanrabex.R.drawable.lanrabex_default_icon;
        if (!TextUtils.isEmpty(toast.getIconName())) {
            final int mainIconId = context.getResources().getIdentifier(
                    toast.getIconName(), null, context.getPackageName());

            if(mainIconId > 0) {
                mainIcon = mainIconId;
            } else {
                DebugLog.warning(TAG,"Resource id %d not found for icon name %s", mainIconId, toast.getIconName());
            }
        } else {
            final String resourceName = context.getString(R.string.lanrabex_resource_icon_id);
            if (!TextUtils.isEmpty(resourceName)) {
                final int mainIconId = context.getResources().getIdentifier(
                        resourceName, null, context.getPackageName());

                if(mainIconId > 0) {
                    mainIcon = mainIconId;
                } else {
                    DebugLog.warning(TAG,"Resource id %d not found for icon name (from resources) %s", mainIconId, resourceName);
                }

            }
        }

        builder.setSmallIcon(mainIcon);

        // The payload accent colour wins; the colour resource is consulted only when the payload
        // has none, and if neither resolves no colour is set.
        Integer color = toast.getAccentColor();

        if (color == null) {
            final String colorResourceName = context.getString(R.string.lanrabex_resource_color_id);
            if (!TextUtils.isEmpty(colorResourceName)) {
                final int colorId = context.getResources().getIdentifier(
                        colorResourceName, null, context.getPackageName());

                if(colorId > 0) {
                    color = ContextCompat.getColor(context,colorId);
                } else {
                    DebugLog.warning(TAG,"Color id %d not found for color name (from resources) %s", colorId, colorResourceName);
                }
            }
        }

        if (color != null) {
            builder.setColor(color);
        }

        // Dismissing the notification sends this broadcast with the tracking id so the receiver
        // can match it to the message.
        final Intent deleteIntent = new Intent(context, NotificationBroadcastReceiver.class)
                .setAction(EventType.NOTIFY_MANAGER_DISMISS_ACTION.toString())
                .putExtra("notification_id", message.getTrackingId());

        // A random request code makes each PendingIntent distinct from those of other
        // notifications and buttons, and FLAG_CANCEL_CURRENT replaces any earlier one that still
        // matches.
        PendingIntent dismissPending = PendingIntent.getBroadcast(
                context,
                new Random().nextInt(),
                deleteIntent,
                PendingIntentFlags.adjust(PendingIntent.FLAG_CANCEL_CURRENT)
        );
        builder.setDeleteIntent(dismissPending);

        // With the flag on, a tap opens NotifyStartActivity with no history, recents entry or
        // animation; with it off, the tap is a broadcast to NotificationBroadcastReceiver. Both
        // carry the same open action and tracking id.
        final boolean needToStartLauncherActivity = InstallReferrerFlags.enabled;
        final Intent pushIntent;
        if (needToStartLauncherActivity) {
            pushIntent = new Intent(context, NotifyStartActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    .setAction(EventType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        } else {
            pushIntent = new Intent(context, NotificationBroadcastReceiver.class)
                    .setAction(EventType.NOTIFY_MANAGER_OPEN_ACTION.toString());
        }

        pushIntent.putExtra("notification_id", message.getTrackingId());

        PendingIntent openPending;
        if(needToStartLauncherActivity) {
            openPending = PendingIntent.getActivity(context,
                    new Random().nextInt(), pushIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            openPending = PendingIntent.getBroadcast(context,
                    new Random().nextInt(), pushIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_CANCEL_CURRENT));
        }
        builder.setContentIntent(openPending);

        // The large icon comes from the same URL getter that the big-picture branch uses for its
        // big large icon; a missing bitmap or any exception just leaves no large icon.
        if (!TextUtils.isEmpty(toast.getIconUrlOrBigImage())) {
            // Small image
            try {
                Bitmap iconImageBitmap = contentDownloader.getCachedBitmap(toast.getIconUrlOrBigImage(), TAG);
                if (iconImageBitmap != null) {
                    builder.setLargeIcon(iconImageBitmap);
                } else {
                    DebugLog.info(TAG, "Not found bitmap to show small image notification");
                }
            } catch (Exception e) {
                DebugLog.error(TAG, "Failed to show image small image.", e);
            }
        }

        if (!TextUtils.isEmpty(toast.getBigImageUrl())) {
            // The label lets the missing-icon case below leave the try block at once with big-text
            // style, skipping the big picture even when its bitmap is cached.
            bigPicture:
            try {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();

                // large icon
                if (!TextUtils.isEmpty(toast.getIconUrlOrBigImage())) {
                    Bitmap image = contentDownloader.getCachedBitmap(toast.getIconUrlOrBigImage(), TAG);
                    if (image != null) {
                        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);

                        // Only images larger than the system large-icon size are shrunk;
                        // extractThumbnail scales and centre-crops, so a 512x300 image with a
                        // 64x64 limit ends up 64x64.
                        if (image.getWidth() > width || image.getHeight() > height) {
                            DebugLog.info(TAG, "Downscale image to %s %d x %d", toast.getIconUrlOrBigImage(), width, height);
                            image = ThumbnailUtils.extractThumbnail(image, width, height);
                        }

                        // bigLargeIcon replaces the large icon in the expanded big-picture view
                        // only.
                        bigPictureStyle.bigLargeIcon(image);
                    } else {
                        DebugLog.info(TAG, "Not found bitmap for show big large icon image notification. Fallback to text");
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                        String bigContent = toast.getBigContent();
                        builder.setStyle(bigTextStyle.bigText(bigContent));
                        break bigPicture;
                    }
                }

                // big image
                Bitmap bigImageBitmap = contentDownloader.getCachedBitmap(toast.getBigImageUrl(), TAG);
                if (bigImageBitmap != null) {
                    bigPictureStyle.bigPicture(bigImageBitmap);
                    bigPictureStyle.setSummaryText(isPublic ? toast.getPublicContent() : toast.getContent());
                    builder.setStyle(bigPictureStyle);
                } else {
                    DebugLog.info(TAG, "Not found bitmap for show big image notification. Fallback to text");
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    String bigContent = toast.getBigContent();
                    builder.setStyle(bigTextStyle.bigText(bigContent));
                }
            } catch (Exception e) {
                DebugLog.error(TAG, "Failed to show image notification. Fallback to text.", e);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                String bigContent = toast.getBigContent();
                builder.setStyle(bigTextStyle.bigText(bigContent));
            }
        } else {
            // Without a big image URL the expanded view always shows the big content as text.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            String bigContent = toast.getBigContent();
            builder.setStyle(bigTextStyle.bigText(bigContent));
        }

        // Each button is read again from message.requireNotification(), which is the same toast
        // configure passes in; button i gets index i in its intent so the receiver can tell which
        // one was pressed.
        for (int i = 0; i < toast.getButtons().length; i++) {
            NotifyGcmMessage.Notification.Button button = message.requireNotification().getToast().getButtons()[i];

            // A button counts as dismiss when its landing, looked up in the payload's landing map,
            // has type DISMISS; such buttons always go to the broadcast receiver, even when the
            // launcher flag is on.
            final boolean buttonNotDismiss
                    = NotifyGcmMessage.Notification.findLanding(button.getLanding(),
                            message.requireNotification().getLandingMap()).getType()
                        != NotifyGcmMessage.Notification.Landing.LandingType.DISMISS;

            final Intent actionPushIntent;
            if(buttonNotDismiss && InstallReferrerFlags.enabled) {
                actionPushIntent = new Intent(context, NotifyStartActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                | Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        .setAction(EventType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            } else {
                actionPushIntent = new Intent(context, NotificationBroadcastReceiver.class)
                        .setAction(EventType.NOTIFY_MANAGER_BUTTON_ACTION.toString());
            }

            actionPushIntent
                    .putExtra("notification_id", message.getTrackingId())
                    .putExtra("button_index", i);

            PendingIntent pendingIntent;
            if(buttonNotDismiss && InstallReferrerFlags.enabled) {
                pendingIntent = PendingIntent.getActivity(context, new Random().nextInt(), actionPushIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_CANCEL_CURRENT));
            } else {
                pendingIntent = PendingIntent.getBroadcast(context, new Random().nextInt(), actionPushIntent, PendingIntentFlags.adjust(PendingIntent.FLAG_CANCEL_CURRENT));
            }
            NotifyGcmMessage.Notification.Button buttonModel = toast.getButtons()[i];

            // A missing or unresolved button icon name quietly uses the default drawable, without
            // the warning the main icon logs.
            int iconId = ru.pelraro.lanrabex.R.drawable.lanrabex_default_icon;
            if(!TextUtils.isEmpty(buttonModel.getIconName())) {
                final int buttonIcon = context.getResources().getIdentifier(
                        buttonModel.getIconName(), null, context.getPackageName());

                if(buttonIcon > 0) {
                    iconId = buttonIcon;
                }
            }

            // Actions are added in payload order, so the index in the intent matches the button's
            // position.
            builder.addAction(iconId, buttonModel.getText(), pendingIntent);
        }
    }
}
