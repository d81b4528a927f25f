/*
 * Maps known server error codes and English server messages to localized strings from the app's
 * resources, and falls back to the server text itself.
 */
package app.ui;

import android.content.Context;

import de.pelnevan.comuniodroid.R;

public class ErrorMessages {

    /**
     * Translate the message which is sent by the server
     * 
     * @return the translated String or the unchanged input when nothing matched the translation table.
     */
    public static String translate(Context ctx, String src) {
	String result = src;
	// An empty message means a connection error, and src must not be null.
	if (src.length() == 0) {
	    // getResources resolves the string for the context's current locale.
	    result = ctx.getResources().getString(R.string.connection_error_msg);
	} else if (src.compareTo("TRADABLE_BANNED_FROM_MARKET_HINT") == 0) {
	    result = ctx.getResources().getString(R.string.tradable_banned_from_market_hint);
	} else if (src.compareTo("TRADABLE_HAS_ACCEPTED_OFFER_HINT") == 0) {
	    result = ctx.getResources().getString(R.string.tradable_has_accepted_offer_hint);
	} else if (src.compareTo("TRADABLE_NOT_PUT_ON_MARKET_FURTHER_ALLOWED_HINT") == 0) {
	    result = ctx.getResources().getString(R.string.tradable_not_put_on_market_further_allowed_hint);
	} else if (src.compareTo("SUBSITUTION_NOT_POSSIBLE_DUE_TO_NEGATIVE_BUDGET") == 0) {
	    result = ctx.getResources().getString(R.string.substitution_not_possible_due_to_negative_budget);
	} else if (src.compareTo("TRANSFERS_RUNNING") == 0) {
	    result = ctx.getResources().getString(R.string.transfers_running_hint);
	} else if (src.compareTo("Player belongs not to you.") == 0) {
	    result = ctx.getResources().getString(R.string.NotYourPlayer);
	} else if (src.compareTo("payment not possible, the credit will be exceeded") == 0) {
	    result = ctx.getResources().getString(R.string.BuyoutNotPossibleCredit);
	}
	return result;
    }

}
