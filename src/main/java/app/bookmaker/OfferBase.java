/*
 * Abstract base that adds title and content text to a TrackedLinkStarter built with a null context
 * and URL.
 */
package app.bookmaker;

public abstract class OfferBase extends TrackedLinkStarter {
	public String title = "";
	public String content = "";

	protected OfferBase() {
		super( null, null, 0 );
	}
}
