package lanrabex.support;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Session id generator built by {@link ProviderFactory}: every id is a random UUID.
 */
public final class ProvidedComponent implements SessionIdGenerator {

    @NonNull
    @Override
    public String generateId() {
        // Random UUIDs carry 122 random bits, so a repeat is not expected; uniqueness is never
        // checked, though.
        return UUID.randomUUID().toString();
    }
}
