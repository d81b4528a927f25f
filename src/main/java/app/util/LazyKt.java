/*
 * Builds lazily computed values: lazy() wraps the producer in a SynchronizedLazyImpl, which runs
 * it once on the first getValue call and caches the result.
 */
package app.util;

import checks.NullChecks;
import functions.Producer;

/**
 * Utility class providing factory methods for lazy-initialized properties.
 *
 * The returned Lazy instances defer object creation until the value is first requested.
 */
abstract class LazyKt {

    /**
     * Creates a new [Lazy] instance initialized lazily with the given [initializer].
     *
     * The returned [Lazy] object implements a thread-safe lazy initialization mechanism,
     * ensuring the value is created only on first access.
     *
     * @param initializer Produces the value to be lazily initialized.
     * @return A lazy-initialized property delegate.
     */
    public static Lazy lazy(Producer initializer) {
        NullChecks.checkParameter(initializer, "initializer");
        // Mask 2 marks the lock as omitted, so the instance synchronizes on itself.
        return new SynchronizedLazyImpl(initializer, null, 2, null);
    }

}
