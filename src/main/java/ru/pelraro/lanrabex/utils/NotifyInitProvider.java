/*
 * Uses the content-provider startup hook to initialize NotificationFactory when the app process
 * starts, since Android creates providers and calls their onCreate before Application.onCreate.
 * Every query and mutation method is a stub returning null or zero, so the provider exposes no
 * data.
 */
package ru.pelraro.lanrabex.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.pelraro.lanrabex.api.NotificationFactory;

public class NotifyInitProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        Context context = getContext();
        // getContext can return null if the provider is not attached, and initialization is then
        // skipped.
        if (context != null) {
            NotificationFactory.initialize(context);
        }
        // Returning true reports the provider as loaded even when initialization was skipped.
        return true;
    }

    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
