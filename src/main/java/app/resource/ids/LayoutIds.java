/*
 * Holds three constant int ids in an abstract namespace class.
 */
package app.resource.ids;

public abstract class LayoutIds {
  public static final int layoutFirst = 0x7f0b0002;
  public static final int layoutSecond = 0x7f0b002c;
  public static final int layoutThird = 0x7f0b0038;

}
