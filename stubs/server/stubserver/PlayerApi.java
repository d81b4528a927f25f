// Part of the stand-in game server (see GameServer): the player area's endpoints (asearch.php,
// awatchlist3.php, aplayerinfo.php) and the ajson3.php method getTradableQuoteHistory, answered in
// the shapes PlayerJsonParser and PlayerInfoParser read.
//
// The players, clubs and squads are the lineup area's seed sections (see LineupApi). The seed
// stubs/seed/player.json adds:
//   "watchlists":    [{"manager": 1003, "players": [9001, ...]}]   the players a manager watches
//   "playerDetails": [{"id": 9001, "dob": "1995-03-02", "nationality": "Deutschland",
//                      "height": 188, "weight": 82, "jersey": 1, "avgGrade": "2,8",
//                      "links": [{"name": "transfermarkt", "url": "..."}],
//                      "gamedays": [{"gameday": 1, "points": 8, "goals": 0, "grade": "2,0", "home": 1, "guest": 2}, ...],
//                      "seasons": [{"season": "2023/24", "points": 112}, ...],
//                      "quotes": [{"tick": "2024-08-01", "quote": 1100000}, ...]}]   oldest first
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PlayerApi {

    /** The owner id the game gives the computer: players in no squad of the community belong to it. */
    static final int COMPUTER = 1;

    static final List<String> POSITIONS = Arrays.asList("keeper", "defender", "midfielder", "striker");

    static void register(GameServer server) {
        server.endpoint("asearch.php", PlayerApi::search);
        server.endpoint("awatchlist3.php", PlayerApi::watchlist);
        server.endpoint("aplayerinfo.php", PlayerApi::playerInfo);
        server.method("getTradableQuoteHistory", PlayerApi::quoteHistory);
    }

    /** The manager (account id) of the requester's community who owns the player, or COMPUTER. */
    static int ownerOf(World w, JSONObject account, int playerId) throws Exception {
        JSONArray squads = w.list("squads");
        for (int i = 0; i < squads.length(); i++) {
            JSONObject squad = squads.getJSONObject(i);
            JSONObject manager = w.find("accounts", "id", squad.getInt("manager"));
            if (manager == null || manager.getInt("community") != account.getInt("community"))
                continue;
            JSONArray ids = squad.getJSONArray("players");
            for (int j = 0; j < ids.length(); j++)
                if (ids.getInt(j) == playerId)
                    return squad.getInt("manager");
        }
        return COMPUTER;
    }

    static String ownerName(World w, int owner) throws Exception {
        JSONObject manager = w.find("accounts", "id", owner);
        return manager == null ? "Computer" : manager.getString("fullname");
    }

    static String clubName(World w, int clubId) throws Exception {
        JSONObject club = w.find("clubs", "id", clubId);
        return club == null ? "" : club.getString("name");
    }

    /** One player as the lists (search hits, watchlist) carry him. */
    static JSONObject item(World w, JSONObject account, JSONObject p) throws Exception {
        int owner = ownerOf(w, account, p.getInt("id"));
        return new JSONObject()
                .put("id", p.getInt("id"))
                .put("name", p.getString("name"))
                .put("position", p.getString("position"))
                .put("clubid", p.getInt("clubid"))
                .put("club", clubName(w, p.getInt("clubid")))
                .put("quotedprice", p.getInt("quotedprice"))
                .put("points", p.getInt("points"))
                .put("status", p.getString("status"))
                .put("ownerid", owner)
                .put("owner", ownerName(w, owner));
    }

    /** asearch.php: search = [user id, community id, {criteria, order, limit}]; answers the matching players. */
    static Object search(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return World.error("Unknown user");
        JSONArray search = r.body.optJSONArray("search");
        if (search == null || search.length() < 3)
            return World.error("Search criteria missing");
        if (search.optInt(1) != account.getInt("community"))
            return World.error("You are not a member of this community");
        JSONObject c = search.getJSONObject(2);
        String name = c.optString("name").toLowerCase();
        List<JSONObject> hits = new ArrayList<>();
        JSONArray players = w.list("players");
        for (int i = 0; i < players.length(); i++) {
            JSONObject p = players.getJSONObject(i);
            int quote = p.getInt("quotedprice");
            int points = p.getInt("points");
            if (!p.getString("name").toLowerCase().contains(name)
                    || (c.has("clubId") && p.getInt("clubid") != c.getInt("clubId"))
                    || (c.has("marketvalueMin") && quote < c.getInt("marketvalueMin"))
                    || (c.has("marketvalueMax") && quote > c.getInt("marketvalueMax"))
                    || (c.has("pointsMin") && points < c.getInt("pointsMin"))
                    || (c.has("pointsMax") && points > c.getInt("pointsMax"))
                    || (c.has("position") && !p.getString("position").equals(c.getString("position")))
                    || (c.has("status") && !p.getString("status").equals(c.getString("status")))
                    || (c.has("ownerId") && ownerOf(w, account, p.getInt("id")) != c.getInt("ownerId")))
                continue;
            hits.add(p);
        }
        JSONArray order = c.optJSONArray("order");
        String field = order == null ? "name" : order.optString(0, "name");
        Comparator<JSONObject> by;
        if (field.equals("quote"))
            by = Comparator.comparingInt(p -> p.optInt("quotedprice"));
        else if (field.equals("points"))
            by = Comparator.comparingInt(p -> p.optInt("points"));
        else if (field.equals("type"))
            by = Comparator.comparingInt(p -> POSITIONS.indexOf(p.optString("position")));
        else
            by = Comparator.comparing(p -> p.optString("name"));
        if (order != null && order.optString(1).equalsIgnoreCase("DESC"))
            by = by.reversed();
        hits.sort(by);
        JSONArray limit = c.optJSONArray("limit");
        int from = limit == null ? 0 : limit.optInt(0);
        int count = limit == null ? hits.size() : limit.optInt(1);
        JSONArray items = new JSONArray();
        for (int i = from; i < hits.size() && i < from + count; i++)
            items.put(item(w, account, hits.get(i)));
        return new JSONObject().put("status", "ok").put("items", items);
    }

    /** The watchlist entry of a manager, made when he has none yet. */
    static JSONArray watched(World w, int manager) throws Exception {
        JSONObject entry = w.find("watchlists", "manager", manager);
        if (entry == null) {
            entry = new JSONObject().put("manager", manager).put("players", new JSONArray());
            w.list("watchlists").put(entry);
        }
        return entry.getJSONArray("players");
    }

    static int indexOf(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++)
            if (ids.optInt(i) == id)
                return i;
        return -1;
    }

    /** awatchlist3.php: met get | put | del (ids); only PLUS and PRO managers keep a watchlist. */
    static Object watchlist(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return World.error("Unknown user");
        String type = account.getString("playertype");
        if (!type.startsWith("PLUS") && !type.equalsIgnoreCase("PRO"))
            return World.error("The watchlist is part of Plus and Pro");
        JSONArray list = watched(w, account.getInt("id"));
        String met = r.body.optString("met");
        if (met.equals("get")) {
            JSONArray players = new JSONArray();
            for (int i = 0; i < list.length(); i++)
                players.put(item(w, account, w.find("players", "id", list.getInt(i))));
            return new JSONObject().put("status", "ok").put("players", players);
        }
        JSONArray ids = r.body.optJSONArray("ids");
        if (ids == null || ids.length() == 0)
            return World.error("No player given");
        for (int i = 0; i < ids.length(); i++) {
            if (w.find("players", "id", ids.opt(i)) == null)
                return World.error("Unknown player");
            int at = indexOf(list, ids.getInt(i));
            if (met.equals("put") && at >= 0)
                return World.error("The player is already on your watchlist");
            if (met.equals("del") && at < 0)
                return World.error("The player is not on your watchlist");
            if (!met.equals("put") && !met.equals("del"))
                return World.error("Unknown method");
        }
        for (int i = 0; i < ids.length(); i++) {
            if (met.equals("put"))
                list.put(ids.getInt(i));
            else
                list.remove(indexOf(list, ids.getInt(i)));
        }
        return new JSONObject().put("status", "ok");
    }

    /** aplayerinfo.php: the player's profile (info), his matchdays and past seasons (stats). */
    static Object playerInfo(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return World.error("Unknown user");
        JSONObject p = w.find("players", "id", r.body.opt("playerid"));
        if (p == null)
            return new JSONObject().put("info", new JSONObject().put("status", "error").put("error", "Unknown player"));
        JSONObject d = w.find("playerDetails", "id", p.getInt("id"));
        if (d == null)
            d = new JSONObject();
        int owner = ownerOf(w, account, p.getInt("id"));
        // no "vorname": the seed's names already carry the first name, which the app would add again
        JSONObject info = new JSONObject()
                .put("id", p.getInt("id"))
                .put("pos", p.getString("position"))
                .put("club_id", p.getInt("clubid"))
                .put("price", p.getInt("quotedprice"))
                .put("points", p.getInt("points"))
                .put("status", p.getString("status"))
                .put("ownerId", owner)
                .put("ownerName", ownerName(w, owner))
                .put("avgGrade", d.optString("avgGrade", "-"));
        JSONArray gamedays = d.optJSONArray("gamedays") == null ? new JSONArray() : d.getJSONArray("gamedays");
        if (gamedays.length() > 0)
            info.put("avgPoints", String.format(java.util.Locale.ROOT, "%.1f", (double) p.getInt("points") / gamedays.length()));
        if (d.has("dob"))
            info.put("extendedInfo", new JSONObject().put("dob", d.getString("dob") + " 00:00:00").put("nationality", d.optString("nationality"))
                    .put("height", d.optInt("height")).put("weight", d.optInt("weight")).put("jerseyNumber", d.optInt("jersey")));
        JSONObject links = new JSONObject();
        JSONArray seedLinks = d.optJSONArray("links") == null ? new JSONArray() : d.getJSONArray("links");
        for (int i = 0; i < seedLinks.length(); i++)
            links.put(String.valueOf(i + 1), seedLinks.getJSONObject(i));
        info.put("externalLinks", links);

        JSONArray playerstats = new JSONArray();
        for (int i = 0; i < gamedays.length(); i++) {
            JSONObject g = gamedays.getJSONObject(i);
            // In this stub, penalties, own goals, substitutions, yellow-red cards and red cards
            // are always 0 for every matchday, and the seed's gameday entries are never read for
            // them, whereas the game's own matchday records carry the counts that actually
            // happened. Only points, goals, yellow cards, grade and the two clubs come from the
            // seed.
            playerstats.put(new JSONObject()
                    .put("gameday", g.getInt("gameday"))
                    .put("points", g.getInt("points"))
                    .put("fieldgoals", g.optInt("goals"))
                    .put("penalties", 0).put("yellow", g.optInt("yellow")).put("owngoals", 0)
                    .put("grade", g.optString("grade"))
                    .put("sub_in", 0).put("sub_out", 0).put("yellowred", 0).put("red", 0)
                    .put("home_id", g.getInt("home")).put("home_name", clubName(w, g.getInt("home")))
                    .put("guest_id", g.getInt("guest")).put("guest_name", clubName(w, g.getInt("guest"))));
        }
        JSONArray historic = new JSONArray();
        JSONArray seasons = d.optJSONArray("seasons") == null ? new JSONArray() : d.getJSONArray("seasons");
        for (int i = 0; i < seasons.length(); i++)
            historic.put(new JSONObject().put("season", seasons.getJSONObject(i).getString("season"))
                    .put("points", seasons.getJSONObject(i).getInt("points")).put("eventId", i + 1));
        return new JSONObject()
                .put("info", new JSONObject().put("status", "ok").put("playerinfo", info))
                .put("stats", new JSONObject().put("status", "ok").put("playerstats", playerstats).put("historic", historic));
    }

    /** ajson3.php getTradableQuoteHistory: the player's market values, newest first, at most limit of them. */
    static Object quoteHistory(GameServer.Request r, World w) throws Exception {
        if (w.account(r) == null)
            return World.error("Unknown user");
        JSONObject action = r.body.optJSONObject("action");
        JSONObject p = action == null ? null : w.find("players", "id", action.opt("tradableId"));
        if (p == null)
            return World.error("Unknown player");
        JSONObject d = w.find("playerDetails", "id", p.getInt("id"));
        JSONArray quotes = d == null || d.optJSONArray("quotes") == null ? new JSONArray() : d.getJSONArray("quotes");
        JSONArray history = new JSONArray();
        int limit = action.optInt("limit", 365);
        for (int i = quotes.length() - 1; i >= 0 && history.length() < limit; i--)
            history.put(new JSONObject().put("tick", quotes.getJSONObject(i).getString("tick") + " 00:00:00")
                    .put("quote", String.valueOf(quotes.getJSONObject(i).getInt("quote"))).put("status", p.getString("status")));
        return new JSONObject().put("status", "OK").put("quoteHistory", history);
    }
}
