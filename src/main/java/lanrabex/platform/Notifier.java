package lanrabex.platform;

/**
 * Debug notifier of the library, handed out by {@code ContextHolder.getService()} while debug mode
 * is on.
 */
public interface Notifier {
}
