/*
 * Fills an AccountInfo and several static State flags from the account JSON the server returns at
 * login. The public entry points first store the target AccountInfo in a field. parseAccountInfo
 * then walks the top-level keys and hands a nested "community" object to parseCommunitySettings.
 * parseCommunityInfo runs only that community step, on a raw JSON string. Failures are never
 * thrown to the caller: they are logged and recorded in the error field, which callers read
 * afterwards through getErrorString. The error field is never reset, so a reused instance keeps
 * the message from an earlier call.
 */
package de.pelnevan.comuniodroid.jsonparsers;

import de.pelnevan.comuniodroid.AccountInfo;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.State;
import de.pelnevan.comuniodroid.compat.DateHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParseLogin
{
	/**
	 * Holds the server's "error" value, or "error" after any caught exception; stays empty when
	 * nothing went wrong.
	 */
	private String error = "";
	/**
	 * Assigned by every public entry point before the private parsers run, which use it without a
	 * null check.
	 */
	private AccountInfo accountInfo = null;
	
	/**
	 * Copies each recognised key into the community settings of accountInfo, matching names
	 * case-insensitively and ignoring unknown keys. Most fields convert their own text through
	 * setFromString. A value that getString cannot deliver is skipped, so one bad entry does not
	 * stop the remaining keys.
	 */
	private void parseCommunitySettings(JSONObject json)
	{
		Iterator<String> iter = json.keys();
	    
		while (iter.hasNext()) 
		{
			String key = iter.next();
			String value;
			
			try
			{
				value = json.getString(key);
			} 
			catch (JSONException e)
			{
				continue;
			}
			
			if(key.equalsIgnoreCase("id"))
			{
				// parseIntOrZero turns a non-numeric id into 0 instead of throwing out of the
				// loop.
				accountInfo.getComsettings().communityid = parseIntOrZero(value);
			}
			else if(key.equalsIgnoreCase("name"))
			{
				accountInfo.getComsettings().communityname = value;
			}
			else if(key.equalsIgnoreCase("type"))
			{
				accountInfo.getComsettings().communitytype.setFromString(value);
			}
			else if(key.equalsIgnoreCase("password"))
			{
				accountInfo.getComsettings().communitypass = value;
			}
			else if(key.equalsIgnoreCase("private"))
			{
				accountInfo.getComsettings().privateLeague.setFromString(value);
			}
			else if(key.equalsIgnoreCase("language"))
			{
				accountInfo.getComsettings().language.setFromString(value);
			}
			else if(key.equalsIgnoreCase("description"))
			{
				accountInfo.getComsettings().description = value;
			}
			else if(key.equalsIgnoreCase("salaries"))
			{
				accountInfo.getComsettings().salaries.setFromString(value);
			}
			else if(key.equalsIgnoreCase("public_transaction_values"))
			{
				accountInfo.getComsettings().public_transaction_values.setFromString(value);
			}
			else if(key.equalsIgnoreCase("locked"))
			{
				accountInfo.getComsettings().locked.setFromString(value);
			}
			else if(key.equalsIgnoreCase("max_days_offers_are_pending"))
			{
				accountInfo.getComsettings().max_days_offers_are_pending.setFromString(value);
			}
			else if(key.equalsIgnoreCase("max_days_offers_are_pending_users"))
			{
				accountInfo.getComsettings().max_days_offers_are_pending_users.setFromString(value);
			}
			else if(key.equalsIgnoreCase("tradables_on_exchangemarket"))
			{
				accountInfo.getComsettings().tradables_on_exchangemarket.setFromString(value);
			}
			else if(key.equalsIgnoreCase("players_tradables_on_exchangemarket"))
			{
				accountInfo.getComsettings().players_tradables_on_exchangemarket.setFromString(value);
			}
			else if(key.equalsIgnoreCase("max_tradables_per_user"))
			{
				accountInfo.getComsettings().max_tradables_per_user.setFromString(value);
			}
			else if(key.equalsIgnoreCase("injured_tradable_offer_factor"))
			{
				accountInfo.getComsettings().injured_tradable_offer_factor.setFromString(value);
			}
			else if(key.equalsIgnoreCase("sales_ban"))
			{
				accountInfo.getComsettings().sales_ban.setFromString(value);
			}
			else if(key.equalsIgnoreCase("sales_ban_pro_offers"))
			{
				accountInfo.getComsettings().sales_ban_pro_offers.setFromString(value);
			}
			else if(key.equalsIgnoreCase("second_highest_offers"))
			{
				accountInfo.getComsettings().second_highest_offers.setFromString(value);
			}
			else if(key.equalsIgnoreCase("players_member_per_club"))
			{
				accountInfo.getComsettings().players_member_per_club.setFromString(value);
			}
			else if(key.equalsIgnoreCase("tradablechange"))
			{
				accountInfo.getComsettings().tradablechange.setFromString(value);
			}
			else if(key.equalsIgnoreCase("creditfactor"))
			{
				accountInfo.getComsettings().creditFactor.setFromString(value);
			}
			else if(key.equalsIgnoreCase("new_members"))
			{
				accountInfo.getComsettings().newMembers.setFromString(value);
			}
			else if(key.equalsIgnoreCase("nextseason") || key.equalsIgnoreCase("next_season"))
			{
				// Both spellings of the key fill the same field.
				accountInfo.getComsettings().nextSeason.setFromString(value);
			}
			else if(key.equalsIgnoreCase("buyout_clause"))
			{
				accountInfo.getComsettings().buyout_clause.setFromString(value);
				// The key's presence alone marks the feature as available, whatever its value.
				accountInfo.getComsettings().hasBuyoutClauseFeature = true;
			}
			else if(key.equalsIgnoreCase("buyout_clause_factor"))
			{
				accountInfo.getComsettings().buyout_clause_factor.setFromString(value);
			}
			else if(key.equalsIgnoreCase("buyout_clause_trade_lock"))
			{
				accountInfo.getComsettings().buyout_clause_trade_lock.setFromString(value);
			}
		}
	}
	
	/**
	 * Unlike the community parser, a getString or parseInt failure here throws out of the loop, so
	 * keys not yet visited are left unapplied; parse catches the exception. The two State flags
	 * are cleared first so that values from an earlier login do not linger when the response omits
	 * their keys.
	 */
	private void parseAccountInfo(JSONObject jObj) throws JSONException
	{		
		Iterator<String> iter = jObj.keys();
		
		State.sponsoredplayingfieldEnabled = false;
		State.setlivepointsForOwnPlayersBasic(false);
	    
		while (iter.hasNext()) 
		{
			String key = iter.next();
			
			// Handled before getString because this value is an object, not a scalar.
			if(key.equalsIgnoreCase("community"))
			{
				JSONObject jObj0 = jObj.getJSONObject(key);
				parseCommunitySettings(jObj0);
				continue;
			}
			
			String value = jObj.getString(key);
			// Every scalar key and value goes to the log, including any password or code fields.
			Logging.Write("JSONAdditional", key + " - " + value);
			
			// Both key names feed the same id.
			if(key.equalsIgnoreCase("comid") || key.equalsIgnoreCase("userid")) 
			{
				accountInfo.setComid(Integer.parseInt(value));			
			}
			else if(key.equalsIgnoreCase("error"))
			{
				error = value;
			}
			else if(key.equalsIgnoreCase("playertype"))
			{
				// 0 = basic, 1 = plus, 2 = pro
				accountInfo.setPlayerType(0);
				// "PLUS_TMP" gives type 1 with the temporary flag set, and "PLUS" gives 1 without
				// it. Any casing of "PRO" gives 2, and anything else stays 0. The PLUS prefix
				// check is case-sensitive.
				if(value.startsWith("PLUS"))
				{
					accountInfo.setPlayerType(1);
					accountInfo.setPlusTemporary(value.equalsIgnoreCase("PLUS_TMP"));
				}
				else if(value.equalsIgnoreCase("PRO"))
				{
					accountInfo.setPlayerType(2);
				}
				// Keeps the proPlayer field in step with the numeric type just chosen.
				accountInfo.proPlayer = (accountInfo.getPlayerType() == 2);
			}
			else if(key.equalsIgnoreCase("registered"))
			{
				DateHelper dateHelper = new DateHelper();
				accountInfo.setRegisteredDate(dateHelper.dateFromAnyString(value));
			}
			else if(key.equalsIgnoreCase("teamid"))
			{
				// teamid and teamname write the same fields as the community object's id and name,
				// so whichever key is processed later wins.
				accountInfo.getComsettings().communityid = Integer.parseInt(value);
			}
			else if(key.equalsIgnoreCase("teamname"))
			{
				accountInfo.getComsettings().communityname = value;
			}
			else if(key.equalsIgnoreCase("leader"))
			{
				// Only the text "true", in any casing, makes the user an admin.
				accountInfo.setAdmin(value.equalsIgnoreCase("true"));
			}
			else if(key.equalsIgnoreCase("budget"))
			{
				accountInfo.setBalance(Integer.parseInt(value));
			}
			else if(key.equalsIgnoreCase("fullname"))
			{
				accountInfo.setFullname(value);
			}
			else if(key.equalsIgnoreCase("firstname"))
			{
				accountInfo.setFirstname(value);
			}
			else if(key.equalsIgnoreCase("public_transaction_values"))
			{
				accountInfo.getComsettings().public_transaction_values.setFromString(value);
			}
			else if(key.equalsIgnoreCase("max_days_offers_are_pending"))
			{
				accountInfo.getComsettings().max_days_offers_are_pending.setFromString(value);
			}
			else if(key.equalsIgnoreCase("max_days_offers_are_pending_users"))
			{
				accountInfo.getComsettings().max_days_offers_are_pending_users.setFromString(value);
			}
			else if(key.equalsIgnoreCase("adservice"))
			{
				accountInfo.adservice = Integer.parseInt(value);
			}
			else if(key.equalsIgnoreCase("adservice_de"))
			{
				accountInfo.adservice_de = Integer.parseInt(value);
			}
			else if(key.equalsIgnoreCase("adservice_es"))
			{
				accountInfo.adservice_es = Integer.parseInt(value);
			}
			else if(key.equalsIgnoreCase("announce"))
			{
				// The first four characters carry the announcement number and the rest carries the
				// text, e.g. "0012Hello" gives 12 and "Hello". A shorter value throws, and parse
				// catches it.
				accountInfo.setAnnounceNum(Integer.parseInt(value.substring(0, 4)));
				accountInfo.setAnnounceText(value.substring(4));
			}
			else if(key.equalsIgnoreCase("playfield_img"))
			{
				accountInfo.setPlayfieldImg(value);
				// Stays false from the reset above unless this key appears.
				State.sponsoredplayingfieldEnabled = true;
			}
			else if(key.equalsIgnoreCase("playfield_click_url"))
			{
				accountInfo.setPlayfieldClickUrl(value);
			}
			else if(key.equalsIgnoreCase("interstitial_timer"))
			{
				// Seconds are converted to milliseconds: "30" becomes 30000.
				accountInfo.interstitial_timer = Long.parseLong(value) * 1000;
			}
			else if(key.equalsIgnoreCase("cup_enable"))
			{
				// Boolean.parseBoolean yields true only for "true" in any casing; every other
				// value, including null, gives false.
				accountInfo.cup_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("cup_basics_enable"))
			{
				accountInfo.cup_basics_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("sport_de_motm_enable"))
			{
				accountInfo.sport_de_motm_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("spitch_enable"))
			{
				State.SpitchEnabled = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("spitch_playfield"))
			{
				accountInfo.setSpitchPlayfield(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("buyout_clause"))
			{
				accountInfo.getComsettings().buyout_clause.setFromString(value);
				accountInfo.getComsettings().hasBuyoutClauseFeature = true;
			}
			else if(key.equalsIgnoreCase("gcm_reg"))
			{
				accountInfo.gcm_reg_on_server = value;
			}
			else if(key.equalsIgnoreCase("premium_lineup_option"))
			{
				accountInfo.setBasicHasProLineupPremium(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("unibet_playfield"))
			{
				State.UnibetPlayfieldEnabled = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("event_account"))
			{
				accountInfo.setEvent(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("livepoints_for_own_basic"))
			{
				State.setlivepointsForOwnPlayersBasic(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("livepoints_for_all_basic"))
			{
				State.setlivepointsForAllPlayersBasic(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("predictiongame_for_basic"))
			{
				accountInfo.setBasicHasPredictionGame(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("lastpoints_for_basic"))
			{
				// Can only switch this license on; a false value leaves whatever State already
				// holds.
				if(Boolean.parseBoolean(value))
					State.setlicensePlayerLastPoints(true);
			}
			else if(key.equalsIgnoreCase("matchday_subs"))
			{
				accountInfo.matchday_subs_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("matchday_subs_included_in_pack"))
			{
				accountInfo.matchday_subs_included_in_pack = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("playerdetails_extended"))
			{
				accountInfo.player_details_extended = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("instant_offers"))
			{
				accountInfo.instant_offers_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("invitationCode"))
			{
				accountInfo.getComsettings().invitationCode = value;
			}
			else if(key.equalsIgnoreCase("bought_event_package"))
			{
				State.setlicenseEventPackage(Boolean.parseBoolean(value));
			}
			else if(key.equalsIgnoreCase("bought_package"))
			{
				boolean boughtPackage = Boolean.parseBoolean(value);
				// A bought package also counts as having bought something. When true, it clears
				// the single-item flag, since the user owns the bundle.
				State.setlicenseBoughtPackage(boughtPackage);
				State.setlicenseBoughtSomething(boughtPackage);
				if(boughtPackage)
					State.setlicenseUserHasSingleItemInsteadOFBundle(false);
			}
			else if(key.equalsIgnoreCase("free_matchdaysub"))
			{
				accountInfo.free_matchdaysub = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("free_prolineup"))
			{
				accountInfo.free_prolineup = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("sticky_bottom"))
			{
				// Tolerant parse: a malformed value becomes 0 rather than aborting the remaining
				// keys.
				accountInfo.sticky_bottom = parseIntOrZero(value);
			}
			else if(key.equalsIgnoreCase("sticky_bottom_pagechange_reload"))
			{
				accountInfo.sticky_bottom_pagechange_reload = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("budgetOnMatchdayStart"))
			{
				accountInfo.setBudgetOnMatchdayStart(Integer.parseInt(value));
			}
			else if(key.equalsIgnoreCase("market_summon_player"))
			{
				accountInfo.market_summon_player_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("lineup_joker_player"))
			{
				accountInfo.lineup_joker_player_enable = Boolean.parseBoolean(value);
			}
			else if(key.equalsIgnoreCase("mybet_playfield"))
			{
				accountInfo.mybet_playfield_enable = Boolean.parseBoolean(value);
			}
		}
		// Runs after the loop, so the event flag is known regardless of the order in which keys
		// were visited; event accounts get 25 as an extra last choice.
		if(accountInfo.isEvent()) {
			accountInfo.getComsettings().tradables_on_exchangemarket.addExtraLastItem(25);
		}
	}
	
	/**
	 * Returns the parsed number, or 0 for any failure, such as "abc", "" or null, and logs the
	 * failure without the value.
	 */
	private int parseIntOrZero(String str)
	{
		int value;
		try {
			value = Integer.parseInt(str);
		} catch(Exception ex) {
			Logging.Write("JSONParseLogin", "value invalid");
			value = 0;
		}
		return value;
	}

	/**
	 * The "error" key is read up front so it is recorded even if a later key throws. An exception
	 * replaces any server message with "error". Fields applied before the failure stay in
	 * accountInfo.
	 */
	public void parse(AccountInfo accountInfo, JSONObject obj)
	{
		this.accountInfo = accountInfo;
		try
		{
			// match error
			if(obj.has("error"))
			{
				error = obj.getString("error");
			}
			
			parseAccountInfo(obj);
		}
		catch (Exception e)
		{
			Logging.Write("JSONParseLogin", "exception");
    		
    		error = "error";
		} 
	}
	
	/**
	 * Updates only the community settings, from a JSON string that is logged in full before
	 * parsing. Malformed JSON sets error to "error" and leaves the settings unchanged.
	 */
	public void parseCommunityInfo(AccountInfo accountInfo, String json)
	{
		this.accountInfo = accountInfo;
		try
		{
			Logging.Write("test", json);
			JSONObject obj = new JSONObject(json);
			parseCommunitySettings(obj);
		}
		catch (Exception e)
		{
			Logging.Write("JSONParseLogin", "exception");
    		
    		error = "error";
		} 
	}

	/**
	 * The inner parse catches its own failures, so this catch mainly sees invalid JSON text
	 * rejected by the JSONObject constructor.
	 */
	public void parse(AccountInfo accountInfo, String json)
	{
		this.accountInfo = accountInfo;
		try
		{
			JSONObject obj = new JSONObject(json);
			parse(accountInfo, obj);
		}
		catch (Exception e)
		{
			Logging.Write("JSONParseLogin", "exception");
    		
    		error = "error";
		} 
	}
	
	/**
	 * Empty string means neither the server nor the parsing reported a problem.
	 */
	public String getErrorString()
	{
		return error;
	}
}
