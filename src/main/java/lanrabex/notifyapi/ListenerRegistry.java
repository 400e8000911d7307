package lanrabex.notifyapi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Map from event key to its listeners, with no synchronization; callers must guard concurrent
 * access themselves.
 */
public final class ListenerRegistry {

    public final HashMap<String, ArrayList<NamedEventHandler>> listeners = new HashMap<>();
}
