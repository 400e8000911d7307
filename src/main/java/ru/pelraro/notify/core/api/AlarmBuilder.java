/*
 * Implements AlarmManager on top of AlarmReceiver. It hands out AlarmReceiver builders configured
 * from the runtime settings and cancels the pending alarm broadcast.
 */
package ru.pelraro.notify.core.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import javax.inject.Inject;

import lanrabex.di.AlarmManager;
import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;
import lanrabex.support.PendingIntentFlags;

import ru.pelraro.notify.core.utils.AlarmReceiver;

/**
 * Внутренний компонент для установки таймеров для отложенного выполнения задач
 */
public final class AlarmBuilder implements AlarmManager {
    @NonNull
    public final Context context;
    @NonNull
    public final NotifyModule.RuntimeSettings settings;

    @Inject
    public AlarmBuilder(@NonNull Context context, @NonNull NotifyModule.RuntimeSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public final AlarmReceiver.Builder createBuilder() {
        // The boolean passed to the builder is true only when backgroundAwakeMode is DISABLED.
        return new AlarmReceiver.Builder(context, settings.backgroundAwakeMode == BackgroundAwakeMode.DISABLED);
    }

    @Override
    public final void cancelAll() {
        int requestCode = AlarmReceiver.PENDING_REQUEST_CODE;
        // PendingIntent matching compares the request code and the intent's component, action and
        // data, but not its extras. This bare intent therefore resolves to a broadcast registered
        // with AlarmReceiver.PENDING_REQUEST_CODE and an intent that has no action.
        Intent intent = new Intent(context, AlarmReceiver.class);
        DebugLog.logFormat("AlarmBuilder", "build %s (extras: %s, shift: %s, repeat: %s, update: %s)", intent, ColorResolver.extrasToString(intent.getExtras()), true, false, true);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntentFlags.apply(PendingIntent.FLAG_UPDATE_CURRENT));
        // getAction returns null here because the intent was built without an action.
        AlarmReceiver.AlarmInfo alarmInfo = new AlarmReceiver.AlarmInfo(pendingIntent, intent.getAction());
        AlarmReceiver.cancel(context, alarmInfo);
    }
}
