/*
 * Represents one app session. The monotonic start time is fixed at construction, the id is
 * produced lazily and then cached, and the foreground flag is final, so a change of state means
 * creating a new AppSession.
 */
package lanrabex.notifyapi;

import androidx.annotation.NonNull;

import dagger.Lazy;

import lanrabex.support.SessionIdGenerator;

import ru.pelraro.notify.core.api.NotifyFacade;

public final class AppSession {
    public final long startTimeNanos;
    public final Lazy<SessionIdGenerator> sessionIdGenerator;
    public String sessionId;
    public final boolean foreground;

    public AppSession(@NonNull Lazy<SessionIdGenerator> sessionIdGenerator, boolean foreground) {
        this.sessionIdGenerator = sessionIdGenerator;
        this.foreground = foreground;
        this.startTimeNanos = System.nanoTime();
    }

    /**
     * The generator is only touched on the first call, and later calls return the stored id.
     */
    public final String getSessionId() {
        String id;
        String cachedId = this.sessionId;
        if (cachedId != null) {
            id = cachedId;
        } else {
            String generatedId = this.sessionIdGenerator.get().generateId();
            this.sessionId = generatedId;
            id = generatedId;
        }
        return id;
    }

    /**
     * Uses nanoTime, so wall-clock changes have no effect. For example, 2,500,000,000 ns elapsed
     * yields 2500 ms, truncated.
     */
    public final long getDurationMillis() {
        long elapsedNanos = System.nanoTime() - this.startTimeNanos;
        if (elapsedNanos >= 0) {
            return elapsedNanos / 1000000;
        }
        throw new IllegalArgumentException("Diff can't be less than zero");
    }

    @Override // java.lang.Object
    @NonNull
    public final String toString() {
        // Including the id here triggers id generation if none exists yet.
        if (NotifyFacade.getModule().contextHolder.debugMode) {
            return "AppSession{foreground=" + this.foreground + ", sessionId=" + getSessionId() + ", duration=" + getDurationMillis() + "}";
        }
        return "AppSession{foreground=" + this.foreground + ", duration=" + getDurationMillis() + "}";
    }
}
