package lanrabex.support;

import java.util.concurrent.TimeUnit;

/**
 * Guards the event collector against a flood of calls: at most 100 sends are allowed within one
 * second, counted from the first send of that second; later sends in the same second are refused.
 */
public final class SendThrottle {
    private static final long WINDOW_NANOS = TimeUnit.SECONDS.toNanos(1L);
    private static final int MAX_SENDS_PER_WINDOW = 100;

    /**
     * The first window starts at construction, not at the first send.
     */
    private long windowStartNanos = System.nanoTime();
    private int sendCount = 0;

    /**
     * Counts one send and reports whether it may go on. For example, the 101st call within one
     * second returns false, and the first call after the second has passed returns true again.
     */
    public synchronized boolean canSend() {
        long now = System.nanoTime();
        // nanoTime values are subtracted, never compared directly, because only their difference
        // is meaningful and it stays right across overflow.
        if (now - windowStartNanos >= WINDOW_NANOS) {
            windowStartNanos = now;
            sendCount = 0;
        }
        // Refused calls are counted too; only a new window resets the count.
        sendCount++;
        return sendCount <= MAX_SENDS_PER_WINDOW;
    }
}
