/*
 * A thread-safe hash map with its own type name and no added members.
 */
package app.store;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentCache extends ConcurrentHashMap {}
