/*
 * Supplies device and application facts through PropertyKey lookups, returning each as a String or
 * an Integer. Costly values such as the app version, system id, advertising id, RAM size, tablet
 * flag and cache folder are computed on first request and kept in volatile fields, four of them
 * behind double-checked locking on this. prepare() fills the id caches ahead of time so later
 * reads find them set. The advertising id is also persisted in the lazily supplied KeyValueStore,
 * which serves as the fallback when the platform lookup fails.
 */
package lanrabex.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.Lazy;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import lanrabex.support.ColorResolver;
import lanrabex.support.DebugLog;
import ru.pelraro.notify.core.api.NotifyFacade;

/**
 * id, version, cache, locale
 */
public abstract class InstanceData implements AppInstance {

    /**
     * Used by every system lookup in this class and not reassigned here.
     */
    public volatile Context context;

    /**
     * Subfolder created under the app cache directory by getCacheFolder.
     */
    public final String cacheDirName;
    /**
     * When true, fetchAdvertisingId returns null without querying the platform or the stored copy;
     * nothing in this class sets it.
     */
    public final AtomicBoolean advertisingIdDisabled = new AtomicBoolean(false);

    /**
     * Lazy, so the store is only obtained once fetchAdvertisingId first needs the persisted
     * advertising id.
     */
    public final Lazy<KeyValueStore> settings;
    /**
     * These caches use null for not yet computed, so a lookup that yields null is repeated on the
     * next call.
     */
    public volatile File cacheFolder;
    public volatile String appVersion;
    public volatile String systemId;
    public volatile String advertisingId;
    public volatile Integer ramMegabytes;
    public volatile Boolean isTablet;

    public InstanceData(@NonNull Context context,
                        @NonNull Lazy<KeyValueStore> settings) {
        this.context = context;
        this.cacheDirName = "NOTIFY_CACHE";
        this.settings = settings;
    }

    @Override
    public final @NonNull
    Context getContext() {
        return context;
    }

    /**
     * A key without a case throws IllegalArgumentException, and a null key throws
     * NullPointerException from the enum switch.
     */
    @Override
    public final String getStringProperty(PropertyKey key) {
        switch (key) {
            case APP_VERSION:
                // Unlocked lazy cache: concurrent first calls may each run the lookup and
                // overwrite the field.
                if (appVersion == null) {
                    appVersion = Integer.toString(ColorResolver.getAppVersion(context));
                }
                return appVersion;

            case ADVERTISING_ID:
                // Double-checked locking: the volatile read skips the lock once set, and the inner
                // check stops a second thread fetching again; a null fetch leaves the field null
                // so the next call retries.
                if (advertisingId == null) {
                    synchronized (this) {
                        if (advertisingId == null) {
                            advertisingId = fetchAdvertisingId();
                        }
                    }
                }
                return advertisingId;

            case SYSTEM_ID:
                return getSystemId();

            case DEVICE_NAME:
                return Build.MODEL;

            case DEVICE_VENDOR:
                return Build.MANUFACTURER;

            case TIME_ZONE:
                return TimeZone.getDefault().getID();

            case OS_VERSION:
                return Build.VERSION.RELEASE;

            case LIB_BUILD_NUMBER:
                return String.valueOf(2020);

            case LIB_VERSION_NUMBER:
                return "0.2.20";

            case CORE_COUNT:
                Integer cores = Runtime.getRuntime().availableProcessors();
                return cores == null ? null : Integer.toString(cores);

            case RAM_SIZE:
                // Null when the ActivityManager is unavailable, and then null is returned instead
                // of a string.
                Integer ramMb = getRamMegabytes();
                return ramMb == null ? null : Integer.toString(ramMb);

            case SCREEN_WIDTH:
                // Not cached; both screen sizes are read from the system display metrics on every
                // call.
                return Integer.toString(Resources.getSystem().getDisplayMetrics().widthPixels);
            case SCREEN_HEIGHT:
                return Integer.toString(Resources.getSystem().getDisplayMetrics().heightPixels);

            case DEVICE_TYPE:
                // Same unlocked cache as APP_VERSION, shared with getIntProperty so the tablet
                // check is reused by both.
                if (isTablet == null) {
                    isTablet = ColorResolver.isTablet(context);
                }
                return isTablet ? "tablet" : "phone";

            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Numeric counterpart of getStringProperty: text-only keys return null, APP_VERSION is looked
     * up afresh instead of using the appVersion cache, and LIB_BUILD_NUMBER and LIB_VERSION_NUMBER
     * reach default and throw IllegalArgumentException.
     */
    @Override
    public final Integer getIntProperty(PropertyKey key) {
        switch (key) {
            case APP_VERSION:
                return ColorResolver.getAppVersion(context);
            case ADVERTISING_ID:
            case SYSTEM_ID:
            case DEVICE_NAME:
            case DEVICE_VENDOR:
            case TIME_ZONE:
            case OS_VERSION:
                return null;

            case CORE_COUNT:
                return Runtime.getRuntime().availableProcessors();

            case RAM_SIZE:
                return getRamMegabytes();

            case SCREEN_WIDTH:
                return Resources.getSystem().getDisplayMetrics().widthPixels;
            case SCREEN_HEIGHT:
                return Resources.getSystem().getDisplayMetrics().heightPixels;

            case DEVICE_TYPE:
                if (isTablet == null) {
                    isTablet = ColorResolver.isTablet(context);
                }
                // Encodes tablet as 1 and phone as 0, matching the strings returned by
                // getStringProperty.
                return isTablet ? 1 : 0;

            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public final Locale getCurrentLocale() {
        return Locale.getDefault();
    }

    /**
     * Builds cacheDir/NOTIFY_CACHE once under double-checked locking; if mkdirs fails the error is
     * only logged and the File is still cached and returned, so callers may receive a folder that
     * does not exist.
     */
    @Override
    public final File getCacheFolder() {
        if (cacheFolder == null) {
            synchronized (this) {
                if (cacheFolder == null) {
                    File f = new File(context.getCacheDir().getAbsolutePath() + "/" + cacheDirName);
                    // exists is tested first because mkdirs returns false for a folder that is
                    // already present.
                    if (!f.exists() && !f.mkdirs()) {
                        DebugLog.logError("InstanceData", "Failed to create cache folder");
                    }
                    cacheFolder = f;
                }
            }
        }
        return cacheFolder;
    }

    /**
     * Runs on the caller's thread, including the platform advertising id query and any settings
     * write it triggers.
     */
    @Override
    public final void prepare() {
        DebugLog.logDebug("InstanceData", "prepare internal members");
        this.getId();   // result unused, called for its side effects
        // Same double-checked fetch as the ADVERTISING_ID case, so a later getStringProperty call
        // finds a non-null id already cached.
        if (advertisingId == null) {
            synchronized (this) {
                if (advertisingId == null) {
                    advertisingId = fetchAdvertisingId();
                }
            }
        }
        getSystemId();

    }

    /**
     * Sends through LocalBroadcastManager, so only receivers registered in this process see it,
     * and returns true when at least one receiver matched; each map entry becomes a string extra,
     * and a null map sends the bare action.
     */
    @Override
    public final boolean sendApplicationBroadcast(@NonNull String action,
                                                  @Nullable Map<String, String> extras) {
        Intent localIntent = new Intent(action);
        if (extras != null) {
            for (Map.Entry<String, String> kv : extras.entrySet()) {
                localIntent.putExtra(kv.getKey(), kv.getValue());
            }
        }
        return LocalBroadcastManager.getInstance(context).sendBroadcast(localIntent);
    }

    // internal
    public final Integer getRamMegabytes() {
        // Total RAM in decimal megabytes, for example totalMem 3,000,000,000 bytes / 1,000,000 =
        // 3000; when the ActivityManager is unavailable null is returned without caching, so a
        // later call tries again.
        if (ramMegabytes == null) {
            synchronized (this) {
                if (ramMegabytes == null) {
                    ActivityManager actManager =
                            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (actManager == null) {
                        return null;
                    } else {
                        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                        actManager.getMemoryInfo(memInfo);
                        ramMegabytes = (int) (memInfo.totalMem / (1000 * 1000));
                    }
                }
            }
        }
        return ramMegabytes;
    }

    /**
     * Double-checked lazy cache of the ColorResolver value; a null result is fetched again on the
     * next call.
     */
    public final String getSystemId() {
        if (systemId == null) {
            synchronized (this) {
                if (systemId == null) {
                    systemId = ColorResolver.getSystemId(context);
                }
            }
        }
        return systemId;
    }

    /**
     * Not cached here; callers store the result. Any exception from the platform query is logged
     * and treated as no id, and a null id falls back to the stored copy, which may also be null.
     */
    @Nullable
    public final String fetchAdvertisingId() {
        if (advertisingIdDisabled.get()) {
            return null;
        } else {
            DebugLog.logDebug("InstanceData", "getAdvertisingId - query android id");

            String id = null;
            try {
                id = NotifyFacade.getModule().getPlatformManager().getAdvertisingId(context);
            } catch (IOException e) {
                // Unrecoverable error connecting to Google Play services (e.g.,
                // the old version of the service doesn't support getting AdvertisingId).
                DebugLog.logException("InstanceData", "getAdvertisingId - " +
                        "Unrecoverable error connecting to Google Play services (e.g.,\n" +
                        "the old version of the service doesn't support getting AdvertisingId)", e);
            } catch (Exception ex) {
                DebugLog.logException("InstanceData", "getAdvertisingId - unknown error", ex);
            }

            // Read even when the fetch succeeds, so the store is compared first and only a changed
            // id causes a write and commit.
            final String storedId = settings.get().getValue("instance_advertising_id");

            if (id != null) {
                if (!id.equals(storedId)) {
                    settings.get().putValue("instance_advertising_id", id).commit();
                }
                return id;
            } else {
                return storedId;
            }
        }
    }
}
