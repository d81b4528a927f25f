// Part of the stand-in game server (see GameServer): the fixtures, results, match grades, match
// reports, the prediction game and the former matchdays' standings, answered from the seed
// stubs/seed/leaderboard.json in the shapes CurrentGamesParser, MatchdayParser, StandingsParser,
// MatchGradesParser, MatchReport, LeaderboardParser and PlayerJsonParser read.
//
// Seed sections of stubs/seed/leaderboard.json (club and player names come from "clubs" and
// "players" of stubs/seed/lineup.json, a manager's team from its "lineups"):
//   "matchdays":      [{"id": 7012, "number": 12, "name": "12. Spieltag", "year": 2026, "matches": [
//                       {"id": 70121, "home": 1, "guest": 2, "kickoffDays": -6, "kickoffTime": "15:30",
//                        "homeGoals": 2, "guestGoals": 1, "venue": "...", "stats": {"home": {...}, "guest": {...}},
//                        "events": [{"type": "goal"|"penaltyGoal"|"ownGoal"|"card"|"substitution"|"gameOver",
//                                    "minute": 12, "team": 1, "player": 9012, "assist": 9007, "out": 9007, "card": "yellow"}],
//                        "points": {"9012": 14, ...}}]}, ...]     in playing order
//                     kickoff = today + kickoffDays at kickoffTime (so the seed never gets old); a match has
//                     kicked off once that time is past; goals, events and points are its result
//   "matchdayScores": [{"matchday": 7012, "manager": 1001, "points": 57}, ...]   a manager's points on a matchday
//   "tips":           [{"manager": 1001, "match": 70121, "home": 2, "guest": 1}, ...]   prediction game tips
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LeaderboardApi {

    static void register(GameServer server) {
        server.method("getCurrentGames", (r, w) -> games(w, current(w)));
        server.method("getGamesByEventId", (r, w) -> {
            JSONObject matchday = w.find("matchdays", "id", r.body.getJSONObject("action").optInt("eventid"));
            return matchday == null ? new JSONObject().put("status", "error").put("error", "Unknown matchday") : games(w, matchday);
        });
        server.method("setPrediction", LeaderboardApi::setPrediction);
        server.method("getScoreByMatchdayId", LeaderboardApi::matchdayScore);
        server.method("getSquadByEventId", LeaderboardApi::eventSquad);
        server.endpoint("amatchgrades2.php", LeaderboardApi::grades);
        server.endpoint("amatchreport.php", LeaderboardApi::report);
        server.endpoint("apredictiongame2.php", (r, w) -> r.body.has("nextdays") ? predictionGame(r, w) : standings(r, w));
    }

    // ---- fixtures and results

    static Date kickoff(JSONObject match) throws Exception {
        return Date.from(LocalDate.now().plusDays(match.getInt("kickoffDays"))
                .atTime(LocalTime.parse(match.getString("kickoffTime"))).atZone(ZoneId.systemDefault()).toInstant());
    }

    static boolean started(JSONObject match) throws Exception {
        return kickoff(match).before(new Date());
    }

    static boolean finished(JSONObject matchday) throws Exception {
        JSONArray matches = matchday.getJSONArray("matches");
        for (int i = 0; i < matches.length(); i++)
            if (!started(matches.getJSONObject(i)))
                return false;
        return true;
    }

    /** The matchday being played or next to be played: the first one not yet finished (else the last). */
    static JSONObject current(World w) throws Exception {
        JSONArray days = w.list("matchdays");
        for (int i = 0; i < days.length(); i++)
            if (!finished(days.getJSONObject(i)))
                return days.getJSONObject(i);
        return days.getJSONObject(days.length() - 1);
    }

    static int neighbour(World w, JSONObject matchday, int step) throws Exception {
        JSONArray days = w.list("matchdays");
        for (int i = 0; i < days.length(); i++)
            if (days.getJSONObject(i).getInt("id") == matchday.getInt("id"))
                return i + step >= 0 && i + step < days.length() ? days.getJSONObject(i + step).getInt("id") : 0;
        return 0;
    }

    static JSONObject match(World w, int id) throws Exception {
        for (int i = 0; i < w.list("matchdays").length(); i++) {
            JSONObject matchday = w.list("matchdays").getJSONObject(i);
            for (int j = 0; j < matchday.getJSONArray("matches").length(); j++)
                if (matchday.getJSONArray("matches").getJSONObject(j).getInt("id") == id)
                    return matchday.getJSONArray("matches").getJSONObject(j);
        }
        return null;
    }

    static String club(World w, int id) throws Exception {
        JSONObject club = w.find("clubs", "id", id);
        return club == null ? "" : club.getString("name");
    }

    static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** getCurrentGames / getGamesByEventId: the matchday's info and its matches (results once kicked off). */
    static JSONObject games(World w, JSONObject matchday) throws Exception {
        JSONArray matches = matchday.getJSONArray("matches");
        boolean anyStarted = false;
        JSONObject games = new JSONObject();
        for (int i = 0; i < matches.length(); i++) {
            JSONObject m = matches.getJSONObject(i);
            boolean started = started(m);
            anyStarted |= started;
            JSONObject game = new JSONObject().put("id", String.valueOf(m.getInt("id")))
                    .put("home_id", String.valueOf(m.getInt("home"))).put("home_name", club(w, m.getInt("home")))
                    .put("guest_id", String.valueOf(m.getInt("guest"))).put("guest_name", club(w, m.getInt("guest")))
                    .put("kickoff", format(kickoff(m))).put("started", String.valueOf(started))
                    .put("grades", String.valueOf(started && m.has("points")))
                    .put("matchdaykey", String.valueOf(matchday.getInt("number")));
            if (started && m.has("homeGoals"))
                game.put("home_goals", String.valueOf(m.getInt("homeGoals"))).put("guest_goals", String.valueOf(m.getInt("guestGoals")));
            games.put(String.valueOf(i), game);
        }
        JSONObject info = new JSONObject().put("event", matchday.getString("name"))
                .put("eventid", String.valueOf(matchday.getInt("id")))
                .put("date", format(kickoff(matches.getJSONObject(0))))
                .put("prev", String.valueOf(neighbour(w, matchday, -1))).put("next", String.valueOf(neighbour(w, matchday, 1)))
                .put("started", String.valueOf(anyStarted));
        return new JSONObject().put("status", "ok").put("eventinfos", new JSONArray().put(info)).put("nextgames", games);
    }

    // ---- grades and reports

    /** How often a player appears in the match's events of one of the given types (goals, cards ...). */
    static int count(JSONObject match, int player, String... types) throws Exception {
        int n = 0;
        JSONArray events = match.optJSONArray("events");
        for (int i = 0; events != null && i < events.length(); i++)
            if (events.getJSONObject(i).optInt("player") == player
                    && Arrays.asList(types).contains(events.getJSONObject(i).getString("type") + events.getJSONObject(i).optString("card")))
                n++;
        return n;
    }

    /** The players of one club who played the match, with their points and match figures, as PlayerJsonParser reads them. */
    static JSONArray clubGrades(World w, JSONObject match, int club) throws Exception {
        JSONArray grades = new JSONArray();
        JSONObject points = match.optJSONObject("points");
        for (int i = 0; points != null && i < w.list("players").length(); i++) {
            JSONObject p = w.list("players").getJSONObject(i);
            int id = p.getInt("id");
            if (p.getInt("clubid") == club && points.has(String.valueOf(id)))
                grades.put(new JSONObject().put("id", id).put("name", p.getString("name"))
                        .put("position", p.getString("position")).put("club", new JSONObject().put("id", club).put("name", club(w, club)))
                        .put("points", points.getInt(String.valueOf(id))).put("matchday", matchdayOf(w, match).getInt("number"))
                        .put("goals", count(match, id, "goal", "penaltyGoal")).put("penalties", count(match, id, "penaltyGoal"))
                        .put("yellow", count(match, id, "cardyellow")).put("yellowred", count(match, id, "cardyellowRed"))
                        .put("red", count(match, id, "cardred")).put("grade_status", "FINAL")
                        .put("grade", String.valueOf(points.getInt(String.valueOf(id)))));
        }
        return grades;
    }

    static JSONObject matchdayOf(World w, JSONObject match) throws Exception {
        for (int i = 0; i < w.list("matchdays").length(); i++) {
            JSONArray matches = w.list("matchdays").getJSONObject(i).getJSONArray("matches");
            for (int j = 0; j < matches.length(); j++)
                if (matches.getJSONObject(j).getInt("id") == match.getInt("id"))
                    return w.list("matchdays").getJSONObject(i);
        }
        return null;
    }

    /** amatchgrades2.php: {"<match id>": [home grades, guest grades]} for each asked match that has been played. */
    static Object grades(GameServer.Request r, World w) throws Exception {
        JSONObject reply = new JSONObject();
        JSONArray asked = r.body.optJSONArray("matches");
        for (int i = 0; asked != null && i < asked.length(); i++) {
            JSONObject m = match(w, asked.optInt(i));
            if (m != null && started(m) && m.has("points"))
                reply.put(String.valueOf(m.getInt("id")), new JSONArray().put(clubGrades(w, m, m.getInt("home"))).put(clubGrades(w, m, m.getInt("guest"))));
        }
        return reply;
    }

    static JSONObject tradable(World w, int playerId, String type) throws Exception {
        JSONObject p = w.find("players", "id", playerId);
        return new JSONObject().put("name", p == null ? "" : p.getString("name")).put("type", type);
    }

    /** amatchreport.php: a played match's score, statistics, events and grades. */
    static Object report(GameServer.Request r, World w) throws Exception {
        JSONObject m = match(w, r.body.optInt("matchid"));
        if (m == null)
            return new JSONObject().put("error", "Unknown match");
        if (!started(m))
            return new JSONObject().put("error", "The match has not started yet");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        JSONObject info = new JSONObject()
                .put("eventInfo", new JSONObject().put("homeTeamId", m.getInt("home")).put("guestTeamId", m.getInt("guest"))
                        .put("homeTeamName", club(w, m.getInt("home"))).put("guestTeamName", club(w, m.getInt("guest")))
                        .put("homeScore", m.optInt("homeGoals")).put("guestScore", m.optInt("guestGoals")).put("status", "finished"))
                .put("scheduled", new JSONObject().put("scalar", iso.format(kickoff(m))))
                .put("venue", new JSONObject().put("name", m.optString("venue")))
                .put("generatedAt", new JSONObject().put("scalar", iso.format(new Date(kickoff(m).getTime() + 2 * 3600 * 1000L))));
        JSONObject stats = m.optJSONObject("stats");
        if (stats != null)
            info.put("homeStatistics", stats.getJSONObject("home")).put("guestStatistics", stats.getJSONObject("guest"));
        JSONArray events = new JSONArray();
        JSONArray seeded = m.optJSONArray("events");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject e = seeded.getJSONObject(i);
            JSONObject event = new JSONObject().put("type", e.getString("type")).put("minute", e.getInt("minute"))
                    .put("additionalMinutes", e.optInt("additionalMinutes")).put("teamId", e.optInt("team"));
            JSONObject involved = new JSONObject();
            if (e.has("player"))
                involved.put("tradable1", tradable(w, e.getInt("player"), e.getString("type").equals("substitution") ? "in" : "scorer"));
            if (e.has("assist"))
                involved.put("tradable2", tradable(w, e.getInt("assist"), "assist"));
            if (e.has("out"))
                involved.put("tradable2", tradable(w, e.getInt("out"), "out"));
            event.put("involvedTradablesData", involved);
            if (e.has("card"))
                event.put("matchEventInfo", new JSONObject().put("info", e.getString("card")));
            events.put(event);
        }
        return new JSONObject().put("info", info).put("events", events)
                .put("grades", new JSONArray().put(clubGrades(w, m, m.getInt("home"))).put(clubGrades(w, m, m.getInt("guest"))));
    }

    // ---- prediction game

    static JSONObject tip(World w, int manager, int match) throws Exception {
        JSONArray tips = w.list("tips");
        for (int i = 0; i < tips.length(); i++)
            if (tips.getJSONObject(i).getInt("manager") == manager && tips.getJSONObject(i).getInt("match") == match)
                return tips.getJSONObject(i);
        return null;
    }

    /** The points of a tip on a played match: 3 exact, 2 the right goal difference (1 on a draw), 1 the right tendency. */
    static int tipPoints(JSONObject match, JSONObject tip) throws Exception {
        int home = match.getInt("homeGoals"), guest = match.getInt("guestGoals");
        int tipHome = tip.getInt("home"), tipGuest = tip.getInt("guest");
        if (home == tipHome && guest == tipGuest)
            return 3;
        if (home - guest == tipHome - tipGuest)
            return home == guest ? 1 : 2;
        return Integer.signum(home - guest) == Integer.signum(tipHome - tipGuest) ? 1 : 0;
    }

    /** apredictiongame2.php with nextdays: the finished matchdays ("prev") and the coming ones ("next") with the caller's tips. */
    static Object predictionGame(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return new JSONObject().put("error", "Unknown user");
        JSONArray prev = new JSONArray();
        JSONArray next = new JSONArray();
        JSONArray days = w.list("matchdays");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            if (!finished(day) && next.length() >= r.body.optInt("nextdays"))
                continue;
            JSONArray matches = new JSONArray();
            for (int j = 0; j < day.getJSONArray("matches").length(); j++) {
                JSONObject m = day.getJSONArray("matches").getJSONObject(j);
                boolean started = started(m);
                JSONObject match = new JSONObject().put("match_id", m.getInt("id")).put("gameday", day.getInt("number"))
                        .put("home_id", m.getInt("home")).put("guest_id", m.getInt("guest"))
                        .put("home", club(w, m.getInt("home"))).put("guest", club(w, m.getInt("guest")))
                        .put("kickoff", String.valueOf(started)).put("dateTimeISO", format(kickoff(m)))
                        .put("odd1", "").put("oddx", "").put("odd2", "");
                if (started && m.has("homeGoals"))
                    match.put("home_goals", m.getInt("homeGoals")).put("guest_goals", m.getInt("guestGoals"));
                JSONObject tip = tip(w, account.getInt("id"), m.getInt("id"));
                if (tip != null) {
                    match.put("hometip", tip.getInt("home")).put("guesttip", tip.getInt("guest"));
                    if (started && m.has("homeGoals"))
                        match.put("points", tipPoints(m, tip));
                }
                matches.put(match);
            }
            (finished(day) ? prev : next).put(new JSONObject().put("event_id", day.getInt("id")).put("type", "MATCHDAY")
                    .put("event", day.getString("name")).put("matches", matches));
        }
        return new JSONObject().put("prev", new JSONObject().put("status", "ok").put("matchdays", prev))
                .put("next", new JSONObject().put("status", "ok").put("matchdays", next));
    }

    /** ajson3.php setPrediction: stores (or replaces) the caller's tip on a match that has not kicked off. */
    static Object setPrediction(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.getJSONObject("action");
        if (account == null || action.optInt("userid") != account.getInt("id"))
            return new JSONObject().put("error", "Unknown user");
        JSONObject m = match(w, action.optInt("predictionid"));
        if (m == null)
            return new JSONObject().put("error", "Unknown match");
        if (started(m))
            return new JSONObject().put("error", "The match has already kicked off, tips are closed");
        int home = action.optInt("predictionhome", -1), guest = action.optInt("predictionguest", -1);
        if (home < 0 || guest < 0)
            return new JSONObject().put("error", "A tip needs the goals of both teams");
        JSONObject tip = tip(w, account.getInt("id"), m.getInt("id"));
        if (tip == null)
            w.list("tips").put(tip = new JSONObject().put("manager", account.getInt("id")).put("match", m.getInt("id")));
        tip.put("home", home).put("guest", guest);
        return new JSONObject().put("status", "ok");
    }

    static final String[] STANDING_KEYS = {"totalPoints", "exactlyRight", "differenceRight", "tendenceRight",
            "predictedCount", "unpredictedCount", "matchesCount"};

    /**
     * One manager's prediction standing over the played matches of the finished matchdays (live:
     * of the running matchday too), and the same counts for the last of those matchdays.
     */
    static JSONObject standing(World w, JSONObject manager, boolean live) throws Exception {
        int[] total = new int[STANDING_KEYS.length];
        int[] last = new int[STANDING_KEYS.length];
        JSONArray days = w.list("matchdays");
        for (int i = 0; i < days.length(); i++) {
            JSONObject day = days.getJSONObject(i);
            if (!live && !finished(day))
                continue;
            int[] counts = new int[STANDING_KEYS.length];
            for (int j = 0; j < day.getJSONArray("matches").length(); j++) {
                JSONObject m = day.getJSONArray("matches").getJSONObject(j);
                if (!started(m) || !m.has("homeGoals"))
                    continue;
                counts[6]++;
                JSONObject tip = tip(w, manager.getInt("id"), m.getInt("id"));
                if (tip == null) {
                    counts[5]++;
                    continue;
                }
                int points = tipPoints(m, tip);
                counts[0] += points;
                counts[4]++;
                if (points == 3)
                    counts[1]++;
                else if (m.getInt("homeGoals") - m.getInt("guestGoals") == tip.getInt("home") - tip.getInt("guest"))
                    counts[2]++;
                else if (points == 1)
                    counts[3]++;
            }
            if (counts[6] == 0)
                continue;
            for (int k = 0; k < total.length; k++)
                total[k] += counts[k];
            last = counts;
        }
        JSONObject standing = new JSONObject().put("playerid", manager.getInt("id")).put("name", manager.getString("fullname"))
                .put("badgesInfo", new JSONArray());
        for (int k = 0; k < STANDING_KEYS.length; k++)
            standing.put(STANDING_KEYS[k], total[k]).put(STANDING_KEYS[k] + "_lastMatchday", last[k]);
        return standing;
    }

    /** apredictiongame2.php with teamid: the community's prediction standings, best first ("live" counts running matches too). */
    static Object standings(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return new JSONObject().put("error", "Unknown user");
        if (r.body.optInt("teamid") != account.getInt("community"))
            return new JSONObject().put("error", "You are not a member of this community");
        JSONObject reply = new JSONObject();
        for (boolean live : new boolean[] {false, true}) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject manager : w.members(account.getInt("community")))
                rows.add(standing(w, manager, live));
            rows.sort((a, b) -> b.optInt("totalPoints") - a.optInt("totalPoints"));
            reply.put(live ? "live" : "players", new JSONArray(rows));
        }
        return reply;
    }

    // ---- former matchdays

    /** The finished matchdays as aleaderboard2.php lists them under "formerEvents" (keyed by id). */
    static JSONObject formerEvents(World w) throws Exception {
        JSONObject events = new JSONObject();
        JSONArray days = w.list("matchdays");
        for (int i = 0; i < days.length(); i++)
            if (finished(days.getJSONObject(i)))
                events.put(String.valueOf(days.getJSONObject(i).getInt("id")), new JSONObject()
                        .put("event", days.getJSONObject(i).getString("name")).put("eventDescription", days.getJSONObject(i).getString("name"))
                        .put("type", "MATCHDAY").put("year", days.getJSONObject(i).getInt("year")));
        return events;
    }

    /** ajson3.php getScoreByMatchdayId: the community's managers with their points on one finished matchday. */
    static Object matchdayScore(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.getJSONObject("action");
        if (account == null || action.optInt("communityId") != account.getInt("community"))
            return new JSONObject().put("status", "error").put("error", "You are not a member of this community");
        JSONObject matchday = w.find("matchdays", "id", action.optInt("matchdayId"));
        if (matchday == null || !finished(matchday))
            return new JSONObject().put("status", "error").put("error", "Unknown matchday");
        JSONArray items = new JSONArray();
        for (JSONObject manager : w.members(account.getInt("community")))
            items.put(new JSONObject().put("id", manager.getInt("id")).put("username", manager.getString("fullname"))
                    .put("points", matchdayPoints(w, matchday.getInt("id"), manager.getInt("id"))));
        return new JSONObject().put("status", "ok").put("scoreitems", items);
    }

    /** A manager's points on a matchday (0 when he has none there). */
    static int matchdayPoints(World w, int matchday, int manager) throws Exception {
        JSONArray scores = w.list("matchdayScores");
        for (int i = 0; i < scores.length(); i++)
            if (scores.getJSONObject(i).getInt("matchday") == matchday && scores.getJSONObject(i).getInt("manager") == manager)
                return scores.getJSONObject(i).getInt("points");
        return 0;
    }

    /** A player's points on a matchday, "-" when he has none there (yet). */
    static String playerPoints(JSONObject matchday, int playerId) throws Exception {
        String points = "-";
        for (int j = 0; j < matchday.getJSONArray("matches").length(); j++) {
            JSONObject m = matchday.getJSONArray("matches").getJSONObject(j);
            if (started(m) && m.has("points") && m.getJSONObject("points").has(String.valueOf(playerId)))
                points = String.valueOf(m.getJSONObject("points").getInt(String.valueOf(playerId)));
        }
        return points;
    }

    /** The last matchday whose matches have all kicked off (null before the first). */
    static JSONObject lastFinished(World w) throws Exception {
        JSONObject last = null;
        for (int i = 0; i < w.list("matchdays").length(); i++)
            if (finished(w.list("matchdays").getJSONObject(i)))
                last = w.list("matchdays").getJSONObject(i);
        return last;
    }

    /** ajson3.php getSquadByEventId: a manager's lineup with each player's points on that matchday. */
    static Object eventSquad(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.getJSONObject("action");
        JSONObject manager = w.find("accounts", "id", action.optInt("userid"));
        if (account == null || manager == null || manager.getInt("community") != account.getInt("community"))
            return new JSONObject().put("status", "error").put("error", "Unknown manager");
        JSONObject matchday = w.find("matchdays", "id", action.optInt("eventId"));
        if (matchday == null)
            return new JSONObject().put("status", "error").put("error", "Unknown matchday");
        JSONObject lineup = w.find("lineups", "manager", manager.getInt("id"));
        JSONArray players = new JSONArray();
        for (java.util.Iterator<String> slots = lineup == null ? java.util.Collections.emptyIterator() : lineup.getJSONObject("lineup").keys(); slots.hasNext(); ) {
            JSONObject p = w.find("players", "id", lineup.getJSONObject("lineup").getInt(slots.next()));
            if (p == null)
                continue;
            String points = playerPoints(matchday, p.getInt("id"));
            players.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                    .put("position", p.getString("position")).put("clubid", p.getInt("clubid")).put("club", club(w, p.getInt("clubid")))
                    .put("starter", "true").put("matchdayPoints", points));
        }
        return new JSONObject().put("status", "ok").put("players", players);
    }
}
