/*
 * Holds two untyped references, fixed at construction.
 */
package app.ui;

public class Pair2 {

	public final Object first;
	public final Object second;

	public Pair2(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

}
