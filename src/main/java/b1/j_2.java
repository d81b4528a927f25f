/*
 * Builds a new i_2 on each get() call from three stored objects. get() calls get() on each one,
 * casts the results to Context and two k1.a_2, and passes them to the static c. The static a only
 * wraps the constructor.
 */
package b1;

import android.content.Context;

public final class j_2 implements c1.b_2 {
    private final c3.a_2 a;
    private final c3.a_2 b;
    private final c3.a_2 c;

    public j_2(c3.a_2 contextProvider, c3.a_2 firstProvider, c3.a_2 secondProvider) {
        a = contextProvider;
        this.b = firstProvider;
        this.c = secondProvider;
    }

    public static j_2 a(c3.a_2 contextProvider, c3.a_2 firstProvider, c3.a_2 secondProvider) {
        return new j_2(contextProvider, firstProvider, secondProvider);
    }

    public static i_2 c(Context context, k1.a_2 first, k1.a_2 second) {
        return new i_2(context, first, second);
    }

    @Override
    public i_2 get() {
        // No instance is cached, so every call constructs a new i_2.
        return c((Context) a.get(), (k1.a_2) b.get(), (k1.a_2) c.get());
    }
}
