/*
 * Computes a value at most once across threads using double-checked locking. The volatile value
 * field starts at a sentinel, and getValue reads it without a lock. Only while it still holds the
 * sentinel does getValue take the lock, recheck, run the producer and store the result.
 */
package app.util;

import checks.ConstructorMarker;
import checks.NullChecks;
import functions.Producer;

import java.io.Serializable;

/**
 * Implementation of [Lazy] interface providing thread-safe lazy initialization for a value.
 *
 * This class lazily initializes the value using the provided [initializer],
 * and synchronizes the initialization process using the specified lock to ensure
 * that the value is initialized in a thread-safe manner.
 *
 * Once initialized, the value is cached and returned for all future accesses.
 *
 * @property initializer Provides the value upon first access.
 * @param lock The object used to synchronize access when initializing the property.
 *             If not specified, the current instance of the lazy object is used.
 */
final class SynchronizedLazyImpl implements Lazy, Serializable {
    /**
     * Holds UninitializedValue.INSTANCE until set; volatile so a value written under the lock is
     * seen by the unlocked fast-path read.
     */
    private volatile Object value;

    private Producer initializer;
    private final Object lock;
    public SynchronizedLazyImpl(Producer initializer, Object lock) {
        NullChecks.checkParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // Without a caller-supplied lock the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    /**
     * Variant with default arguments; bit 2 of {@code mask} means the lock was omitted.
     */
    public SynchronizedLazyImpl(Producer initializer, Object lock, int mask, ConstructorMarker marker) {
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isInitialized() {
        return value != UninitializedValue.INSTANCE;
    }

    /**
     * Returns the lazily-initialized value.
     *
     * Uses a synchronized block to guarantee that the value is initialized only once
     * and in a thread-safe manner.
     *
     * This prevents issues with concurrent initialization when multiple threads
     * access the value simultaneously.
     *
     * @return the initialized value.
     */
    @Override
    public Object getValue() {
        Object obj = this.value;
        if (obj != UninitializedValue.INSTANCE) {
            return obj;
        }
        Object obj2;
        synchronized (this.lock) {
            obj2 = this.value;
            // Recheck under the lock: another thread may have finished initializing between the
            // first read and acquiring the lock.
            if (obj2 == UninitializedValue.INSTANCE) {
                Producer initializer = this.initializer;
                NullChecks.checkNotNull(initializer);
                // If invoke throws, value and initializer are left unchanged, so the next call
                // retries.
                obj2 = initializer.invoke();
                this.value = obj2;
                // Dropped after use so the producer and what it refers to can be collected; the
                // sentinel check keeps it from being read again.
                this.initializer = null;
            }
        }
        return obj2;
    }

    /**
     * Returns a string representation of the lazy property value, or a placeholder message
     * if the value has not been initialized yet.
     *
     * @return the string representation of the contained value, or "Lazy value not initialized yet."
     * if the value is not yet initialized.
     */
    public String toString() {
        // Calls getValue only once initialized, so printing never starts the computation.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
