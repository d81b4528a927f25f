/*
 * Models a trade offer between two users: the players on each side plus a signed price, parsed
 * from JSON with PlayerJsonParser and stored through AppSession.copyPlayers. toHtml renders two
 * blocks: the sender's name over the offered players and any positive price, then the recipient's
 * name over the demanded players and any negative price shown as its absolute value.
 */
package app.bookmaker;

import java.util.ArrayList;

import app.parse.PlayerJsonParser;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeOffer {

	public int price = 0;
	public ArrayList demandedTradables = new ArrayList();
	public ArrayList offeredTradables = new ArrayList();
	private String recipient = "";
	private String sender = "";

	/**
	 * sender and recipient stay empty strings with this constructor; a null array leaves that list
	 * empty.
	 */
	public ExchangeOffer(JSONArray demandedArray, JSONArray offeredArray, int price) {
		PlayerJsonParser playerParser = new PlayerJsonParser();

		if (demandedArray != null) {
			playerParser.parsePlayers(demandedArray, false);
			this.demandedTradables = AppSession.copyPlayers(playerParser.getPlayers());
		}
		if (offeredArray != null) {
			playerParser.parsePlayers(offeredArray, false);
			this.offeredTradables = AppSession.copyPlayers(playerParser.getPlayers());
		}
		this.price = price;
	}

	public String toHtml() {
		Player tradable;

		StringBuilder receivedItems = new StringBuilder();
		StringBuilder givenItems = new StringBuilder();

		// A zero price is left out; e.g. price -500 puts "500 + " before the demanded names, and
		// price 500 puts "500 + " before the offered names.
		if (this.price != 0) {
			if (this.price < 0) {
				givenItems.append(-this.price);
				givenItems.append(" + ");
			} else {
				receivedItems.append(this.price);
				receivedItems.append(" + ");
			}
		}

		for (int i = 0; i < this.offeredTradables.size(); i++) {
			tradable = (Player) this.offeredTradables.get(i);
			receivedItems.append(tradable.displayName);
			// A comma goes only between names, never after the last.
			if (i != this.offeredTradables.size() - 1) {
				receivedItems.append(", ");
			}
		}
		for (int i = 0; i < this.demandedTradables.size(); i++) {
			tradable = (Player) this.demandedTradables.get(i);
			givenItems.append(tradable.displayName);
			if (i != this.demandedTradables.size() - 1) {
				givenItems.append(", ");
			}
		}

		String result = "<b>" + this.sender + "</b>" + ":<br/>" + receivedItems.toString() + "<br/><b>" + this.recipient + "</b>:<br/>" + givenItems.toString();
		return result;
	}

	/**
	 * Missing player arrays leave those lists empty, but price, "to" and "from" are required; a
	 * JSONException is logged and leaves every field after the failing one at its default.
	 */
	public ExchangeOffer(JSONObject offerObject) {
		try {
			PlayerJsonParser playerParser = new PlayerJsonParser();
			if (offerObject.has("demandedTradables")) {
				playerParser.parsePlayers(offerObject.getJSONArray("demandedTradables"), false);
				this.demandedTradables = AppSession.copyPlayers(playerParser.getPlayers());
			}

			if (offerObject.has("offeredTradables")) {
				playerParser.parsePlayers(offerObject.getJSONArray("offeredTradables"), false);
				this.offeredTradables = AppSession.copyPlayers(playerParser.getPlayers());
			}
			this.price = offerObject.getInt("price");
			this.recipient = offerObject.getString("to");
			this.sender = offerObject.getString("from");
		} catch (JSONException ex) {
			Logging.Write("exchange offer parse exception.");
		}
	}
}
