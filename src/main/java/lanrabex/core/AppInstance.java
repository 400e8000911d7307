package lanrabex.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Locale;
import java.util.Map;

/**
 * Application-wide entry points
 */
public interface AppInstance extends InstanceInfo {

    @Override
    @NonNull
    Context getContext();

    @Override
    @NonNull
    String getId();

    /**
     * get dynamic or applied information about instance
     *
     * @param key argument to select information block
     * @return requested info contained as String
     */
    @Override
    String getStringProperty(PropertyKey key);

    /**
     * get dynamic or applied information about instance
     *
     * @param key argument to select information block
     * @return requested info contained as Integer
     */
    @Override
    Integer getIntProperty(PropertyKey key);

    /**
     * @return device's current locale
     */
    @Override
    Locale getCurrentLocale();

    /**
     * InstanceData may return a folder it failed to create, so callers must handle a missing
     * directory.
     */
    @Override
    File getCacheFolder();

    /**
     * initialize private members of instance in synchronous mode
     */
    void prepare();

    /**
     * Extras may be null; each entry becomes a String extra on the Intent.
     */
    boolean sendApplicationBroadcast(@NonNull String action, @Nullable Map<String, String> extras);
}
