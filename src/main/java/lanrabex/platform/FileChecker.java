package lanrabex.platform;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Checks whether a marker file exists.
 */
public interface FileChecker {

    /**
     * @param file the file.
     * @return true when the file exists.
     */
    boolean exists(@NonNull File file);
}
