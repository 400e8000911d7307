package lanrabex.provider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;

import lanrabex.core.AppInstance;
import lanrabex.support.DebugLog;

/**
 * Disk cache of downloaded content: one file per key in the instance's cache folder, named by a
 * hash of the key. An entry is written to a temporary file and appears under its name on commit.
 */
public final class InstanceStorage implements DiskCache {
    private static final String TAG = "InstanceStorage";

    @NonNull
    private final AppInstance instance;

    @Inject
    public InstanceStorage(@NonNull AppInstance instance) {
        this.instance = instance;
    }

    /**
     * Opens the stored entry, or returns null when there is none.
     */
    @Nullable
    @Override
    public InputStream get(@NonNull String key) {
        // Any key maps to a flat file name, so URLs with slashes or other odd characters are fine
        // as keys.
        final File file = fileOf(key);
        // A missing entry gives null rather than an exception; a leftover .tmp file never matches,
        // since its name differs.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // The file can vanish between the check and the open; that is reported as a miss.
            DebugLog.warn(TAG, "Failed to open %s", key, e);
            return null;
        }
    }

    /**
     * Starts writing the entry; returns null when the file cannot be created.
     */
    @Nullable
    @Override
    public Editor put(@NonNull String key) {
        final File file = fileOf(key);
        // Writes go to name.tmp beside the final file, so the real name never holds a half-written
        // entry.
        final File temp = new File(file.getPath() + ".tmp");
        try {
            // FileOutputStream truncates any earlier temp file for the same key.
            return new FileEditor(file, temp, new FileOutputStream(temp));
        } catch (FileNotFoundException e) {
            DebugLog.warn(TAG, "Failed to write %s", key, e);
            return null;
        }
    }

    @NonNull
    private File fileOf(@NonNull String key) {
        try {
            // SHA-1 must be present on every Java platform, so the catch below is not expected to
            // run.
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            final StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase hex digits per byte, 20 bytes giving 40 characters; a byte of 10
                // gives "0a" and -1 gives "ff".
                name.append(String.format("%02x", b));
            }
            return new File(instance.getCacheFolder(), name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes one entry to its temporary file; commit moves it into place.
     */
    private static final class FileEditor implements Editor {
        private final File file;
        private final File temp;
        private final OutputStream stream;

        FileEditor(@NonNull File file, @NonNull File temp, @NonNull OutputStream stream) {
            this.file = file;
            this.temp = temp;
            this.stream = stream;
        }

        @Override
        public OutputStream getStream() {
            return stream;
        }

        /**
         * Closes the stream, stores the entry and opens it for reading; null on failure.
         */
        @Nullable
        @Override
        public InputStream commit() {
            try {
                // Closed before the rename, so the file is complete and no handle stays open on
                // it.
                stream.close();
                // renameTo reports failure by returning false; the exception routes it to the
                // shared cleanup below.
                if (!temp.renameTo(file)) {
                    throw new IOException("Failed to rename " + temp + " to " + file);
                }
                // The caller gets a fresh stream on the stored file and must close it.
                return new FileInputStream(file);
            } catch (IOException e) {
                DebugLog.warn(TAG, "Failed to commit %s", file, e);
                // On any failure the temp file is removed; an entry already stored under the final
                // name stays.
                temp.delete();
                return null;
            }
        }

        /**
         * Closes the stream and drops what was written.
         */
        @Override
        public void abort() {
            try {
                // Close errors are ignored, since the data is discarded anyway.
                stream.close();
            } catch (IOException ignored) {
            }
            temp.delete();
        }
    }
}
