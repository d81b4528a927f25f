/*
 * Turns server JSON responses into a list of Player objects and reads the team formation
 * ("tactic") that comes with them. The string parse unwraps the object stored under a given key
 * and checks its status. It then hands the "players" or "offers" array to the array parse, which
 * clears the list, maps every key through tagMap and fills one Player per array entry. mergeTrends
 * and SetSystemIfValid work on the results of an earlier parse: the first needs the filled list,
 * the second the captured tactic. All parse variants share the hasError flag that getError
 * reports.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.Player;
import de.pelnevan.comuniodroid.PlayerGameDayInfo;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.data.ExchangeOffer;
import de.pelnevan.comuniodroid.data.SpitchIntegration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParsePlayerList extends JSONParseBase
{
	// ArrayList that gets filled with Player-Objects
	private final ArrayList<Player> players = new ArrayList<Player>();

	// current logged in com-id
	private int comId = -1;
	
	// current selected tactic, if present in the update data
	private int tactic = -1;
	
	/**
	 * When true, a "price" key fills player.value instead of player.offer.
	 */
	public boolean fromSearch = false;

	/**
	 * When true, each matchdayPoints value also overwrites scoreType and last_points; it must be
	 * set before parse to have any effect.
	 */
	private boolean useMatchdayPointsAsLastPoints = false;

	public JSONParsePlayerList()
	{
		// Without account info comId keeps -1, so unowned players keep ownerId -1.
		AccountInfo accountInfo = State.accountInfo;
		if (accountInfo != null)
		{
			this.comId = accountInfo.getComid();
		}
	}

	/**
	 * Converts a JSONObject in the legacy format (only one matchday)
	 * into a Player object.
	 * @param player		Player object into which to write the data.
	 * @param playerData	JSONObject containing the matchday data.
	 */
	private void parseMatchOnlyGameDay(Player player, JSONObject playerData)
	{
		// A fresh PlayerGameDayInfo is created on each call, replacing any earlier one on the
		// player.
		player.matchOnlyGameDayInfo = new PlayerGameDayInfo();
		player.matchOnlyGameDayInfo.gameday = readInt(playerData, "matchday");
		player.matchOnlyGameDayInfo.fieldgoals = readInt(playerData, "goals");
		player.matchOnlyGameDayInfo.penalties = readInt(playerData, "penalties");
		player.matchOnlyGameDayInfo.yellow = readInt(playerData, "yellow");
		player.matchOnlyGameDayInfo.yellowred = readInt(playerData, "yellowred");
		player.matchOnlyGameDayInfo.red = readInt(playerData, "red");
		player.matchOnlyGameDayInfo.sub_in = readInt(playerData, "m_in");
		player.matchOnlyGameDayInfo.sub_out = readInt(playerData, "m_out");

		String statusStr = readString(playerData, "grade_status");
		// The check is case-sensitive, so only a status text that starts with upper-case "FINAL"
		// counts as final.
		player.matchOnlyGameDayInfo.isFinal = (statusStr.startsWith("FINAL"));
		player.matchOnlyGameDayInfo.grade = readString(playerData, "grade");

		// club data may be nested in the matchday object
		try
		{
			// Removing "club" here matters because this runs before the key loop in parse, so the
			// loop never sees the nested object under the club tag. If "club" is not an object,
			// getJSONObject throws, the key stays, and the loop treats it as a plain club name.
			if (playerData.has("club"))
			{
				JSONObject clubData = playerData.getJSONObject("club");
				player.teamId = readInt(clubData, "id");
				player.team = readString(clubData, "name");
				playerData.remove("club");
			}
		}
		catch (JSONException e)
		{
		}
	}

	/**
	 * Saves the four State counts, lets SetSystemIfValid overwrite them, copies the result into
	 * the *Live fields and then restores the saved values, so only the live counts change. With no
	 * tactic and gameType not 1, the live counts simply receive the current counts.
	 */
	public void SetLiveSystemIfValid()
	{
		int numStr = State.numStr;
		int numMid = State.numMid;
		int numDef = State.numDef;
		int numGoa = State.numGoa;
		
		SetSystemIfValid();
		
		State.numStrLive = State.numStr;
		State.numMidLive = State.numMid;
		State.numDefLive = State.numDef;
		State.numGoaLive = State.numGoa;
		
		State.numStr = numStr;
		State.numMid = numMid;
		State.numDef = numDef;
		State.numGoa = numGoa;
	}
	
	/**
	 * gameType 1 always uses 2 strikers and one each of the other positions, whatever the tactic.
	 * Other game types need a tactic, and game types other than 0, 1 and 2 change nothing.
	 */
	public void SetSystemIfValid()
	{	
		if (State.gameType == 1)
		{
			State.numStr = 2;
			State.numMid = 1;
			State.numDef = 1;
			State.numGoa = 1;
			
			return;
		}
		
		if (tactic == -1)
			return;

		if (State.gameType == 0)
		{
			// In gameType 0 there is always exactly one goalkeeper.
			State.numGoa = 1;
			switch (tactic)
			{
			case 0:	State.numDef = 4; State.numMid = 4; State.numStr = 2; break; // 442
			case 1:	State.numDef = 3; State.numMid = 4; State.numStr = 3; break; // 343
			case 2:	State.numDef = 3; State.numMid = 5; State.numStr = 2; break; // 352
			case 3:	State.numDef = 4; State.numMid = 3; State.numStr = 3; break; // 433
			case 4:	State.numDef = 4; State.numMid = 5; State.numStr = 1; break; // 451
			case 5:	State.numDef = 3; State.numMid = 6; State.numStr = 1; break; // 361
			case 6:	State.numDef = 4; State.numMid = 2; State.numStr = 4; break; // 424
			case 7:	State.numDef = 5; State.numMid = 3; State.numStr = 2; break; // 532
			case 8:	State.numDef = 5; State.numMid = 4; State.numStr = 1; break; // 541
			case 9:	State.numDef = 3; State.numMid = 3; State.numStr = 4; break; // 334
			case 10:State.numDef = 4; State.numMid = 6; State.numStr = 0; break; // 460
			case 11:State.numDef = 5; State.numMid = 2; State.numStr = 3; break; // 523
			default:
				// tactic encoded as digits: defenders, midfielders, strikers
				State.numDef = tactic/100;
				State.numMid = (tactic%100)/10;
				State.numStr = (tactic%100)%10;
				break;
			}
		}

		if (State.gameType == 2)
		{
			// In gameType 2 all four counts come from the tactic, goalkeepers included.
			switch (tactic)
			{
			case 0:	State.numStr = 2; State.numMid = 4; State.numDef = 4; State.numGoa = 2; break;
			case 1:	State.numStr = 1; State.numMid = 5; State.numDef = 5; State.numGoa = 1; break;
			case 2:	State.numStr = 3; State.numMid = 3; State.numDef = 3; State.numGoa = 3; break;
			case 3:	State.numStr = 2; State.numMid = 5; State.numDef = 4; State.numGoa = 1; break;
			case 4:	State.numStr = 1; State.numMid = 4; State.numDef = 5; State.numGoa = 2; break;
			default:
				// tactic encoded as digits: strikers, midfielders, defenders, goalkeepers
				State.numStr = tactic/1000;
				State.numMid = (tactic%1000)/100;
				State.numDef = ((tactic%1000)%100)/10;
				State.numGoa = (((tactic%1000)%100)%10);
				break;
			}
		}
	}
	
	/**
	 * Some strings are returned in subtly different formats sometimes.
	 * so do simple field-by-field checks in here.
	 */
	@Override
	public void initializeTagMap()
	{
		// The map is built only once; later calls return at once.
		if (tagMap != null)
			return;

		// Several server spellings map to the same tag. When a response carries more than one of
		// them (e.g. "quote" and "quotedprice"), the key that the JSONObject iterator yields last
		// wins.
		tagMap = new HashMap<String, tagNames>();
		tagMap.put("status", tagNames.status);
		tagMap.put("tradablestatus", tagNames.status);

		tagMap.put("players", tagNames.players);

		tagMap.put("id", tagNames.playerid);
		tagMap.put("playerid", tagNames.playerid);

		tagMap.put("playername", tagNames.playername);
		tagMap.put("name", tagNames.playername);

		tagMap.put("clubid", tagNames.clubid);
		tagMap.put("club_id", tagNames.clubid);
		tagMap.put("clubId", tagNames.clubid);
		
		tagMap.put("club", tagNames.club);
		tagMap.put("clubName", tagNames.club);

		tagMap.put("recommendedprice", tagNames.recommendedprice);

		tagMap.put("quotedprice", tagNames.quotedprice);
		tagMap.put("points", tagNames.points);

		tagMap.put("date", tagNames.date);

		tagMap.put("ownerid", tagNames.ownerid);
		tagMap.put("owner_id", tagNames.ownerid);
		tagMap.put("ownerId", tagNames.ownerid);

		tagMap.put("quote", tagNames.quotedprice);

		tagMap.put("owner", tagNames.owner);
		tagMap.put("ownername", tagNames.owner);
		tagMap.put("ownerName", tagNames.owner);
		tagMap.put("owner_name", tagNames.owner);

		tagMap.put("position", tagNames.position);
		
		tagMap.put("offerid", tagNames.offerId);
		tagMap.put("price", tagNames.offer);

		tagMap.put("fromuserid", tagNames.offerById);
		tagMap.put("fromusername", tagNames.offerBy);

		tagMap.put("datecreated", tagNames.offerDate);
		tagMap.put("datechanged", tagNames.offerDateChange);
		
		tagMap.put("datecreatedLong", tagNames.offerDateLong);
		tagMap.put("tradable_placed", tagNames.offerDateLong);
		tagMap.put("datechangedLong", tagNames.offerDateChangeLong);

		tagMap.put("offerstate", tagNames.offerStatus);
		tagMap.put("offerstatus", tagNames.offerStatus);
		tagMap.put("offer_type", tagNames.offerType); 

		// Offers made by the user reuse the owner tags, so the recipient lands in ownerId/owner.
		tagMap.put("touserid", tagNames.ownerid);
		tagMap.put("tousername", tagNames.owner);
		tagMap.put("purchaseprice", tagNames.purchaseprice);
		tagMap.put("purchase_price", tagNames.purchaseprice);
		tagMap.put("purchasedate", tagNames.purchasedate);
		tagMap.put("purchase_date", tagNames.purchasedate);
		tagMap.put("purchasedays", tagNames.purchasedays);

		tagMap.put("inlineup", tagNames.inlineup);

		tagMap.put("status_info", tagNames.status_info);
		tagMap.put("statusinfo", tagNames.status_info);

		tagMap.put("error", tagNames.error);
		
		// "type", "position" and "pos" all map to position; in parse, "pos" doubles as the lineup
		// index when its value is not a valid position.
		tagMap.put("type", tagNames.position);

		tagMap.put("last_points", tagNames.last_points);
		tagMap.put("lastpoints", tagNames.last_points);

		tagMap.put("isonwatchlist", tagNames.isonwatchlist);
		tagMap.put("on_watchlist", tagNames.isonwatchlist);
		tagMap.put("watched", tagNames.isonwatchlist);
		
		tagMap.put("onexchangemarket", tagNames.onexchangemarket);
		tagMap.put("on_market", tagNames.onexchangemarket);

		tagMap.put("starter", tagNames.inlineup);
		tagMap.put("nextseason", tagNames.nextseason);
		tagMap.put("pos", tagNames.position);
		tagMap.put("tactic", tagNames.tactic);

		tagMap.put("averagePoints", tagNames.avgPoints);
		tagMap.put("hasAcceptedOffer", tagNames.hasAcceptedOffer);		
		
		// ignored values
		tagMap.put("bid", tagNames.ignored);
		tagMap.put("datetime", tagNames.ignored);
		tagMap.put("tradablesDemanded", tagNames.ignored);
		tagMap.put("tradablesOffered", tagNames.ignored);

		// next match data is ignored
		tagMap.put("next_match_id", tagNames.ignored);
		tagMap.put("next_match_guest_id", tagNames.ignored);
		tagMap.put("next_match_guest_name", tagNames.ignored);
		tagMap.put("next_match_home_id", tagNames.ignored);
		tagMap.put("next_match_home_name", tagNames.ignored);
		tagMap.put("next_match_kickoff", tagNames.ignored);
		tagMap.put("last_points_in_my_team", tagNames.ignored);
		tagMap.put("played_games", tagNames.ignored);
		tagMap.put("lockeduntil", tagNames.ignored);
	
		// Legacy matchday values, read in parseMatchOnlyGameDay.
		tagMap.put("matchday", tagNames.ignored);
		tagMap.put("yellow", tagNames.ignored);
		tagMap.put("penalties", tagNames.ignored);
		tagMap.put("m_in", tagNames.ignored);
		tagMap.put("m_out", tagNames.ignored);
		tagMap.put("goals", tagNames.ignored);
		tagMap.put("red", tagNames.ignored);
		tagMap.put("yellowred", tagNames.ignored);
		tagMap.put("grade", tagNames.ignored);
		tagMap.put("grade_status", tagNames.ignored);
		tagMap.put("last_updated", tagNames.ignored);

		tagMap.put("matchdayPoints", tagNames.matchdayPoints);

		tagMap.put("matchStarted", tagNames.matchStarted);
		// 	"matchStatus":	"running" / "finished" / "pre"
		tagMap.put("matchStatus", tagNames.matchStatus);
		
		tagMap.put("isLiveExchangeable", tagNames.liveExchangeable);
	}

	/**
	 * Reads the object stored under status and its "trends" object, which maps player-id strings
	 * to trend ints. Each trend goes to the first player in the current list with that id, found
	 * by a linear scan. It must therefore run after a parse has filled the list, and ids not in
	 * the list are skipped.
	 */
	public void mergeTrends(String status, String status_str, boolean emptyCheck)
	{
		JSONObject json_player_tmp;
		try
		{
			json_player_tmp = new JSONObject(status_str);
			if (!json_player_tmp.has(status))
				return;
			JSONObject jsonData = json_player_tmp.getJSONObject(status);
			JSONObject trends = jsonData.getJSONObject("trends");
			Iterator<String> itPlayers = trends.keys();
		
			while (itPlayers.hasNext())
			{
				String playerId  = itPlayers.next();
				int trendValue = trends.getInt(playerId);
				int playerIdInt = Integer.parseInt(playerId);
				for (int i=0; i < players.size(); ++i)
				{
					if (players.get(i).id == playerIdInt)
					{
						players.get(i).marketValueTrend = trendValue;
						break;
					}
				}
			}
		}
		catch (JSONException e)
		{
			// A missing status key returns silently, but a missing "trends" object or bad JSON
			// lands here and sets the error only when emptyCheck is true.
			Logging.Write("JSONParsePlayer", "offending string:"+status_str);
			if (emptyCheck)
				this.hasError = true;
			return;
		}
	}

	/**
	 * Parses the player list contained in the given JSON object.
	 * @param status key of the JSON object holding the data
	 * @param status_str JSON data
	 * @param emptyCheck true: error if empty, false: no error on empty
	 */
	public void parse(String status, String status_str, boolean emptyCheck)
	{
		JSONObject json_player_tmp =null;

		try
		{
			json_player_tmp = new JSONObject(status_str);
			if (!json_player_tmp.has(status))
				return;
			JSONObject jsonData = json_player_tmp.getJSONObject(status);
			// Without a "status" key the object is either a fault, an offer list or an error
			// message. Each of these except the offer list and the known "no players" texts sets
			// hasError to emptyCheck.
			if (!jsonData.has("status"))
			{
				if (jsonData.has("faultString"))
				{
					Logging.Write("JSONParsePlayer", jsonData.getString("faultString"));
				}
				else if (jsonData.has("offers"))
				{
					parse(jsonData.getJSONArray("offers"), emptyCheck);
					return;
				}
				else if (jsonData.has("error"))
				{
					String errStr = jsonData.getString("error");
					// an empty result is not treated as an error
					if (errStr.equalsIgnoreCase("there are no players.") ||
						errStr.equalsIgnoreCase("no players found"))
					{
						players.clear();
						this.hasError = false;
						return;
					}
					Logging.Write("JSONParsePlayer", errStr);	
				}
				this.hasError = emptyCheck;
				return;
			}
			String playerStatus = jsonData.getString("status");
			// Only an exact "OK" status is parsed; any other value ends with hasError =
			// emptyCheck.
			if (playerStatus.compareTo("OK") == 0)
			{
				parse(jsonData.getJSONArray("players"), emptyCheck);

				if (jsonData.has("tactic"))
				{
					this.tactic = jsonData.getInt("tactic");
				}				
				// Read after "tactic", so "tacticStr" wins when both are present.
				if (jsonData.has("tacticStr"))
				{
					this.tactic = jsonData.getInt("tacticStr");
				}
				
				// Replaces any earlier State.spitchIntegration, and only when State.SpitchEnabled
				// is set.
				if(jsonData.has("promotion") && State.SpitchEnabled)
				{
					State.spitchIntegration = new SpitchIntegration();
					State.spitchIntegration.parse(jsonData.optJSONObject("promotion"));
				}
			}
			else
			{
				this.hasError = emptyCheck;
				return;
			}

		} catch (JSONException e)
		{
			Logging.Write("JSONParsePlayer", "exception");
			if (emptyCheck)
				this.hasError = true;
			return;
		}
	}

	/**
	 * Creates a parser that assigns the given com-id to players without owner.
	 * @param aComId the com-id of the user
	 */
	public JSONParsePlayerList(int aComId)
	{
		super();
		this.comId = aComId;
	}


	/**
	 * Parses a JSON array of players given as string.
	 * @param playerdata Json data.
	 * @param errorOnFailure Whether to set the error state on failure.
	 */
	@Override
	public void parse(String playerdata, boolean errorOnFailure)
	{

		try
		{
			// The array parse catches its own exceptions, so this catch only sees text that is not
			// a valid JSON array.
			parse(new JSONArray(playerdata), errorOnFailure);
		} 
		catch (JSONException e)
		{
			Logging.Write("JSONParsePlayer", "offending string:"+playerdata);
			if (errorOnFailure)
				this.hasError = true;
			return;
		}
		Logging.Write("JSONParsePlayer", "Player: " + playerdata);
	}
	
	/**
	 * Parses the JSON data of player status.
	 * @param players JSONArray with the data of the players.
	 * @param emptyCheck Whether to set the error state on failure.
	 */
	@Override
	public void parse(JSONArray players, boolean emptyCheck)
	{
		// create the tag map on first use
		initializeTagMap();
		// Clearing both here means each call stands alone; the string variant's own error
		// decisions come after this returns.
		this.players.clear();
		this.hasError = false;

		try
		{
			Logging.Write("JSONParsePlayer", "Player: " + players.length());
			for (int i = 0; i < players.length(); i++)
			{
				JSONObject playerData = players.getJSONObject(i);
				final Player player = new Player(this.dateHelper);

				// Player object has a "matchday" node if it has stats for a match
				if (playerData.has("matchday"))
					parseMatchOnlyGameDay(player, playerData);

				Iterator<String> it = playerData.keys();
				while (it.hasNext())
				{
					String key = it.next();
					tagNames tag = tagMap.get(key);

					if (tag == tagNames.ignored)
						continue;

					String value = playerData.getString(key);

					// A value whose text is "null" becomes empty, so number and boolean helpers
					// see an empty string instead.
					if (value.equals("null"))
					{
						value = "";
					}
					
					// Unknown keys are logged and skipped, so new server fields do not stop
					// parsing; "tradableid" and "tradablename" pass through here and are used
					// after the loop.
					if (tag == null)
					{
						Logging.Write("JSONParsePlayer", "tag not known: " + key + " value " + value);
						continue;
					}

					switch (tag)
					{
					case status:
						// An "error" status leaves player.status unchanged; the player is still
						// added if it has an id.
						if (value.equalsIgnoreCase("error"))
						{
							this.hasError = emptyCheck;
							break;
						}
						player.status = Player.ParseStatus(value);
						break;
					case playerid:
						player.id = safeInt(value);
						break;
					case playername:
						try
						{
							byte[] utf8 = value.getBytes("UTF-8");
							player.name = new String(utf8, "UTF-8");
							// Only the &#039; entity is turned into an apostrophe; other HTML
							// entities stay as they are.
							player.name = player.name.replace("&#039;", "\'");
						} catch (UnsupportedEncodingException e) {
							Logging.Write("JSONParsePlayer", "EXCEPTION");
						}
						break;
					case clubid:
						player.teamId = safeInt(value);
						break;
					case club:
						player.team = value;
						break;
					case quotedprice:
						player.value = safeInt(value);
						break;
					case recommendedprice:
						player.price = safeInt(value, -10000);
						break;
					case ownerid:
						player.ownerId = safeInt(value);
						break;
					case owner:
						player.owner = value;
						Logging.Write("JSONParsePlayer", "owner: " + value);
						break;
					case points:
						player.points = safeInt(value, -10000);
						break;
					case last_points:
						// parsed into score type and points
						final Player.ParsedScore ps = new Player.ParsedScore(value);
						player.scoreType = ps.type;
						player.last_points = ps.points;
						Logging.Write("JSONParsePlayer", "lastpoints: " + value);
						break;
					case position:
						final Player.pos pos = Player.ParsePosition(value);
						// For "type" or "position", an unknown value leaves the position
						// unchanged.
						if (pos != Player.pos.inv)
						{
							player.position = pos;
							player.posString = value;
						}
						else
						{
							// "pos" may hold the position in the lineup instead
							if (value.length() > 0 && key.equals("pos"))
							{
								try
								{
									player.posInLineup = Integer.parseInt(value);
								}
								catch (Exception e)
								{
									
								}
							}
						}

						break;
					case date:
						player.date = value;
						break;
					case offerId:
						try
						{
							player.offerId = Long.parseLong(value);
						}
						catch (NumberFormatException e)
						{
							Logging.Write("JSONParsePlayer", "offerid: " + value);
						}
						break;
					case offer:
						if (fromSearch)
							player.value = safeInt(value, -10000);
						else
							player.offer = safeInt(value, -10000);
						break;
					case offerById:
						player.offerById = safeInt(value, -10000);
						break;
					case offerBy:
						player.offerBy = value;
						break;
					case offerDate:
						player.dateOfOffer = value;
						break;
					case offerDateChange:
						player.dateofOfferChange = value;
						break;
					case offerDateLong:
						player.dateOfOfferLong = value;
						break;
					case offerDateChangeLong:
						player.dateofOfferChangeLong = value;
						break;
					case offerStatus:
						// known values: expired, pending, accepted, declined, cancelled, processed, nullified
						if (value.equalsIgnoreCase("expired"))
							player.offerStatus = Player.tra.timeout;
						else if (value.equalsIgnoreCase("pending"))
							player.offerStatus = Player.tra.pending;
						else if (value.equalsIgnoreCase("accepted"))
							player.offerStatus = Player.tra.accepted;
						else if (value.equalsIgnoreCase("declined"))
							player.offerStatus = Player.tra.declined;
						else if (value.equalsIgnoreCase("cancelled"))
							player.offerStatus = Player.tra.canceled;
						else if (value.equalsIgnoreCase("processed"))
							player.offerStatus = Player.tra.processed;
						else if (value.equalsIgnoreCase("nullified"))
							player.offerStatus = Player.tra.nullified;
						else
						{
							player.offerStatusString = value;
							Logging.Write("JSONParsePlayer", value);
						}
						break;
					case purchaseprice:
						player.purchaseprice = safeInt(value, -10000);
						break;
					case purchasedate:
						player.purchasedate = value;
						break;
					case purchasedays:
						player.purchasedays = safeInt(value);
						final Calendar cal = Calendar.getInstance();
						// The long literals keep the millisecond product out of int range: 30 days
						// is 30 × 86,400,000 = 2,592,000,000 ms, more than Integer.MAX_VALUE
						// (2,147,483,647). Example: 3 days moves the current time forward
						// 259,200,000 ms before formatting.
						cal.setTimeInMillis(cal.getTimeInMillis() + player.purchasedays * 24L * 3600L * 1000L);
						player.purchasedatefromdays = dateHelper.dateFormat.format(cal.getTime());
						break;
					case inlineup:
						// "substitute" is handled before the boolean parse, making the player a
						// substitute and not in the lineup.
						if (value.compareToIgnoreCase("substitute") == 0)
						{
							player.inlineup = false;
							player.substitute = true;
						}
						else
						{
							player.substitute = false;
							player.inlineup = safeBoolean(value);
						}
						break;
					case status_info:
						player.status_info = value;
						break;
					case nextseason:
						player.nextseason = safeBoolean(value);
						break;
					case tactic:
						// A per-player tactic overwrites the parser-wide one; the last one read
						// wins.
						this.tactic = safeInt(value);
						break;
					case onexchangemarket:
						// Any numeric value other than 0 counts as on the market.
						player.onmarket = safeInt(value) != 0;
						break;
					case isonwatchlist:
						player.onwatchlist = safeBoolean(value);
						break;
					case offerType:
						player.offerType = value;
						// "buyout" only sets the flag, and "offer" needs nothing more. Any other
						// type is read as an exchange, which needs all three keys to be present.
						if (value.equalsIgnoreCase("buyout"))
						{
							Logging.Write("JSONParsePlayer", "buyout");
							player.paidBuyoutClause = true;
						}
						else if (!value.equalsIgnoreCase("offer"))
						{
							// try to parse exchanges
							if (playerData.has("tradablesDemanded") &&
								playerData.has("tradablesOffered") &&
								playerData.has("price"))
							{
								player.exchangeOffer = new ExchangeOffer(playerData.getJSONArray("tradablesDemanded"),
								                                         playerData.getJSONArray("tradablesOffered"),
								                                         safeInt(playerData.getString("price")));
								// The first demanded player's identity is copied onto this player.
								// Keys iterated after "offer_type", such as playerid or name, can
								// still overwrite it.
								if (player.exchangeOffer.demanded.size() > 0)
								{
									final Player ple = player.exchangeOffer.demanded.get(0); 
									player.team = ple.team;
									player.name = ple.name;
									player.id = ple.id;
									player.teamId = ple.teamId;
								}
							}
						}
						break;
					case avgPoints:
						player.avgPoints = value;
						break;
					case hasAcceptedOffer:
						player.hasAcceptedOffer = safeBoolean(value);
						break;
					case matchdayPoints:
						player.matchdayPoints = new Player.ParsedScore(value);
						Logging.Write("JSONParsePlayer", "matchdaypoints: " + value);
						
						if (useMatchdayPointsAsLastPoints)
						{
							player.scoreType = player.matchdayPoints.type;
							player.last_points = player.matchdayPoints.points;
						}						
						break;
					case matchStarted:
						// Any non-empty value means the match is running, whatever the text says.
						if (value.length() > 0)
							player.live_match_status = Player.lms.LIVE_MATCH_RUNNING;
						break;
					case matchStatus:
						// Values other than "pre", "finished" and "running" leave the live status
						// unchanged.
						if (value.compareTo("pre") == 0)
							player.live_match_status = Player.lms.LIVE_MATCH_PRE;
						else if (value.compareTo("finished") == 0)
							player.live_match_status = Player.lms.LIVE_MATCH_FINISHED;
						else if (value.compareTo("running") == 0)
							player.live_match_status = Player.lms.LIVE_MATCH_RUNNING;
						break;
					case liveExchangeable:
						player.live_exchangeable = safeBoolean(value);
						break;
					case error:
						Logging.Write("JSONParsePlayer", "error: " + value);
						break;
					}
				}
				// players without owner get the current com-id
				if (player.ownerId == -1)
					player.ownerId = comId;

				// fall back to tradableid when no player id was given
				if (player.id == 0 && playerData.has("tradableid"))
				{
					player.id = safeInt(playerData.getString("tradableid"));
				}
				
				if(player.name.length() == 0 && playerData.has("tradablename"))
				{	
					player.name = playerData.getString("tradablename");
				}
				
				// Example: value 2,000,000 with factor 1.5 gives a buyout price of 3,000,000. The
				// int cast truncates any fraction, and the price is only computed while
				// buyoutprice is still negative.
				if (player.buyoutprice < 0 && State.accountInfo != null && State.accountInfo.getComsettings().hasBuyoutClauseFeature)
				{
					if (State.accountInfo.getComsettings().buyout_clause.getBool())
					{
						float buyoutClauseFactor = State.accountInfo.getComsettings().buyout_clause_factor.floatValue();
						player.buyoutprice = (int)(player.value*buyoutClauseFactor);
					}
				}
		
				// add player to list 
				// this might be exchange offers where we cant identify anything
				if (player.id != 0 || player.exchangeOffer != null)
				{
					player.SetDaysLeft();
					this.players.add(player);
				}
			}
		}
		catch (Exception e)
		{
			if (emptyCheck)
			{
				Logging.Write("JSONParsePlayer", "exception");
				this.hasError = true;
			}
		}
	}

	/**
	 * Returns the status of the parsing.
	 * @return Error in parsing data
	 */
	@Override
	public boolean getError()
	{
		// Reflects whichever parse variant ran last, since all of them share this flag.
		return hasError;
	}

	/**
	 * Returns the parsed player list.
	 * @return ArrayList of players with last points and status
	 */
	public ArrayList<Player> getPlayers()
	{
		// Returns the live list, which the next parse clears and refills.
		return this.players;
	}
	
	public void setUseMatchdayPointsAsLastPoints(boolean value)
	{
		this.useMatchdayPointsAsLastPoints = value;
	}
}
