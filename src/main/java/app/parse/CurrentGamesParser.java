/*
 * Turns a JSON response about the current round into one Matchday that holds its list of matches.
 * parse(JSONObject) drives the flow. It reads the first eventinfos entry into the Matchday's own
 * fields through parseEventInfo, rebuilds the numeric-keyed nextgames object as an array, and
 * passes that array to parse(JSONArray), which builds one MatchItem per entry. It then merges odds
 * into those items through applyMatchOdds. Every key is looked up in a lazily built tag map shared
 * by both readers, and unknown keys are logged and skipped. The Matchday and the first kickoff
 * persist on the instance, so a second parse appends to the same list and keeps the earlier first
 * kickoff.
 */
package app.parse;

import app.matches.MatchItem;
import app.matches.Matchday;
import de.pelnevan.comuniodroid.Logging;
import de.pelnevan.comuniodroid.AppSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class CurrentGamesParser extends BaseParser {
    /**
     * Single result object. Matches are appended to it and never removed in this class, and
     * getCurrentGames hands out this same instance.
     */
    private final Matchday currentGames = new Matchday();
    /**
     * Day-and-month text of the first kickoff seen, where empty means none yet. It is set only
     * once per parser instance, so it anchors the start of the longName range for every later
     * match.
     */
    private String firstKickoff = "";
    /**
     * Copies one event-info object into the Matchday's scalar fields. Keys such as status, none or
     * error resolve to constants that have no case here, so they are ignored. An exception on any
     * key stops the rest of the object, and hasError is set only when printErrors is true.
     */
    private void parseEventInfo(JSONObject html, boolean printErrors) {
        initializeTagMap();
        try {
            Iterator<String> keys = html.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                CupKeys val = (CupKeys) tagMap.get(key);
                String recval = html.getString(key);
                if (val == null) {
                    Logging.Write("comjsonparsecurrentgames", "tag not known: " + key + " value " + recval);
                    continue;
                }
                switch (val) {
                    case date:
                        // parse(JSONArray) overwrites this with the kickoff range whenever a match has a
                        // kickoff, because parse runs this method first.
                        currentGames.longName = dateFormats.reformatDate(recval, dateFormats.dateTimeFormat);
                        break;
                    case eventname:
                        currentGames.eventName = recval;
                        break;
                    case prev_event:
                        currentGames.order = parseInt(recval);
                        break;
                    case next_event:
                        currentGames.sequence = parseInt(recval);
                        break;
                    case eventid:
                        currentGames.eventId = parseInt(recval);
                        break;
                    case started:
                        currentGames.locked = safeBoolean(recval);
                        break;
                    case finished:
                        currentGames.finished = safeBoolean(recval);
                        break;
                }
            }
        } catch (Exception e) {
            if (printErrors) {
                Logging.Write("comjsonparsecurrentgames", "exception");
                this.hasError = true;
            }
        }
    }

    /**
     * Merges odds entries into matches that are already parsed, joining on matchId. For each entry
     * that carries a matchId, the list is scanned in order; entries with no matching id change
     * nothing. Being static, the method cannot set hasError. Any exception is logged and drops the
     * remaining entries, while updates already made stay in place.
     */
    public static void applyMatchOdds(org.json.JSONArray oddsHtml, ArrayList<MatchItem> matches) {
        try {
            for ( int matchOddIndex = 0 ; matchOddIndex < oddsHtml.length(); matchOddIndex++ ) {
                JSONObject oddsData = oddsHtml.getJSONObject(matchOddIndex);
                if ( oddsData.has("matchId") ) {
                    int matchId = parseInt( oddsData.getString("matchId") );
                    for (int i = 0 ; i < matches.size(); i++) {
                        if ( matches.get(i).matchId == matchId ) {
                            MatchItem match = matches.get(i);
                            if (oddsData.has("oddsPartnerDeepLink")) {
                                match.url5 = (oddsData.getString("oddsPartnerDeepLink"));
                            }
                            if (oddsData.has("oddsPartnerBaseUrl")) {
                                match.oddsUrl = (oddsData.getString("oddsPartnerBaseUrl"));
                            }
                            if (oddsData.has("oddsData")) {
                                if ((oddsData.getJSONObject("oddsData")).has("winDrawWin")) {
                                    JSONObject winDrawWin = oddsData.getJSONObject("oddsData").getJSONObject("winDrawWin");
                                    // An outcome is taken only when both odds and link are
                                    // present. Outcome 1 fills odd1/url1, x fills oddX/url2 and 2
                                    // fills odd2/url3, so a partial outcome leaves that match's
                                    // earlier values untouched.
                                    if (winDrawWin.has("1") && (winDrawWin.getJSONObject("1")).has("odds") && (winDrawWin.getJSONObject("1")).has("link")) {
                                        match.odd1 = (winDrawWin.getJSONObject("1").getString("odds"));
                                        match.url1 = (winDrawWin.getJSONObject("1").getString("link"));
                                    }
                                    if (winDrawWin.has("x") && (winDrawWin.getJSONObject("x")).has("odds") && (winDrawWin.getJSONObject("x")).has("link")) {
                                        match.oddX = (winDrawWin.getJSONObject("x").getString("odds"));
                                        match.url2 = (winDrawWin.getJSONObject("x").getString("link"));
                                    }
                                    if (winDrawWin.has("2") && (winDrawWin.getJSONObject("2")).has("odds") && (winDrawWin.getJSONObject("2")).has("link")) {
                                        match.odd2 = (winDrawWin.getJSONObject("2").getString("odds"));
                                        match.url3 = (winDrawWin.getJSONObject("2").getString("link"));
                                    }
                                }
                                // The match page link goes to url4, which is kept apart from the
                                // per-outcome links and from the deep link in url5.
                                if ( oddsData.getJSONObject("oddsData").has("matchUrl") ) {
                                    JSONObject matchUrlData = oddsData.getJSONObject("oddsData").getJSONObject("matchUrl");
                                    if (matchUrlData.has("link")) {
                                        match.url4 = (matchUrlData.getString("link"));
                                    }
                                }
                            }
                            // The break stops at the first hit, so if two matches share a matchId
                            // only the earlier one receives the odds.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logging.Write("comjsonparsecurrentgames", "exception");
        }
    }

    /**
     * Builds one MatchItem per object entry and appends it to currentGames.matches. optJSONObject
     * returns null for entries that are not objects, including the null gaps left by
     * parse(JSONObject), so those entries are skipped. An exception in any entry ends the whole
     * loop. Matches already added stay, the half-built one is dropped, and hasError is set only
     * when printErrors is true.
     */
    @Override
    public void parse(org.json.JSONArray html, boolean printErrors) {
        initializeTagMap();
        try {
            for ( int matchIndex = 0 ; matchIndex < html.length(); matchIndex++ ) {
                JSONObject matchData = html.optJSONObject(matchIndex);
                if (matchData != null) {

                    Iterator<String> keys = matchData.keys();
                    // A fresh item per entry, so any field whose key is absent from the entry
                    // keeps the item's default.
                    MatchItem match = new MatchItem(dateFormats);
                    while (keys.hasNext()) {
                        String key = keys.next();
                        CupKeys val = (CupKeys) tagMap.get(key);
                        String recval = matchData.getString(key);

                        if (val == null) {
                            Logging.Write("comjsonparsecurrentgames", "tag not known: " + key + " value " + recval);
                            continue;
                        }
                        switch (val) {
                            case status:
                                // A nok status marks the parse as failed whatever printErrors is,
                                // but the match is still built and added.
                                if (recval.equalsIgnoreCase("nok")) {
                                    this.hasError = true;
                                    Logging.Write("comjsonparsecurrentgames", "NOK result");
                                }
                                break;
                            case home_id:
                                match.homeId = parseInt(recval);
                                break;
                            case home_name:
                                match.homeName = recval;
                                break;
                            case guest_id:
                                match.guestId = parseInt(recval);
                                break;
                            case guest_name:
                                match.guestName = recval;
                                break;
                            case home_goals:
                                match.homeGoals = parseInt(recval);
                                break;
                            case expected_lineup_link:
                                match.previewUrl = recval;
                                Logging.Write("comjsonparsecurrentgames", "lineup: " + recval);
                                break;
                            case match_discussion_link:
                                match.summaryUrl = recval;
                                Logging.Write("comjsonparsecurrentgames", "discussion: " + recval);
                                break;
                            case chatunio_url:
                                match.chatUrl = recval;
                                Logging.Write("comjsonparsecurrentgames", "chatunio: " + recval);
                                break;
                            // The value is only logged, and no field receives it.
                            case sport_de_voting_url: // obsolete
                                Logging.Write("comjsonparsecurrentgames", "[deprecated] sport_de_voting_url: " + recval);
                                break;
                            case match_talk_link:
                                match.tipUrl = recval;
                                Logging.Write("comjsonparsecurrentgames", "talk: " + recval);
                                break;

                            case guest_goals:
                                match.guestGoals = parseInt(recval);
                                break;
                            case kickoff:
                                match.dateTime = (dateFormats.reformatDate(recval, dateFormats.dateTimeFormat));
                                String nextKickoff = dateFormats.reformatDate(recval, dateFormats.dayMonthFormat);
                                if ( firstKickoff.length() == 0 ) {
                                    firstKickoff = nextKickoff;
                                }
                                // Example: kickoffs on days A, B and C, in that order, give
                                // longName A - A, then A - B, then A - C. The range follows array
                                // order, not the earliest or latest date.
                                currentGames.longName = firstKickoff + " - " + nextKickoff;
                                break;
                            case match_id:
                                match.matchId = (parseInt(recval));
                                break;
                            case started:
                                // On a match, "started" decides whether results are shown. In the
                                // event info the same key sets Matchday.locked.
                                match.resultsVisible = safeBoolean(recval);
                                break;
                            case match_has_grades:
                                match.highlighted = safeBoolean(recval);
                                break;
                            // matchdaykey sets the Matchday's group id, not a field of the match.
                            // The gameday fallback below uses whatever value has been read by that
                            // point, from this match or an earlier one.
                            case matchdaykey:
                                currentGames.groupId = parseInt(recval);
                                break;
                        }
                    }

                    // blog_va_url is not in the tag map, so the loop logs it as unknown. It is
                    // handled here instead: a non-empty value replaces any expected_lineup_link
                    // preview URL, whatever order the keys came in.
                    if ( matchData.has("blog_va_url") ) {
                        String blogUrl = matchData.getString("blog_va_url");
                        if ( blogUrl.length() > 0 ) {
                            match.previewUrl = blogUrl;
                        }
                    }

                    // fall back to the matchday key of the current games
                    if (match.gameday == 0) {
                        match.gameday = currentGames.groupId;
                    }

                    // The voting link is built only when isGermanHost holds and a user is logged
                    // in. It embeds the user's account type value and whatever matchId was read
                    // for this entry.
                    if ( AppSession.isGermanHost() && AppSession.currentUser != null ) {
                        match.votingUrl = "https://www.sport.de/fussball/deutschland-bundesliga/spieler-des-spiels?comunio_user_id="
                                + AppSession.currentUser.getAccountType() + "&comunio_match_id=" + match.matchId;
                    }

                    currentGames.matches.add(match);
                }
            }
        } catch (Exception e) {
            if (printErrors) {
                Logging.Write("comjsonparsecurrentgames", "exception");
                this.hasError = true;
            }
        }
    }

    /**
     * Returns the live Matchday instance, so later parse calls on this parser change what a caller
     * already holds.
     */
    public Matchday getCurrentGames() {
        return currentGames;
    }

    /**
     * Fills the inherited tag map on first use only; after that the built map is reused. Some wire
     * keys differ from their constants: event, prev, next, id and grades map to eventname,
     * prev_event, next_event, match_id and match_has_grades. The discussion and talk keys end in
     * _url, while their constants end in _link.
     */
    public void initializeTagMap() {
        if (tagMap == null) {
            tagMap = new HashMap<>();

            tagMap.put("status", CupKeys.status);
            tagMap.put("none", CupKeys.none);
            tagMap.put("error", CupKeys.error);
            tagMap.put("home_id", CupKeys.home_id);
            tagMap.put("home_name", CupKeys.home_name);
            tagMap.put("home_goals", CupKeys.home_goals);
            tagMap.put("guest_id", CupKeys.guest_id);
            tagMap.put("guest_name", CupKeys.guest_name);
            tagMap.put("guest_goals", CupKeys.guest_goals);
            tagMap.put("kickoff", CupKeys.kickoff);
            tagMap.put("date", CupKeys.date);
            tagMap.put("event", CupKeys.eventname);
            tagMap.put("eventid", CupKeys.eventid);
            tagMap.put("prev", CupKeys.prev_event);
            tagMap.put("next", CupKeys.next_event);
            tagMap.put("matchdaykey", CupKeys.matchdaykey);
            tagMap.put("started", CupKeys.started);
            tagMap.put("finished", CupKeys.finished);
            tagMap.put("expected_lineup_link", CupKeys.expected_lineup_link);
            tagMap.put("match_discussion_url", CupKeys.match_discussion_link);
            tagMap.put("match_talk_url", CupKeys.match_talk_link);
            tagMap.put("chatunio_url", CupKeys.chatunio_url);
            tagMap.put("sport_de_voting_url",CupKeys.sport_de_voting_url);
            tagMap.put("id", CupKeys.match_id);
            tagMap.put("grades", CupKeys.match_has_grades);
        }
    }

    /**
     * The order of steps matters. Event info is read first, so a kickoff range can overwrite the
     * date-based longName. Matches come next, and odds come last, because they need
     * currentGames.matches filled to find their targets. A missing eventinfos, an empty eventinfos
     * array or a missing nextgames throws before any match is read. The inner parse runs with
     * printErrors false, so failures inside it do not set hasError, although a nok status still
     * does.
     */
    public void parse(JSONObject html, boolean printErrors) {
        try {
            JSONObject eventinfos = html.getJSONArray("eventinfos").getJSONObject(0);
            this.parseEventInfo(eventinfos, printErrors);

            JSONObject nextgames = html.getJSONObject("nextgames");
            org.json.JSONArray matches = new org.json.JSONArray();
            // nextgames keys are numeric strings. Putting each value at that index turns the
            // unordered object into an array in key order, which decides which kickoff starts the
            // date range. A non-numeric key throws and stops the parse. Gaps between keys leave
            // empty slots that parse(JSONArray) skips.
            Iterator<String> keys = nextgames.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                matches.put(Integer.parseInt(key), nextgames.get(key));
            }

            this.parse(matches, false);

            if ( html.has("matchesOddsData") ) {
                applyMatchOdds(html.getJSONArray("matchesOddsData"), currentGames.matches);
            }
        } catch (Exception e) {
            if (printErrors) {
                Logging.Write("comjsonparsecurrentgames", "exception");
                this.hasError = true;
            }
        }
    }

}
