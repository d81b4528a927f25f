/*
 * Reads a leaderboard JSON array into ManagerItem entries, together with each manager's badges and
 * scoring events, and orders them. parse(JSONArray) clears its lists and walks each manager object
 * through the tag map. It hands badgesInfo arrays to parseBadges and events arrays to parseEvents,
 * then sorts the managers by ManagerItem's own ordering. Badges attach to their manager, while
 * events from every manager collect in one parser-wide list. sortRanking is a separate static step
 * that records positions and switches each item's sort mode between two sorts.
 */
package app.parse;

import account.Badge;
import account.ManagerItem;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.AppSession;
import de.pelnevan.comuniodroid.Player;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class LeaderboardParser extends BaseParser {
	private final ArrayList players = new ArrayList();
    private final ArrayList events = new ArrayList();
    /**
     * Account type value of the session user at construction time, or -1 when no user is logged
     * in.
     */
    private int userId = -1;
    public boolean loaded = false;

    public LeaderboardParser() {
        if (AppSession.currentUser != null )
            userId = AppSession.currentUser.getAccountType();
    }

    /**
     * Numbers the list in its incoming order into previousCount, then sorts with sortByRoundPoints
     * set on every item. It numbers that order into currentCount, clears the flag on all items and
     * sorts again. Each mode is set on every item before its sort, so all comparisons in one sort
     * see the same mode. roundPoints is points minus pointsDelta; for example, 120 and 30 give 90.
     * A null list is ignored.
     */
    public static void sortRanking(ArrayList players) {
        if (players == null) return;
        //we want a sort for old ranking (with no live points)
        for (int i = 0; i < players.size(); i++) {
            ManagerItem player = (ManagerItem) players.get(i);
            player.previousCount = i + 1;
            player.roundPoints = player.points - player.pointsDelta;
            player.sortByRoundPoints = true;
        }
        Collections.sort(players);

        Logging.Write("SORTED");
        for (int i = 0; i < players.size(); i++) {
            ManagerItem player = (ManagerItem) players.get(i);
            player.currentCount = i + 1;
            player.sortByRoundPoints = false;
        }
        Collections.sort(players);
    }

    /**
     * Builds one Badge per array element and appends it to this manager's badges, even when some
     * keys are absent. Keys that map to constants with no case here, such as num, are ignored. An
     * exception stops the remaining badges but keeps those already added, and it does not set
     * hasError.
     */
    private void parseBadges(ManagerItem player, org.json.JSONArray badgesList) {
        try {
            for ( int i = 0 ; i < badgesList.length() ; i++ ) {
                JSONObject data = badgesList.getJSONObject(i);

                Iterator<String> keys = data.keys();
                Badge badge = new Badge();
                while(keys.hasNext()) {
                    String key = keys.next();
                    CupKeys val = (CupKeys)tagMap.get(key);

                    String recval = data.getString(key);

                    if ( val == null ) {
                        Logging.Write("JSONParseLeaderboard", "tag not known: " + key + " value " + recval);
                        continue;
                    }
                    switch ( val ) {
                        case id:
                            badge.id = parseInt(recval);
                            break;
                        case badgeamount:
                            badge.count = parseInt(recval);
                            break;
                        case badgename:
                            badge.name = recval;
                            break;

                    }

                }
                player.badges.add(badge);
            }
        } catch (Exception e) {
            Logging.Write("JSONParseLeaderboard" , "could not parse badge");
        }
    }

	/**
	 * Builds one Player per event object and adds it to the parser-wide events list rather than to
	 * the manager passed in. As a result, getEvents holds the events of every manager, in parse
	 * order. An exception abandons only the rest of this list, and parse carries on with the
	 * manager's next key.
	 */
	private void parseEvents(ManagerItem manager, org.json.JSONArray eventList) {
        try {
            for ( int i = 0; i < eventList.length(); i++ ) {
                JSONObject data = eventList.getJSONObject(i);

                Iterator<String> keys = data.keys();
                Player event = new Player(dateFormats);
                while(keys.hasNext()) {
                    String key = keys.next();
					CupKeys val = (CupKeys)tagMap.get(key);

					String recval = data.getString(key);

					if (val == null) {
						Logging.Write("JSONParseLeaderboard", "tag not known: " + key + " value " + recval);
						continue;
					}

					switch (val) {
						case eventplayerid:
							event.playerId = parseInt(recval);
							break;
						case eventplayer:
							try {
								byte[] utf8 = recval.getBytes("UTF-8");
								recval = new String(utf8, "UTF-8");
								// Turns the HTML entity for an apostrophe back into the character
								// itself.
								recval = recval.replace("&#039;", "'");
								event.displayName = recval;
							} catch (UnsupportedEncodingException e) {
								Logging.Write("JSONParseLeaderboard", "EXCEPTION");
							}
							break;

						// The points text carries a marker. For example, 7* becomes substitute
						// with 7, (5) becomes scoredbutnotinlineup with 5, a lone - becomes
						// didnotscore with 0, and plain digits count as scored. The star is
						// checked first, so a value carrying both markers is treated as a
						// substitute.
						case points: {
							if (recval.contains("*")) {
								event.pointsState = Player.PointsState.substitute;
								recval = recval.replace("*", "");
							} else if (recval.contains("(")) {
								event.pointsState = Player.PointsState.scoredbutnotinlineup;
								recval = recval.replace("(", "");
								recval = recval.replace(")", "");
							} else if (recval.compareTo("-") == 0) {
								event.pointsState = Player.PointsState.didnotscore;
								recval = "0";
							} else {
								event.pointsState = Player.PointsState.scored;
							}

							event.lastScore = parseInt(recval);
							Logging.Write("JSONParseLeaderboard", "lastpoints: " + recval);
							break;
						}
                        case eventgame:
                            if ( recval.length() > 0 ) {
                                // Only a goal value changes draftValue. While draftValue still
                                // holds -10000, the first goal sets it to 1, and each later goal
                                // adds one, so two goals give 2. Other non-empty values are only
                                // logged.
                                if ( recval.equalsIgnoreCase("goal") ) {
                                    if ( event.draftValue == -10000 )
                                        event.draftValue = 1;
                                    else
                                        event.draftValue++;
                                }
                                Logging.Write("JSONParseLeaderboard", "EVENT: " + recval);
                            }
                            break;
						// Reads the starter key. true sets isCaptain, false clears both flags and
						// substitute sets isSold. An empty value leaves the defaults, and any
						// other value is logged with no change.
						case inlineup: {
							if (recval.length() == 0) break;
							if (recval.equalsIgnoreCase("true")) {
								event.isCaptain = true;
								event.isSold = false;
							} else if (recval.equalsIgnoreCase("false")) {
								event.isCaptain = false;
								event.isSold = false;
							} else if (recval.equalsIgnoreCase("substitute")) {
								event.isCaptain = false;
								event.isSold = true;
							} else {
								Logging.Write("JSONParseLeaderboard", "unknown value for starter: " + recval);
							}
							break;
						}
					}
                }
                // Events whose playerId is still 0 after reading are dropped.
                if (event.playerId != 0)
                    events.add(event);
            }
        } catch (Exception e) {
            Logging.Write("JSONParseLeaderboard" , "could not parse event");
        }
    }

	/**
	 * Replaces any earlier result: both lists are cleared and hasError is reset before reading. An
	 * exception stops at the failing manager and keeps the managers already added. hasError is set
	 * only when printErrors is true, and the final sort runs either way.
	 */
	@Override
	public void parse(org.json.JSONArray html, boolean printErrors) {
		initializeTagMap();

		players.clear();
        events.clear();

		hasError = false;
		try {
			Logging.Write("JSONParseLeaderboard", "Manager: " + html.length());

            for ( int i = 0 ; i < html.length() ; i++ ) {
                JSONObject managerData = html.getJSONObject(i);
                Iterator<String> keys = managerData.keys();

                ManagerItem manager = new ManagerItem();
                String firstname = null;
                String lastname = null;
                while ( keys.hasNext() ) {
                    String key = keys.next();
                    CupKeys val = (CupKeys)tagMap.get(key);

                    // Badge and event arrays are dispatched here, and continue keeps their array
                    // values away from the getString call and the scalar switch below.
                    if ( val == CupKeys.badgesInfo ) {
                        org.json.JSONArray badgelist = managerData.getJSONArray(key);
                        parseBadges(manager, badgelist);
                        continue;
                    } else if ( val == CupKeys.events ) {
                        org.json.JSONArray eventList = managerData.getJSONArray(key);
                        parseEvents(manager, eventList);
                        continue;
                    }

                    String recval = managerData.getString(key);

                    if ( val == null ) {
                        Logging.Write("JSONParseLeaderboard", "tag not known: " + key + " value " + recval);
                        continue;
                    }
                    switch ( val ) {
                        // Both id and userid land in previousRank, and num lands in rank, so the
                        // field names do not follow the wire keys.
                        case id:
				            manager.previousRank = parseInt(recval);
				            break;
                        case num:
                            manager.rank = parseInt(recval);
                            break;
                        case username:
                            manager.managerName = recval;
                            break;
                        case points:
				            manager.points = parseInt(recval);
				            break;
                        case lastPoints:
                            manager.pointsDelta = parseInt(recval);
                            break;
                        case teamvalue:
                            manager.teamValue = parseInt(recval);
                            break;
                        case livepoints:
                            manager.code = recval;
                            break;
                        // type needs an exact match, ignoring case: PRO gives 2, PLUS gives 1 and
                        // anything else gives 0.
                        case type:
                            if ( recval.compareToIgnoreCase("PRO") == 0 ) {
                                manager.draws = 2;
                            } else if ( recval.compareToIgnoreCase("PLUS") == 0 ) {
                                manager.draws = 1;
                            } else {
                                manager.draws = 0;
                            }
                            break;
                        case negativebudget:
                            manager.isHighlighted = (parseInt(recval) != 0);
                            break;
                        case blocked:
                            manager.isLocked = (parseInt(recval) != 0);
                            break;

                        case login:
                            manager.slug = (recval);
                            break;
                        // The tradables value is itself JSON text. A nested player parser reads it
                        // with printErrors false, and its player list becomes this manager's
                        // history.
                        case tradables:
                            PlayerJsonParser parser = new PlayerJsonParser();
                            parser.parseJsonText(recval, false);
                            manager.history = parser.getPlayers();
                            break;
                        case error:
                            Logging.Write("JSONParseLeaderboard", "error: " + recval);
                            break;
				        case firstname:
				            firstname = recval;
				            break;
				        case lastname:
				            lastname = recval;
                    }
				}

                // A full name replaces the username only when both parts arrived; a single part on
                // its own is ignored.
                if ( firstname != null && lastname != null )
				{
				    manager.managerName = firstname + " " + lastname;
                }

                // teamType has no case in the switch and is read here, after the loop, so it
                // overrides type. The test is a case-sensitive substring match; for example,
                // PRO_TEAM gives 2. A teamType that contains neither value keeps whatever type
                // set.
                if ( managerData.has("teamType") )
                {
                    String teamType = managerData.getString("teamType");
                    if ( teamType.contains("PRO") )
                        manager.draws = 2;
                    else if ( teamType.contains("PLUS") )
                        manager.draws = 1;
				}

				players.add(manager);
            }

        } catch (Exception e) {
			if (printErrors) {
				Logging.Write("JSONParseLeaderboard", "exception");
				this.hasError = true;
			}
		}
		// Sorted by ManagerItem's natural ordering. The sort sits outside the try, so a partial
		// list is still ordered.
		Collections.sort(players);
    }

	/**
	 * Returns the internal list itself. The next parse clears and refills it, so a reference the
	 * caller holds changes with it.
	 */
	public ArrayList getPlayers() {
		return players;
	}

    /**
     * Same list object across calls, so it is emptied and refilled by every parse.
     */
    public ArrayList getEvents() {
        return events;
    }

	/**
	 * Built once and then reused. Both id and userid map to id, which parse stores as previousRank
	 * and parseBadges stores as the badge id. lastpoints and lastPoints are aliases. name and
	 * amount take effect only inside badges, and eventname, lastEventId and none map to constants
	 * that no switch here handles.
	 */
	public void initializeTagMap() {
		if (tagMap != null)
			return;

		tagMap = new HashMap<>();

		tagMap.put("num", CupKeys.num);
        tagMap.put("id", CupKeys.id);
        tagMap.put("userid", CupKeys.id);
        tagMap.put("username", CupKeys.username);
        tagMap.put("points", CupKeys.points);
        tagMap.put("teamscore", CupKeys.teamvalue);
        tagMap.put("livepoints", CupKeys.livepoints);
        tagMap.put("type", CupKeys.type);
        tagMap.put("teamType", CupKeys.teamType);
        tagMap.put("lastpoints", CupKeys.lastPoints);
        tagMap.put("lastPoints", CupKeys.lastPoints);

        tagMap.put("negativebudget", CupKeys.negativebudget);
        tagMap.put("lastEventId", CupKeys.lastEventId);
        tagMap.put("blocked", CupKeys.blocked);
        tagMap.put("starter", CupKeys.inlineup);

        tagMap.put("events", CupKeys.events);
        tagMap.put("eventgame", CupKeys.eventgame);
        tagMap.put("eventname", CupKeys.eventname);
        tagMap.put("eventplayerid", CupKeys.eventplayerid);
        tagMap.put("eventplayer", CupKeys.eventplayer);

        tagMap.put("badgesInfo", CupKeys.badgesInfo);
        tagMap.put("amount", CupKeys.badgeamount);
        tagMap.put("name", CupKeys.badgename);
        tagMap.put("tradables", CupKeys.tradables);

        tagMap.put("firstname", CupKeys.firstname);
        tagMap.put("lastname", CupKeys.lastname);
        tagMap.put("login", CupKeys.login);

        tagMap.put("none", CupKeys.none);
        tagMap.put("error", CupKeys.error);

	}
}
