/*
 * Holds one layout id as a compile-time constant, so readers inline its value.
 */
package resources;

public abstract class LayoutRes {
    public static final int layoutId = 2131558651;
}
