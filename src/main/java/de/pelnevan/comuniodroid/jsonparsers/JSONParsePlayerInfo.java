/*
 * Fills a caller-supplied Player from player-info JSON. The constructor resets the stats and
 * history holders unless the player already has them. parse, parseArray and parseObject then walk
 * each object: a "1" wrapper is unwrapped and "current" is recursed into. "playerstats",
 * "historic", "externalLinks" and "extendedInfo" go to their own helpers, and every other key is
 * looked up in a shared static tag table and stored in a Player field. The string and array entry
 * points catch exceptions and set hasError, which getError reports. At the end of each object pass
 * hasStats is updated and a buyout price may be derived from the account settings in State.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PlayerGameDayInfo;
import de.pelnevan.comuniodroid.PlayerSeasonHistory;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.DateHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePlayerInfo {
	/**
	 * The tagMap lookup never produces none or error, because they have no entry there; keys whose
	 * constant has no case in parseObject's switch (id, verein, comname and others) reach its
	 * default branch and are only logged.
	 */
	private enum FieldKey {
		none,
		id,
		verein,
		name,
		vorname,
		comname,
		kickerid,
		comunioid,
		compos,
		sportalid,
		sportalpic,
		sportal,
		spox,
		hotnews,
		hotnewsdate,
		hotnewsid,
		transfermarkt,
		weltfussball,
		comnameesc,
		kickerlink,
		comuniolink,
		imagelink,
		logolink,
		qdate,
		qvalue,
		avgGrade,
		avgPoints,
		status,
		status_info,
		last_points,
		is_own_player,
		owner_name,
		owner_id,
		player_on_exchangemarket,
		is_accepting_offer,
		locked_until,
		pos,
		purchase_price,
		price,
		club_id,
		offer_id,
		has_own_offer,
		points,
		recommendedprice,
		paidBuyoutClause,
		buyoutClauseBlockDays,
		buyoutClausePaidBy,
		buyoutClausePaidPrice,
		external_player_comparison_url,
		error
	}

	/**
	 * Set by exceptions in the public entry points or by a "status" field equal to "error", and
	 * never cleared after construction, so it covers every parse call made on this instance.
	 */
	private boolean hasError;
	private Player player;
	/**
	 * Static and shared by all instances; built once by initTagMap, which each entry point calls
	 * before using it.
	 */
	private static HashMap<String, FieldKey> tagMap;
	/**
	 * When true, parseExternalLink drops links named "hot news" (any case); the plain "hotnews"
	 * field is still stored.
	 */
	private boolean skipHotNews;
	private final DateHelper dateHelper = new DateHelper();

	/**
	 * Sums and the gameday map are reset only when the player has no stats, and history only when
	 * it has none, so data kept from an earlier parse survives and the helpers below skip
	 * re-reading it.
	 */
	public JSONParsePlayerInfo(Player player, boolean skipHotNews) {
		hasError = false;
		this.player = player;
		this.skipHotNews = skipHotNews;
		if (!player.hasStats) {
			player.gamedayinfo = new HashMap<>();
			player.sumGoals = 0;
			player.sumPenalties = 0;
			player.sumYellow = 0;
			player.sumYellowRed = 0;
			player.sumRed = 0;
			player.sumGames = 0;
		}
		if (!player.hasHistory) {
			player.seasonHistory = new ArrayList<>();
		}
		player.ClearLists();
	}

	/**
	 * Records whether the current parseObject pass met a "playerstats" array; copied into
	 * player.hasStats at the end of that pass and then reset.
	 */
	private boolean sawStats = false;

	/**
	 * Keys are the JSON field names, and some differ from their constant: "date" maps to qdate,
	 * "quote" to qvalue, "isOwnPlayer" to is_own_player, "offerid" to offer_id.
	 */
	private void initTagMap() {
		if (tagMap == null) {
			tagMap = new HashMap<>();
			tagMap.put("id", FieldKey.id);
			tagMap.put("verein", FieldKey.verein);
			tagMap.put("name", FieldKey.name);
			tagMap.put("vorname", FieldKey.vorname);
			tagMap.put("comname", FieldKey.comname);
			tagMap.put("kickerid", FieldKey.kickerid);
			tagMap.put("comunioid", FieldKey.comunioid);
			tagMap.put("compos", FieldKey.compos);
			tagMap.put("sportalid", FieldKey.sportalid);
			tagMap.put("sportal", FieldKey.sportal);
			tagMap.put("spox", FieldKey.spox);
			tagMap.put("sportalpic", FieldKey.sportalpic);
			tagMap.put("hotnews", FieldKey.hotnews);
			tagMap.put("hotnewsdate", FieldKey.hotnewsdate);
			tagMap.put("hotnewsid", FieldKey.hotnewsid);
			tagMap.put("transfermarkt", FieldKey.transfermarkt);
			tagMap.put("weltfussball", FieldKey.weltfussball);
			tagMap.put("comnameesc", FieldKey.comnameesc);
			tagMap.put("kickerlink", FieldKey.kickerlink);
			tagMap.put("comuniolink", FieldKey.comuniolink);
			tagMap.put("imagelink", FieldKey.imagelink);
			tagMap.put("logolink", FieldKey.logolink);
			tagMap.put("date", FieldKey.qdate);
			tagMap.put("quote", FieldKey.qvalue);
			tagMap.put("avgGrade", FieldKey.avgGrade);
			tagMap.put("avgPoints", FieldKey.avgPoints);
			tagMap.put("status", FieldKey.status);
			tagMap.put("status_info", FieldKey.status_info);
			tagMap.put("last_points", FieldKey.last_points);
			tagMap.put("isOwnPlayer", FieldKey.is_own_player);
			tagMap.put("ownerName", FieldKey.owner_name);
			tagMap.put("ownerId", FieldKey.owner_id);
			tagMap.put("playerOnExchangemarket", FieldKey.player_on_exchangemarket);
			tagMap.put("isAcceptingOffer", FieldKey.is_accepting_offer);
			tagMap.put("lockedUntil", FieldKey.locked_until);
			tagMap.put("pos", FieldKey.pos);
			tagMap.put("purchase_price", FieldKey.purchase_price);
			tagMap.put("price", FieldKey.price);
	        tagMap.put("club_id", FieldKey.club_id);
	        tagMap.put("offerid", FieldKey.offer_id);
	        tagMap.put("hasOwnOffer", FieldKey.has_own_offer);
			tagMap.put("points", FieldKey.points);
			tagMap.put("recommendedprice", FieldKey.recommendedprice);
			tagMap.put("paidBuyoutClause", FieldKey.paidBuyoutClause);
			tagMap.put("buyoutClauseBlockDays", FieldKey.buyoutClauseBlockDays);
			tagMap.put("buyoutClausePaidBy", FieldKey.buyoutClausePaidBy);
			tagMap.put("buyoutClausePaidPrice", FieldKey.buyoutClausePaidPrice);
			tagMap.put("external_player_comparison_url", FieldKey.external_player_comparison_url);
		}
	}

	/**
	 * A missing "dob" or "nationality" throws and skips every field after it, while missing
	 * numeric fields become 0 through getIntField.
	 */
	private void parseExtendedInfo(JSONObject jsonObject) {
		try {
			player.birthday = dateHelper.formatAnyDate(jsonObject.getString("dob"), dateHelper.dateFormatWithYear);
			player.nationality = jsonObject.getString("nationality");
			player.heightcm = getIntField(jsonObject, "height");
			player.weight = getIntField(jsonObject, "weight");
			player.jerseyNumber = getIntField(jsonObject, "jerseyNumber");
		} catch (JSONException e) {
			Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
		}
	}

	/**
	 * "comanalytics" is matched in any case, but "external_player_comparison_url" only in exact
	 * case; that name goes to its own Player field instead of the link list.
	 */
	private void parseExternalLink(JSONObject json) {
		try {
			String name = json.getString("name");
			String url = json.getString("url");
			if (name.compareToIgnoreCase("comanalytics") == 0)
				return;
			if (skipHotNews && name.compareToIgnoreCase("hot news") == 0)
				return;
			if (name.compareTo("external_player_comparison_url") == 0) {
				player.external_player_comparison_url = url;
				return;
			}
			player.AddOrReplaceLink(name, url);
		} catch (JSONException e) {
			Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
		}
	}

	/**
	 * Returns early when stats are kept, because the constructor then left the sums untouched and
	 * adding again would double-count them.
	 */
	private void parseGameDay(JSONObject jsonObject) {
		if (player.hasStats) // only get info if there are no stats saved
			return;

		try {
			PlayerGameDayInfo pgdi = new PlayerGameDayInfo();
			pgdi.gameday = getIntField(jsonObject, "gameday");
			pgdi.fieldgoals = getIntField(jsonObject, "fieldgoals");
			pgdi.penalties = getIntField(jsonObject, "penalties");
			pgdi.points = getIntField(jsonObject, "points");
			pgdi.yellow = getIntField(jsonObject, "yellow");
			pgdi.owngoals = getIntField(jsonObject, "owngoals");
			pgdi.grade = jsonObject.getString("grade");
			pgdi.sub_in = getIntField(jsonObject, "sub_in");
			pgdi.sub_out = getIntField(jsonObject, "sub_out");
			pgdi.yellowred = getIntField(jsonObject, "yellowred");
			pgdi.red = getIntField(jsonObject, "red");
			pgdi.home_name = jsonObject.getString("home_name");
			pgdi.guest_name = jsonObject.getString("guest_name");
			pgdi.home_id = getIntField(jsonObject, "home_id");
			pgdi.guest_id = getIntField(jsonObject, "guest_id");
			// The presence of "assists" marks an extended record; only then are assists, saved
			// penalties and clean sheets read and added to the player sums.
			if (jsonObject.has("assists")) {
				pgdi.extended = true;
				pgdi.assists = getIntField(jsonObject, "assists");
				pgdi.penalties_saved = getIntField(jsonObject, "penalties_saved");
				pgdi.clean_sheet = getIntField(jsonObject, "clean_sheet");

				player.sumAssists = player.sumAssists + pgdi.assists;
				player.sumPenaltiesSaved = player.sumPenaltiesSaved + pgdi.penalties_saved;
				player.sumCleanSheet = player.sumCleanSheet + pgdi.clean_sheet;
			}

			// Padding makes string order match numeric order for gamedays up to 99: 7 becomes
			// "07", which sorts before "12".
			String key = Integer.toString(pgdi.gameday); // gamedays
			if (key.length() < 2)
				key = "0" + key; // for this key to be sorted automatically

			// A repeated gameday gets a numeric suffix: if "07" exists the record goes under
			// "071", then "072", all sorting between "07" and "08".
			String baseKey = key;
			int i = 1;
			while (player.gamedayinfo.containsKey(key)) { // make duplicate gamedays unique
				key = baseKey + i;
				i++;
			}

			player.gamedayinfo.put(key, pgdi);
			// update player stats
			player.sumGoals += pgdi.fieldgoals;
			player.sumPenalties += pgdi.penalties;
			player.sumYellow += pgdi.yellow;
			player.sumYellowRed += pgdi.yellowred;
			player.sumRed += pgdi.red;

			// Counts every gameday record parsed, including duplicates.
			player.sumGames += 1;
		} catch (JSONException e) {
			Logging.Write("JSONParsePlayerInfo", "exception parsing gameday");
		}
	}

	/**
	 * Returns early when history is kept; parseObject sets hasHistory after the "historic" array,
	 * so a later object in the same parse does not append the seasons again.
	 */
	private void parseSeasonHistory(JSONObject jsonObject) {
		if (player.hasHistory) // only get info if there is no history saved
			return;

		try {
			PlayerSeasonHistory psh = new PlayerSeasonHistory();
			psh.season = jsonObject.getString("season");
			psh.points = getIntField(jsonObject, "points");
			psh.eventId = getIntField(jsonObject, "eventId");
			player.seasonHistory.add(psh);
		} catch (JSONException e) {
			Logging.Write("JSONParsePlayerInfo", "exception parsing season history");
		}
	}

	/**
	 * Any exception, including malformed text, is caught here and only sets hasError.
	 */
	public void parse(String response) {
		initTagMap();
		try {
			JSONObject jObject = new JSONObject(response);
			parseObject(jObject);
		} catch (Exception e) {
			Logging.Write("JSONParsePlayerInfo", "exception");
			hasError = true;
		}
	}

	public void parseArray(String response) {
		initTagMap();
		try {
			Logging.Write("response " + response);
			JSONArray jArray = new JSONArray(response);
			parseArray(jArray);
		} catch (Exception e) {
			Logging.Write("JSONParsePlayerInfo", "exception");
			hasError = true;
		}
	}

	/**
	 * Unlike the string entry points, this throws JSONException to its caller. When a "1" key
	 * exists, only that nested object is parsed and its sibling keys are ignored.
	 */
	public void parseObject(JSONObject jObject) throws JSONException {
		if (jObject.has("1")) {
			jObject = jObject.getJSONObject("1");
			parseObject(jObject);
		} else {
			initTagMap();
			Iterator<String> keys = jObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equalsIgnoreCase("current")) {
					// The recursive call runs the end-of-pass steps (hasStats, buyout price) for
					// the nested object as well.
					parseObject(jObject.getJSONObject("current"));
				} else if (key.equalsIgnoreCase("playerstats")) {
					JSONArray ar = jObject.getJSONArray("playerstats");

					for (int i = 0; i < ar.length(); i++) {
						parseGameDay(ar.getJSONObject(i));
					}
					// Set even for an empty array, so hasStats becomes true and later parses skip
					// stats.
					sawStats = true;
				} else if (key.equalsIgnoreCase("historic")) {
					JSONArray ar = jObject.getJSONArray("historic");

					for (int i = 0; i < ar.length(); i++) {
						parseSeasonHistory(ar.getJSONObject(i));
					}
					// Set even when the array is empty or some entries failed to parse.
					player.hasHistory = true;
				} else if (key.equalsIgnoreCase("externalLinks")) {
					// An array value is skipped here, because getJSONObject would throw on it and
					// abort every remaining key of this object.
					if (jObject.optJSONArray("externalLinks") != null)
						continue; // skip if it is an array
					JSONObject jo = jObject.getJSONObject("externalLinks");

					Iterator<String> keys2 = jo.keys();
					while (keys2.hasNext()) {
						String key2 = keys2.next();
						JSONObject link = jo.getJSONObject(key2);
						parseExternalLink(link);
					}
				} else if (key.equalsIgnoreCase("extendedInfo")) {
					if (jObject.optJSONArray("extendedInfo") != null)
						continue; // skip if it is an array
					JSONObject jo = jObject.getJSONObject("extendedInfo");
					parseExtendedInfo(jo);
				} else {
					// Unknown keys are logged and ignored; each known value is read as a string
					// and converted in its case.
					FieldKey tag = tagMap.get(key);
					if (tag == null) {
						Logging.Write("JSONParsePlayerInfo", "tag not known! " + key);
					} else {
						String value = jObject.getString(key);
						switch (tag) {
						case vorname:
							player.vorname = value;
							break;
						case name:
							player.sname = value;
							break;
						case qdate:
							// The "date" and "quote" keys each append to their own list; nothing
							// in this method pairs them.
							player.AddQuoteDate(dateHelper.formatAnyDate(value, dateHelper.dateFormat));
							break;
						case qvalue:
							player.AddQuoteValue(parseIntOrZero(value));
							break;
						case sportal:
							player.AddOrReplaceLink("sportal.de", value);
							break;
						case spox:
							player.AddOrReplaceLink("spox.com", value);
							break;
						case transfermarkt:
							player.AddOrReplaceLink("transfermarkt.de", value);
							break;
						case weltfussball:
							player.AddOrReplaceLink("weltfussball.de", value);
							break;
						case kickerlink:
							Logging.Write("JSONParsePlayerInfo", "ignoring kickerlink");
							break;
						case hotnews:
							player.hotnews = value;
							break;
						case hotnewsdate:
							player.hotnewsdate = value;
							break;
						case hotnewsid:
							player.hotnewsid = value;
							break;
						case avgGrade:
							player.avgGrade = value;
							break;
						case avgPoints:
							player.avgPoints = value;
							break;
						// An "error" status sets hasError and leaves player.status unchanged.
						case status:
							if (value.equalsIgnoreCase("error"))
								hasError = true;
							else {
								player.status = Player.ParseStatus(value);
							}
							break;
						case status_info:
							player.status_info = value;
							break;
						// The marker decides the score type: "5*" gives substitute and 5, "(3)"
						// gives scoredbutnotinlineup and 3, "-" gives didnotscore and 0, and "7"
						// gives scored and 7. An unparsable rest leaves last_points unchanged.
						case last_points:
							if (value.contains("*")) {
								player.scoreType = Player.scoretype.substitute;
								value = value.replace("*", "");
							} else if (value.contains("(")) {
								player.scoreType = Player.scoretype.scoredbutnotinlineup;
								value = value.replace("(", "");
								value = value.replace(")", "");
							} else {
								if (value.compareTo("-") == 0) {
									player.scoreType = Player.scoretype.didnotscore;
									value = "0";
								} else
									player.scoreType = Player.scoretype.scored;
							}
							try {
								player.last_points = Integer.parseInt(value);
							} catch (NumberFormatException e) {
								Logging.Write("JSONParsePlayerInfo", "lastpoints: " + value);
							}
							Logging.Write("JSONParsePlayerInfo", "lastpoints: " + value);
							break;
						// Known but not stored, so they are neither logged as unknown nor reach
						// the default branch.
						case is_own_player:
							break;
						case owner_name:
							player.owner = value;
							break;
						case owner_id:
							player.ownerId = parseIntOrZero(value);
							break;
						case player_on_exchangemarket:
							player.onmarket = parseBoolean(value);
							break;
						case is_accepting_offer:
							player.isAcceptingOffer = parseBoolean(value);
							break;
						case locked_until:
							break;
						case pos:
							player.position = Player.ParsePosition(value);
							break;
						case purchase_price:
							// An unparsable value yields -10000 instead of 0; the price, points
							// and recommendedprice cases behave the same way.
							player.purchaseprice = parseIntOr(value, -10000);
							break;
						case price:
							player.value = parseIntOr(value, -10000);
							break;
						case club_id:
							player.teamId = parseIntOrZero(value);
							break;
						case offer_id:
							// A bad value keeps the previous offerId; it is parsed as a long.
							player.offerId = parseLongOr(value, player.offerId);
							break;
						case has_own_offer:
							player.hasOwnOffer = parseBoolean(value);
							break;
						case points:
							player.points = parseIntOr(value, -10000);
							break;
						case recommendedprice:
							player.price = parseIntOr(value, -10000);
							break;
						case paidBuyoutClause:
							player.paidBuyoutClause = parseBoolean(value);
							break;
						case buyoutClauseBlockDays:
							player.buyoutClauseBlockDays = parseIntOrZero(value);
							break;
						case buyoutClausePaidBy:
							player.buyoutClausePaidBy = parseIntOrZero(value);
							break;
						case buyoutClausePaidPrice:
							player.buyoutClausePaidPrice = parseIntOrZero(value);
							break;
						case external_player_comparison_url:
							player.external_player_comparison_url = value;
							break;
						default:
							Logging.Write("JSONParsePlayerInfo", "ignore: " + key + " " + value);
						}
					}
				}
			}
			// Runs after every key, so the buyout calculation below sees this pass's price
			// whatever the key order.
			if (sawStats)
				player.hasStats = true;
			sawStats = false;

			AccountInfo accountInfo = State.accountInfo;
			// A buyout price is derived only if none is set yet (negative), account info exists,
			// the feature is available and switched on, and the clause is unpaid. For example, a
			// value of 1,000,000 with factor 1.5 gives 1,500,000, truncated to an int.
			if (player.buyoutprice < 0 && accountInfo != null && accountInfo.getComsettings().hasBuyoutClauseFeature
					&& State.accountInfo.getComsettings().buyout_clause.getBool() && !player.paidBuyoutClause) {
				float buyoutClauseFactor = State.accountInfo.getComsettings().buyout_clause_factor.floatValue();
				player.buyoutprice = (int) (player.value * buyoutClauseFactor);
			}
		}
	}

	/**
	 * Walks from the last element to the first; with 3 entries it reads indices 2, 1 and 0, so the
	 * oldest quote is appended first. An exception stops the loop, keeps the entries already added
	 * and sets hasError.
	 */
	public void parseQuoteHistoryArray(JSONArray jArray) {
		try {
			for (int i = 0; i < jArray.length(); i++) { // newest is on top
				JSONObject quote = jArray.getJSONObject(jArray.length() - i - 1);

				player.AddQuoteStatus(Player.ParseStatus(quote.getString("status")));
				player.AddQuoteDate(dateHelper.formatAnyDate(quote.getString("tick"), dateHelper.dateFormat));
				player.AddQuoteValue(parseIntOrZero(quote.getString("quote")));
			}
		} catch (Exception e) {
			Logging.Write("JSONParsePlayerInfo", "exception");
			hasError = true;
		}
	}

	/**
	 * Every element is parsed into the same Player; the first failure stops the remaining elements
	 * and sets hasError.
	 */
	public void parseArray(JSONArray jArray) {
		initTagMap();
		try {
			for (int i = 0; i < jArray.length(); i++) {
				parseObject(jArray.getJSONObject(i));
			}
		} catch (Exception e) {
			Logging.Write("JSONParsePlayerInfo", "exception");
			hasError = true;
		}
	}

	/**
	 * A missing or non-integer field returns 0, which looks the same as a real 0.
	 */
	private int getIntField(JSONObject jo, String key) {
		int val = 0;
		try {
			val = jo.getInt(key);
		} catch (JSONException e) {
			// nothing if it fails
		}
		return val;
	}

	/**
	 * Only "true" (any case) or "1" give true; "false", "0", "yes" and unparsable text give false.
	 */
	private boolean parseBoolean(String value) {
		return value.equalsIgnoreCase("true") ||parseIntOrZero(value) == 1;
	}

	private int parseIntOrZero(String value) {
		return parseIntOr(value, 0);
	}

	/**
	 * Any parse failure, including null or overflow, returns the given default.
	 */
	private int parseIntOr(String value, int i) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e){
			// keep default
		}
		return i;
	}
	private long parseLongOr(String value, long i) {
		try {
			return Long.parseLong(value);
		} catch (Exception e){
			// keep default
		}
		return i;
	}

	/**
	 * Reports hasError.
	 */
	public boolean getError() {
		return hasError;
	}
}
