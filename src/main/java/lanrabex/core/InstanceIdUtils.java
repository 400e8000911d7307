package lanrabex.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import lanrabex.notifyapi.DeviceIdGenerator;
import lanrabex.support.ErrorLog;
import lanrabex.utils.FileUtils;

/**
 * The installation id. It is produced once, from the device and the application key, and kept in
 * the installation marker {@code <dataDir>/NOTIFY_INSTALLATION}, whose presence tells that the
 * library is installed ({@code NotifyFacade.isInstalled}).
 */
public final class InstanceIdUtils {

    /**
     * The id, once read or produced in this process.
     */
    @Nullable
    private static volatile String instanceId;

    private InstanceIdUtils() {
    }

    /**
     * Returns the installation id: the content of the marker file, or a new id from
     * {@link DeviceIdGenerator#generateDeviceId} that is then written to it.
     *
     * @param context any context of the application.
     * @param appKey  application key, the namespace of a new id.
     * @return the installation id.
     */
    @NonNull
    public static synchronized String getInstanceId(@NonNull Context context, @Nullable String appKey) {
        // The method is synchronized, so two threads cannot both create an id and write it to the
        // file; after the first call the cached value is returned.
        if (instanceId != null) {
            return instanceId;
        }
        File file = new File(FileUtils.getDataDir(context), "NOTIFY_INSTALLATION");
        String id = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length taken before reading.
                byte[] buffer = new byte[(int) file.length()];
                int read = 0;
                while (read < buffer.length) {
                    int count = in.read(buffer, read, buffer.length - read);
                    // If the file is shorter than its reported length, only the bytes actually
                    // read are decoded.
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                // Trimmed, so whitespace or a trailing newline around the stored id is not part of
                // it.
                id = new String(buffer, 0, read, StandardCharsets.UTF_8).trim();
            } catch (IOException e) {
                ErrorLog.error("InstanceIdUtils", "Failed to read installation id", e);
            }
        }
        // A missing, empty or unreadable file leads to a new id, and the file is overwritten with
        // it.
        if (id == null || id.isEmpty()) {
            id = DeviceIdGenerator.generateDeviceId(context, appKey);
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(id.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // A failed write is only logged; the id is still cached and returned for this
                // process, but a later process will not find it in the file.
                ErrorLog.error("InstanceIdUtils", "Failed to write installation id", e);
            }
        }
        instanceId = id;
        return id;
    }
}
