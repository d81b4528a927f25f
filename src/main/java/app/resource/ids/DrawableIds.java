/*
 * Holds four constant int ids in an abstract class used only as a namespace.
 */
package app.resource.ids;

public abstract class DrawableIds {
	public static final int iconPrimary = 0x7f020020;
	public static final int iconSecondary = 0x7f020021;
	public static final int iconTertiary = 0x7f020022;
	public static final int iconQuaternary = 0x7f020023;

}
