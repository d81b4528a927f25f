package account;

/**
 * Outcome of an offer submission together with its message.
 */
public class TradeResult {
	public boolean success = true;
	/**
	 * Starts empty, so the hint-key comparisons on it work before anything is written.
	 */
	public String message = "";
}
