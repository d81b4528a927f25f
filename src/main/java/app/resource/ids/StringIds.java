/*
 * Holds one constant int id in an abstract namespace class.
 */
package app.resource.ids;

public abstract class StringIds {
	public static final int stringPrimary = 0x7f110003;

}
