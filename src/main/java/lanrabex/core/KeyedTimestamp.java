/*
 * Pairs a string key with a long timestamp for implementing types.
 */
package lanrabex.core;

public interface KeyedTimestamp {
    long getTimestamp();

    String getKey();
}
