/*
 * Creates Failure results and rethrows their exception.
 */
package app.util;

import checks.NullChecks;

public abstract class ResultKt {
    public static final Object failure(Throwable th) {
        NullChecks.checkParameter(th, "exception");
        return new Result.Failure(th);
    }

    public static final void throwOnFailure(Object obj) {
        if (obj instanceof Result.Failure) {
            // sneakyThrow always throws, so the outer throw never runs; it only marks the branch
            // as ending, and checked exceptions escape undeclared.
            throw sneakyThrow(((Result.Failure) obj).exception);
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
