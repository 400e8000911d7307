package lanrabex.notifyapi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lanrabex.support.ErrorLog;

/**
 * Credentials of the application at the server, read from the {@code <meta-data>} of the
 * application's manifest:
 * <ul>
 * <li>{@code lanrabex.application} — the application name ({@link #application});</li>
 * <li>{@code lanrabex.application_id} — the application id ({@link #applicationId});</li>
 * <li>{@code lanrabex.secret} — the application secret ({@link #secret}).</li>
 * </ul>
 * The server takes either the name, or the id with the secret. Each value may be a string or a
 * number.
 */
public final class AppConfig {

    @NonNull
    public final Context context;

    /**
     * Set once {@link #load()} ran.
     */
    public volatile boolean loaded;

    @Nullable
    public volatile String application;

    @Nullable
    public volatile String applicationId;

    @Nullable
    public volatile String secret;

    /**
     * Key of the application: the name when set, else the id.
     */
    @Nullable
    public volatile String appKey;

    /**
     * Source of the installation id: the {@link #appKey}.
     */
    @Nullable
    public volatile String idSource;

    public AppConfig(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Reads the values from the manifest.
     */
    public void load() {
        // Stays null when the package lookup fails or the manifest has no meta-data; every value
        // then reads as null.
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            ErrorLog.error("AppConfig", "Failed to read the application meta-data", e);
        }
        // Numbers in the manifest arrive as their text form through readValue.
        application = readValue(metaData, "lanrabex.application");
        applicationId = readValue(metaData, "lanrabex.application_id");
        secret = readValue(metaData, "lanrabex.secret");
        // A null or empty name falls back to the id; both may be null, and then appKey is null.
        appKey = TextUtils.isEmpty(application) ? applicationId : application;
        idSource = appKey;
        // Written last: a thread that sees loaded as true also sees the values written above,
        // since all fields are volatile.
        loaded = true;
    }

    /**
     * Reads the values unless they were read before.
     */
    public void ensureLoaded() {
        // Nothing locks here, so two threads may both run load; each writes the values read from
        // the same manifest.
        if (!loaded) {
            load();
        }
    }

    /**
     * @return the application id.
     */
    @Nullable
    public String getApplicationId() {
        ensureLoaded();
        return applicationId;
    }

    @Nullable
    private static String readValue(@Nullable Bundle metaData, @NonNull String key) {
        // Bundle.get returns whatever type was stored; toString gives its text, e.g. an integer
        // 12345 becomes "12345".
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : value.toString();
    }
}
