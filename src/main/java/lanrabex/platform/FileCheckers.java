package lanrabex.platform;

import androidx.annotation.NonNull;

/**
 * Stock {@link FileChecker}s.
 */
public final class FileCheckers {

    /**
     * Checks the file system: {@link java.io.File#exists()}.
     */
    @NonNull
    public static final FileChecker DEFAULT = file -> file.exists();

    /**
     * Not instantiable; only holds the stock checker.
     */
    private FileCheckers() {
    }
}
