package app.bookmaker;

public abstract class OfferBase extends TrackedLinkStarter {

	/**
	 * Subclasses get no context or link here; both references are null.
	 */
	protected OfferBase() {
		super( null, null, 0 );
	}
}
