package lanrabex.platform;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * State of the installation marker {@code <dataDir>/NOTIFY_INSTALLATION}, which
 * {@code InstanceIdUtils.getInstanceId} writes when it first produces the installation id.
 */
public final class Installations {

    /**
     * Checks the marker; replaceable, starts as {@link FileCheckers#DEFAULT}.
     */
    @NonNull
    public static volatile FileChecker checker = FileCheckers.DEFAULT;

    /**
     * The marker file, cached from the first context that asks for it.
     */
    @Nullable
    public static volatile File notifyInstallationFile;

    /**
     * Static holder only; replacing checker affects every later marker check in the process.
     */
    private Installations() {
    }
}
