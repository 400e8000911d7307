/*
 * Supplies the current time in milliseconds; the shared SystemTimeProvider.INSTANCE reads
 * System.currentTimeMillis().
 */
package lanrabex.logic2;

import org.jetbrains.annotations.NotNull;

public interface TimeProvider {
    long currentTimeMillis();

    final class SystemTimeProvider implements TimeProvider {
        @NotNull
        public static final SystemTimeProvider INSTANCE = new SystemTimeProvider();

        @Override
        public final long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}
