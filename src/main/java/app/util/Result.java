/*
 * Encodes success or failure in a plain Object: success() returns the value itself, while a
 * failure is a Failure wrapping a Throwable. isFailure and exceptionOrNull tell the two apart with
 * an instanceof check. Because of that check, a success value that is itself a Failure reads as a
 * failure.
 */
package app.util;

import checks.ConstructorMarker;
import checks.NullChecks;

import java.io.Serializable;

/**
 * A discriminated union that encapsulates either a success value or a failure exception.
 *
 * It is commonly used as the return type of a function that may succeed or fail,
 * as an alternative to exceptions or null-based error handling.
 *
 * Note: this class does not contain any values directly; a success is the plain value,
 * a failure is wrapped in a [Failure]. Use [isFailure] to determine the type.
 */
public abstract class Result implements Serializable {

    public static final Companion COMPANION = new Companion(null);

    /**
     * Companion object of [Result].
     */
    public static final class Companion {
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public static Object success(Object detail) {
        // No wrapping: the value is returned unchanged.
        return detail;
    }

    public static final Throwable exceptionOrNull(Object obj) {
        // Yields null for any non-Failure, including a null success value.
        return obj instanceof Failure ? ((Failure) obj).exception : null;
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    /**
     * A final class representing a failed result, containing the thrown throwable ([exception]).
     *
     * Note: equality comparison for [Failure] is based on the contained exception.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable th) {
            NullChecks.checkParameter(th, "exception");
            this.exception = th;
        }

        public boolean equals(Object other) {
            // Two failures with equal exceptions compare equal, and hashCode uses the same
            // exception, so the two stay consistent.
            return (other instanceof Failure) && NullChecks.isEqual(this.exception, ((Failure) other).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ")";
        }
    }
}
