/*
 * Creates objects from DependencyModule classes and caches one instance per module class. resolve
 * builds the module with its no-arg constructor, resolves each listed dependency recursively, then
 * calls create with the application context. The caller-supplied set tracks the modules under
 * construction on the current path, so reaching one of them again raises a cycle error. All
 * resolution runs under the single static lock.
 */
package di;

import android.content.Context;
import android.os.Trace;

import app.mcf.util.McfHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class DependencyContainer {
    public static final Object lock = new Object();
    public final HashMap instances;
    public final Context context;

    /**
     * Being volatile lets the double-checked lock in getInstance publish a fully built container
     * to other threads.
     */
    public static volatile DependencyContainer instance;
    public final HashSet<Class<?>> pending;

    public DependencyContainer(final Context context) {
        // Only the application context is kept, so modules never receive a shorter-lived context.
        this.context = context.getApplicationContext();
        this.pending = new HashSet<Class<?>>();
        this.instances = new HashMap();
    }

    /**
     * Only the first caller's context is used; later calls return the same instance whatever
     * context they pass.
     */
    public static DependencyContainer getInstance(final Context context) {
        if (DependencyContainer.instance == null) {
            synchronized (DependencyContainer.lock) {
                if (DependencyContainer.instance == null) {
                    return DependencyContainer.instance = new DependencyContainer(context);
                }
            }
        }
        return DependencyContainer.instance;
    }

    public final Object resolve(final Class<?> clazz, final HashSet<Class<?>> set) {
        // Java monitors are reentrant, so the recursive resolve calls below take the same lock
        // without blocking.
        synchronized (DependencyContainer.lock) {
            final boolean traceEnabled = McfHelper.isTraceEnabled();
            try {
                if (traceEnabled) {
                    Trace.beginSection(clazz.getSimpleName());
                }
                // Example: A depends on B and B depends on A. Resolving A adds A to the set and
                // recurses into B; B adds itself and recurses into A, which is found here. The
                // IllegalStateException is thrown inside B's try block and reaches the caller
                // wrapped in a ParcelableException.
                if (set.contains(clazz)) {
                    final StringBuilder sb = new StringBuilder("Cannot initialize ");
                    sb.append(clazz.getName());
                    sb.append(". Cycle detected.");
                    throw new IllegalStateException(sb.toString());
                }
                // A cached instance is returned before the module is instantiated, so a create
                // call that succeeds runs only once per module class.
                if (this.instances.containsKey(clazz)) {
                    return this.instances.get(clazz);
                }
                set.add(clazz);
                try {
                    final DependencyModule module = (DependencyModule) clazz.getDeclaredConstructor((Class[]) null).newInstance((Object[]) null);
                    final List dependencies = module.dependencies();
                    if (!dependencies.isEmpty()) {
                        for (final Class<?> dependency : (List<Class<?>>) dependencies) {
                            if (!this.instances.containsKey(dependency)) {
                                this.resolve(dependency, set);
                            }
                        }
                    }
                    // The results of the dependencies are not passed to create; resolving them
                    // only fills the instances map.
                    final Object create = module.create(this.context);
                    set.remove(clazz);
                    this.instances.put(clazz, create);
                    return create;
                }
                catch (Throwable t2) {
                    // Any failure, including reflection errors and exceptions thrown by create, is
                    // wrapped in ParcelableException.
                    throw new ParcelableException(t2);
                }
            }
            finally {
                // endSection runs on every exit path, but only if tracing was on at entry, which
                // matches the beginSection above.
                if (traceEnabled) {
                    Trace.endSection();
                }
            }
        }
    }
}
