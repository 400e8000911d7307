package lanrabex.core;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Locale;

/**
 * Information about this installation of the library: its id, the device properties, the locale
 * and the cache folder.
 */
public interface InstanceInfo {

    /**
     * @return the application context.
     */
    @NonNull
    Context getContext();

    /**
     * @return the installation id.
     */
    @NonNull
    String getId();

    /**
     * @param key property.
     * @return the property as text.
     */
    String getStringProperty(PropertyKey key);

    /**
     * @param key property.
     * @return the property as a number.
     */
    Integer getIntProperty(PropertyKey key);

    /**
     * @return the current locale.
     */
    Locale getCurrentLocale();

    /**
     * @return the cache folder of the library.
     */
    File getCacheFolder();
}
