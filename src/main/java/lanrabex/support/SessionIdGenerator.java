package lanrabex.support;

import androidx.annotation.NonNull;

/**
 * Produces the ids of application sessions.
 */
public interface SessionIdGenerator {

    /**
     * @return a new id, different from every id produced before.
     */
    @NonNull
    String generateId();
}
