/*
 * Holds one string id as a compile-time constant, so readers inline its value.
 */
package resources;

public abstract class StringRes {
    public static final int stringId = 2131952689;
}
