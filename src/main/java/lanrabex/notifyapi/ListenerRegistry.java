package lanrabex.notifyapi;

import java.util.HashMap;

/**
 * Raw map with no synchronization; callers must guard concurrent access themselves.
 */
public final class ListenerRegistry {

    public final HashMap listeners = new HashMap<>();
}
