// Part of the stand-in game server (see GameServer): the lineup area's endpoint alineup4.php (a
// manager's squad and lineup) and ajson3.php methods saveLineup, saveLiveLineup and
// setNextSeasonCandidates, answered from stubs/seed/lineup.json in the shapes PlayerJsonParser reads.
//
// Seed sections of stubs/seed/lineup.json ("clubs", "players" and "squads" are read by other areas too):
//   "clubs":   [{"id": 1, "name": "FC Nordstadt"}, ...]
//   "players": [{"id": 9001, "name": "Tom Keller", "position": "keeper"|"defender"|"midfielder"|"striker",
//                "clubid": 1, "quotedprice": 1200000, "points": 34, "status": "ACTIVE"|"INJURED"}, ...]
//              every player of the league; one in no squad belongs to the computer (free on the market)
//   "squads":  [{"manager": 1001, "players": [9001, 9002, ...]}, ...]   manager = account id; the players he owns
//   "lineups": [{"manager": 1001, "tactic": 0, "lineup": {"1": 9012, ..., "11": 9001}, "subs": {},
//                "nextseason": [ids], "live": {same lineup/subs/tactic, once a live substitution was saved}}]
//              tactic = formation index of ActivityChooseFromList (0 "4-4-2" .. 11 "5-2-3", 5.. are PRO);
//              slots are numbered strikers first, then midfielders, defenders, the keeper last (11);
//              subs {"keeper": id, ...} only for a PRO account (a BASIC account's bench is hidden)
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LineupApi {

    /** Defenders, midfielders, strikers of each formation index. */
    static final int[][] FORMATIONS = {{4, 4, 2}, {3, 4, 3}, {3, 5, 2}, {4, 3, 3}, {4, 5, 1}, {3, 6, 1},
            {4, 2, 4}, {5, 3, 2}, {5, 4, 1}, {3, 3, 4}, {4, 6, 0}, {5, 2, 3}};

    static void register(GameServer server) {
        server.endpoint("alineup4.php", LineupApi::lineup);
        server.method("saveLineup", LineupApi::saveLineup);
        server.method("saveLiveLineup", LineupApi::saveLiveLineup);
        server.method("setNextSeasonCandidates", LineupApi::setNextSeasonCandidates);
    }

    /** The ids of the players a manager owns (empty for an unknown manager). */
    static JSONArray squad(World w, int manager) throws Exception {
        JSONObject squad = w.find("squads", "manager", manager);
        return squad == null ? new JSONArray() : squad.getJSONArray("players");
    }

    static boolean owns(World w, int manager, int playerId) throws Exception {
        JSONArray ids = squad(w, manager);
        for (int i = 0; i < ids.length(); i++)
            if (ids.getInt(i) == playerId)
                return true;
        return false;
    }

    static JSONObject lineupOf(World w, int manager) throws Exception {
        JSONObject lineup = w.find("lineups", "manager", manager);
        if (lineup == null) {
            lineup = new JSONObject().put("manager", manager).put("tactic", 0).put("lineup", new JSONObject())
                    .put("subs", new JSONObject()).put("nextseason", new JSONArray());
            w.list("lineups").put(lineup);
        }
        return lineup;
    }

    /** alineup4.php: the requester's squad and lineup, or with "oid" those of another manager of his community. */
    static Object lineup(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return new JSONObject().put("ownPlayers", new JSONObject().put("error", "Session expired"));
        JSONObject manager = account;
        if (r.body.has("oid")) {
            manager = w.find("accounts", "id", r.body.opt("oid"));
            if (manager == null || manager.getInt("community") != account.getInt("community"))
                return new JSONObject().put("ownPlayers", new JSONObject().put("error", "Unknown manager"));
        }
        int id = manager.getInt("id");
        JSONObject lineup = lineupOf(w, id);
        JSONArray ids = squad(w, id);
        JSONArray players = new JSONArray();
        JSONObject trends = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject p = w.find("players", "id", ids.getInt(i));
            JSONObject club = w.find("clubs", "id", p.getInt("clubid"));
            players.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                    .put("position", p.getString("position")).put("clubid", p.getInt("clubid"))
                    .put("club", club == null ? "" : club.getString("name")).put("quotedprice", p.getInt("quotedprice"))
                    .put("points", p.getInt("points")).put("status", p.getString("status"))
                    .put("nextseason", World.contains(lineup.getJSONArray("nextseason"), p.getInt("id")))
                    .put("onexchangemarket", MarketApi.listing(w, p.getInt("id")) == null ? 0 : 1));
            trends.put(String.valueOf(p.getInt("id")), 0);
        }
        JSONObject reply = new JSONObject()
                .put("ownPlayers", new JSONObject().put("status", "OK").put("players", players).put("trends", trends))
                .put("ownSquad", squadAnswer(w, lineup, lineup, ids));
        reply.put("liveSquad", squadAnswer(w, lineup.has("live") ? lineup.getJSONObject("live") : lineup, lineup, ids));
        return reply;
    }

    /**
     * The lineup as ownSquad/liveSquad: starters with their slot number, substitutes, the rest of
     * the squad (the live squad lists whom a live substitution may bring in), the formation index;
     * each with his next-season mark and his points of the last matchday, which the app takes from
     * here over ownPlayers.
     */
    static JSONObject squadAnswer(World w, JSONObject lineup, JSONObject stored, JSONArray squad) throws Exception {
        JSONArray kept = stored.getJSONArray("nextseason");
        JSONArray players = new JSONArray();
        JSONObject slots = lineup.getJSONObject("lineup");
        for (String slot : keys(slots))
            if (slots.optInt(slot) != 0)
                players.put(new JSONObject().put("id", slots.getInt(slot)).put("pos", Integer.parseInt(slot))
                        .put("inlineup", "true").put("isLiveExchangeable", "true")
                        .put("nextseason", World.contains(kept, slots.getInt(slot))));
        JSONObject subs = lineup.getJSONObject("subs");
        for (String position : keys(subs))
            if (subs.optInt(position) != 0)
                players.put(new JSONObject().put("id", subs.getInt(position)).put("inlineup", "substitute")
                        .put("isLiveExchangeable", "true").put("nextseason", World.contains(kept, subs.getInt(position))));
        Set<Integer> listed = new HashSet<>();
        for (int i = 0; i < players.length(); i++)
            listed.add(players.getJSONObject(i).getInt("id"));
        for (int i = 0; i < squad.length(); i++)
            if (!listed.contains(squad.getInt(i)))
                players.put(new JSONObject().put("id", squad.getInt(i)).put("inlineup", "false")
                        .put("isLiveExchangeable", "true").put("nextseason", World.contains(kept, squad.getInt(i))));
        JSONObject last = LeaderboardApi.lastFinished(w);
        for (int i = 0; i < players.length(); i++)
            players.getJSONObject(i).put("last_points", last == null ? "-" : LeaderboardApi.playerPoints(last, players.getJSONObject(i).getInt("id")));
        return new JSONObject().put("status", "OK").put("tactic", lineup.getInt("tactic")).put("players", players);
    }

    /** The keys of an object (Android's org.json has no keySet). */
    static List<String> keys(JSONObject object) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); )
            keys.add(it.next());
        return keys;
    }

    /** The position a slot number takes in a formation (slots: strikers, midfielders, defenders, keeper 11). */
    static String slotPosition(int tactic, int slot) {
        int[] f = FORMATIONS[tactic];
        if (slot <= f[2])
            return "striker";
        if (slot <= f[2] + f[1])
            return "midfielder";
        if (slot <= f[2] + f[1] + f[0])
            return "defender";
        return "keeper";
    }

    /**
     * Checks a lineup against the squad and the formation: each player owned, at most once, in a
     * slot of his position; each substitute owned, of his bench position, not a starter. Returns
     * the refusal, or null when it fits.
     */
    static String check(World w, int manager, int tactic, JSONObject slots, JSONObject subs) throws Exception {
        if (tactic < 0 || tactic >= FORMATIONS.length)
            return "Unknown formation";
        Set<Integer> used = new HashSet<>();
        for (String slot : keys(slots)) {
            int number = Integer.parseInt(slot);
            String value = slots.optString(slot);
            if (value.isEmpty() || value.equals("0"))
                continue;
            int playerId = Integer.parseInt(value);
            JSONObject player = w.find("players", "id", playerId);
            if (number < 1 || number > 11)
                return "Invalid lineup position " + slot;
            if (player == null || !owns(w, manager, playerId))
                return "Player " + playerId + " is not in your team";
            if (!used.add(playerId))
                return player.getString("name") + " is in the lineup twice";
            if (!player.getString("position").equals(slotPosition(tactic, number)))
                return player.getString("name") + " cannot play as " + slotPosition(tactic, number) + " in this formation";
        }
        for (String position : keys(subs)) {
            String value = subs.optString(position);
            if (value.isEmpty() || value.equals("0"))
                continue;
            int playerId = Integer.parseInt(value);
            JSONObject player = w.find("players", "id", playerId);
            if (player == null || !owns(w, manager, playerId))
                return "Player " + playerId + " is not in your team";
            if (!player.getString("position").equals(position))
                return player.getString("name") + " cannot be the substitute " + position;
            if (used.contains(playerId))
                return player.getString("name") + " is already in the lineup";
        }
        return null;
    }

    /** Slots and substitutes as stored: only the filled ones, as numbers. */
    static JSONObject filled(JSONObject given) throws Exception {
        JSONObject kept = new JSONObject();
        for (String key : keys(given))
            if (given.optInt(key) != 0)
                kept.put(key, given.optInt(key));
        return kept;
    }

    /** ajson3 saveLineup: {userId, lineup {slot: id}, substitutes {position: id}, tactic, [premiumFeaturePaid]}. */
    static Object saveLineup(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("userId") != account.getInt("id"))
            return new JSONObject().put("error", "You can only change your own lineup");
        int tactic = action.optInt("tactic", -1);
        if (tactic > 4 && !account.getString("playertype").equals("PRO") && !action.has("premiumFeaturePaid"))
            return new JSONObject().put("error", "This formation is for PRO members only");
        JSONObject slots = action.optJSONObject("lineup");
        JSONObject subs = action.optJSONObject("substitutes");
        if (slots == null || subs == null)
            return new JSONObject().put("error", "No lineup sent");
        String refusal = check(w, account.getInt("id"), tactic, slots, subs);
        if (refusal != null)
            return new JSONObject().put("error", refusal);
        JSONObject lineup = lineupOf(w, account.getInt("id"));
        lineup.put("tactic", tactic).put("lineup", filled(slots)).put("subs", filled(subs));
        lineup.remove("live");
        return new JSONObject().put("status", "OK");
    }

    /**
     * ajson3 saveLiveLineup: [userId, lineup {"1".."11": id or ""}, substitutes, ownership]; the formation stays.
     * Only while the current matchday is being played, for an account with live substitutions
     * (login flag matchday_subs); a member who is not PRO pays each one (ownership true: the
     * one-time product bought in the app's shop).
     */
    static Object saveLiveLineup(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null || action == null || action.optInt(0) != account.getInt("id"))
            return new JSONObject().put("error", "You can only change your own lineup");
        JSONObject flags = account.optJSONObject("login");
        if (flags == null || !flags.optBoolean("matchday_subs"))
            return new JSONObject().put("error", "Live substitutions are not available for your account");
        JSONArray matches = LeaderboardApi.current(w).getJSONArray("matches");
        boolean started = false;
        for (int i = 0; i < matches.length(); i++)
            started |= LeaderboardApi.started(matches.getJSONObject(i));
        if (!started)
            return new JSONObject().put("error", "The matchday has not started yet");
        if (!account.getString("playertype").equals("PRO") && !action.optBoolean(3))
            return new JSONObject().put("error", "A live substitution has to be bought first");
        JSONObject slots = action.optJSONObject(1);
        JSONObject subs = action.optJSONObject(2);
        if (slots == null || subs == null)
            return new JSONObject().put("error", "No lineup sent");
        JSONObject lineup = lineupOf(w, account.getInt("id"));
        JSONObject live = lineup.has("live") ? lineup.getJSONObject("live") : lineup;
        String refusal = check(w, account.getInt("id"), live.getInt("tactic"), slots, subs);
        if (refusal != null)
            return new JSONObject().put("error", refusal);
        // a basic member sends no substitutes: his bench stays as it was
        lineup.put("live", new JSONObject().put("tactic", live.getInt("tactic")).put("lineup", filled(slots))
                .put("subs", subs.length() == 0 ? live.getJSONObject("subs") : filled(subs)));
        return new JSONObject().put("status", "OK");
    }

    /** ajson3 setNextSeasonCandidates: [userId, [ids]]: at most five of the manager's own players. */
    static Object setNextSeasonCandidates(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null || action == null || action.optInt(0) != account.getInt("id") || action.optJSONArray(1) == null)
            return new JSONObject().put("error", "You can only choose your own players");
        JSONArray ids = action.getJSONArray(1);
        if (ids.length() > 5)
            return new JSONObject().put("error", "At most five players can be kept");
        for (int i = 0; i < ids.length(); i++)
            if (!owns(w, account.getInt("id"), ids.optInt(i)))
                return new JSONObject().put("error", "Player " + ids.opt(i) + " is not in your team");
        lineupOf(w, account.getInt("id")).put("nextseason", ids);
        return new JSONObject().put("status", "OK");
    }
}
