package ru.pelraro.notify.core.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;
import lanrabex.support.InstallReferrerFlags;
import lanrabex.support.PendingIntentFlags;

/**
 * Receives the library's alarms. The alarm intent carries an EventType name as its action and its
 * parameters as String extras; both are handed to IntentProcessWorker, which posts the event.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "AlarmReceiver";

    /**
     * Request code of every alarm PendingIntent. Alarms are told apart by their intent's action
     * and, for bound properties, its data.
     */
    public static final int PENDING_REQUEST_CODE = 0;

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        DebugLog.debug(TAG, "onReceive intent=%s", intent);
        // The system may hand a null context or intent; such a call is only logged.
        if (context != null && intent != null) {
            InstallReferrerFlags.handleIntent(context, intent);
        }
    }

    /**
     * Cancels the alarm of the given PendingIntent and the PendingIntent itself.
     */
    public static void cancel(@NonNull Context context, @NonNull AlarmInfo alarmInfo) {
        DebugLog.debug(TAG, "cancel alarm %s", alarmInfo.action);
        final android.app.AlarmManager alarmManager =
                (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is removed first and then the PendingIntent, so a later getBroadcast with the
        // same intent creates a new one.
        alarmManager.cancel(alarmInfo.pendingIntent);
        alarmInfo.pendingIntent.cancel();
    }

    /**
     * An alarm's PendingIntent with the action it was built for; the action may be null.
     */
    public static final class AlarmInfo {
        @NonNull
        public final PendingIntent pendingIntent;
        @Nullable
        public final String action;

        public AlarmInfo(@NonNull PendingIntent pendingIntent, @Nullable String action) {
            this.pendingIntent = pendingIntent;
            this.action = action;
        }
    }

    /**
     * Builds one alarm. The caller sets the action on {@link #intent}, adds parameters, the
     * timeout and the flags, then schedules or cancels it. An alarm with the same action (and the
     * same bound properties) replaces the earlier one.
     */
    public static final class Builder {
        @NonNull
        private final Context context;
        /**
         * Explicit intent to this receiver; its action names the event to post.
         */
        @NonNull
        public final Intent intent;
        /**
         * Repeats the alarm with the timeout as its interval.
         */
        public boolean repeating;
        /**
         * Wakes the device for the alarm; off when background awake mode is disabled.
         */
        public boolean wakeUp;
        /**
         * Delay before the alarm fires, and its interval when repeating.
         */
        private long timeoutMillis;

        /**
         * @param awakeDisabled true when background awake mode is disabled; the alarm then does
         *                      not wake the device
         */
        public Builder(@NonNull Context context, boolean awakeDisabled) {
            this.context = context;
            this.intent = new Intent(context, AlarmReceiver.class);
            // Waking is on by default; callers may still change wakeUp before scheduling.
            this.wakeUp = !awakeDisabled;
        }

        /**
         * Adds a parameter of the event. Extras do not tell alarms apart.
         */
        @NonNull
        public Builder putExtra(@NonNull String name, @Nullable String value) {
            intent.putExtra(name, value);
            return this;
        }

        /**
         * Adds a parameter of the event and makes its value part of the alarm's identity, so
         * alarms of the same action with different values do not replace each other.
         */
        @NonNull
        public Builder bindProperty(@NonNull String name, @Nullable String value) {
            intent.putExtra(name, value);
            final Uri data = intent.getData();
            // The first bound property starts an "alarm" scheme URI, and later ones append to it.
            // Example: id=7, then k=a, give the query id=7&k=a.
            final Uri.Builder uri = data != null ? data.buildUpon() : new Uri.Builder().scheme("alarm");
            // Bind properties before schedule or cancel; a cancel built without the same bindings
            // matches a different alarm.
            intent.setData(uri.appendQueryParameter(name, value).build());
            return this;
        }

        /**
         * Sets the delay before the alarm fires, which is also its interval when repeating.
         */
        @NonNull
        public Builder setTimeoutMillis(long timeoutMillis) {
            // Timeout, millis-from-now and interval share this one field, so the last setter
            // called wins.
            this.timeoutMillis = timeoutMillis;
            return this;
        }

        /**
         * Same as {@link #setTimeoutMillis(long)}.
         */
        @NonNull
        public Builder setMillisFromNow(long millis) {
            return setTimeoutMillis(millis);
        }

        /**
         * Same as {@link #setTimeoutMillis(long)}.
         */
        @NonNull
        public Builder setIntervalMillis(long millis) {
            return setTimeoutMillis(millis);
        }

        /**
         * Schedules an inexact alarm, repeating when {@link #repeating} is set.
         */
        public void schedule() {
            schedule(false);
        }

        /**
         * Same as {@link #schedule()}.
         */
        public void start() {
            schedule();
        }

        /**
         * Schedules an exact one-shot alarm; without the exact-alarm permission (API 31+) it falls
         * back to an inexact one.
         */
        public void scheduleExact() {
            schedule(true);
        }

        /**
         * Cancels the alarm built from the current intent.
         */
        public void cancel() {
            AlarmReceiver.cancel(context, new AlarmInfo(buildPendingIntent(), intent.getAction()));
        }

        private void schedule(boolean exact) {
            final PendingIntent pendingIntent = buildPendingIntent();
            final android.app.AlarmManager alarmManager =
                    (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final int type = wakeUp
                    ? android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP
                    : android.app.AlarmManager.ELAPSED_REALTIME;
            // Elapsed-realtime clock, so wall-clock changes do not move the alarm. Example: a
            // timeout of 60000 fires about one minute after scheduling, and when repeating,
            // roughly every minute after that.
            final long triggerAt = SystemClock.elapsedRealtime() + timeoutMillis;
            if (repeating) {
                // A repeating alarm is always inexact, even from scheduleExact.
                alarmManager.setInexactRepeating(type, triggerAt, timeoutMillis, pendingIntent);
            } else if (exact && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms())) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 this variant also fires while the device is idle.
                    alarmManager.setExactAndAllowWhileIdle(type, triggerAt, pendingIntent);
                } else {
                    alarmManager.setExact(type, triggerAt, pendingIntent);
                }
            } else {
                alarmManager.set(type, triggerAt, pendingIntent);
            }
        }

        @NonNull
        private PendingIntent buildPendingIntent() {
            DebugLog.debug(TAG, "build %s (extras: %s, shift: %s, repeat: %s, update: %s)", intent,
                    ColorResolver.bundleToString(intent.getExtras()), timeoutMillis, repeating, true);
            // FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take this intent's new
            // extras instead of keeping the old ones.
            return PendingIntent.getBroadcast(context, PENDING_REQUEST_CODE, intent,
                    PendingIntentFlags.adjust(PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }
}
