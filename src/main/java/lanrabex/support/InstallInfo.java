package lanrabex.support;

import androidx.annotation.NonNull;

/**
 * Time the application was installed and where that time comes from.
 */
public final class InstallInfo {

    /**
     * Origin of the install time.
     */
    public enum InstallSource {
        /**
         * The first install time the package manager reports.
         */
        FIRST_INSTALL_TIME,
        /**
         * Not known; the time of the first launch is used.
         */
        DEFAULT_TIME
    }

    @NonNull
    public final InstallSource source;

    /**
     * Install time, milliseconds since the epoch.
     */
    public final long timestamp;

    /**
     * No checks are made here. getInstallInfo only builds it with a timestamp above 0 and not
     * after the now it was given.
     */
    public InstallInfo(@NonNull InstallSource source, long timestamp) {
        this.source = source;
        this.timestamp = timestamp;
    }
}
