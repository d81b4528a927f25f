/*
 * Holds one view id as a compile-time constant, so readers inline its value.
 */
package resources;

public abstract class IdRes {
    public static final int viewId = 2131362936;
}
