/*
 * Builds a new k_2 on each get() call from a Context and an i_2, taken from the two stored objects
 * in the same way as j_2.
 */
package b1;

import android.content.Context;

public final class l_2 implements c1.b_2 {
    private final c3.a_2 a;
    private final c3.a_2 b;

    public l_2(c3.a_2 contextProvider, c3.a_2 instanceProvider) {
        a = contextProvider;
        this.b = instanceProvider;
    }

    public static l_2 a(c3.a_2 contextProvider, c3.a_2 instanceProvider) {
        return new l_2(contextProvider, instanceProvider);
    }

    public static k_2 c(Context context, Object instance) {
        // c accepts any Object and casts it to i_2, so a value of another type throws
        // ClassCastException here.
        return new k_2(context, (i_2) instance);
    }

    @Override
    public k_2 get() {
        return c((Context) a.get(), b.get());
    }
}
