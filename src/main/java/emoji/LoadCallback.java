package emoji;

/**
 * A callback registered for the emoji data load (the type g_2 keeps them as).
 */
public interface LoadCallback {
}
