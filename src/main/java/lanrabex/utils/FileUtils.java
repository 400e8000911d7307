package lanrabex.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * @param context any context of the application.
     * @return the private data directory of the application.
     */
    @NonNull
    public static File getDataDir(@NonNull Context context) {
        // This reads dataDir from ApplicationInfo and does not create the directory.
        // Context.getDataDir would need API 24.
        return new File(context.getApplicationInfo().dataDir);
    }
}
