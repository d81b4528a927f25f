// Part of the stand-in game server (see GameServer): the admin area's ajson3.php methods
// (getCommunitySettings, setCommunitySettings, getHistoryTransfers, cancelTransfer, setPenalty) and
// aleaderboard2.php (the community's standings), answered from the seed stubs/seed/admin.json and
// the shared accounts/communities in the shapes LoginParser.parseRaw, TransferHistoryParser,
// LeaderboardParser and SeasonEvent.parseEvents read.
//
// Seed sections of stubs/seed/admin.json:
//   "communitySettings": [{"community": 501, "new_members": "ASSIGN_ANEW", ...}]  the settings keys the app
//                        reads and sends (AppSettings' keys, values as the app sends them)
//   "transferHistory":   [{"id": 1, "community": 501, "date": "2024-03-02 14:10:00", "playerId": 9001,
//                          "playerName": "...", "fromUserId": 1, "fromUsername": "Computer", "toUserId": 1002,
//                          "toUsername": "...", "price": 900000, "status": "processed"|"cancelled"}]
//                        seller (from...) and buyer (to...); id 1 is the computer (no budget). The
//                        answer names them the other way round, as the app reads them (see transfers)
//   "penalties":         [{"id": 1, "community": 501, "user": 1002, "from": 1001, "amount": 100000, "reason": "..."}]
//   (the former events are the finished matchdays of leaderboard.json: LeaderboardApi.formerEvents)
// The standings come from the accounts of the community: points = an account's optional "points"
// field (accounts.json; points before the seeded matchdays) plus its "matchdayScores" (leaderboard.json),
// lastPoints = its score on the latest of those matchdays; the team value is the sum of the quoted prices of the manager's squad when the
// lineup seed's "squads"/"players" are there.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminApi {

    static void register(GameServer server) {
        server.method("getCommunitySettings", AdminApi::communitySettings);
        server.method("setCommunitySettings", AdminApi::saveCommunitySettings);
        server.method("getHistoryTransfers", AdminApi::transfers);
        server.method("cancelTransfer", AdminApi::cancelTransfer);
        server.method("setPenalty", AdminApi::penalty);
        server.endpoint("aleaderboard2.php", AdminApi::leaderboards);
    }

    /** The community of the request's account, or null (unknown account). */
    static JSONObject community(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        return account == null ? null : w.find("communities", "id", account.getInt("community"));
    }

    static boolean isLeader(JSONObject community, GameServer.Request r) {
        return community.optInt("leader") == r.body.optInt("cid");
    }

    static JSONObject settingsOf(World w, int community) throws Exception {
        JSONObject settings = w.find("communitySettings", "community", community);
        if (settings == null) {
            settings = new JSONObject().put("community", community);
            w.list("communitySettings").put(settings);
        }
        return settings;
    }

    /** getCommunitySettings: the community object (id, name, ... and its settings) for a member. */
    static Object communitySettings(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        int asked = r.body.getJSONObject("action").optInt("communityid");
        if (community == null || community.getInt("id") != asked)
            return World.error("not a member of this community");
        JSONObject reply = new JSONObject();
        for (String key : new String[] {"id", "name", "type", "language", "description", "password"})
            if (community.has(key))
                reply.put(key, community.get(key));
        JSONObject settings = settingsOf(w, asked);
        for (java.util.Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("community"))
                reply.put(key, String.valueOf(settings.get(key)));
        }
        return reply;
    }

    /** setCommunitySettings: the leader changes name, description and settings of his community. */
    static Object saveCommunitySettings(GameServer.Request r, World w) throws Exception {
        JSONObject action = r.body.getJSONObject("action");
        JSONObject community = community(r, w);
        if (community == null || community.getInt("id") != action.optInt("communityid"))
            return World.error("not a member of this community");
        if (!isLeader(community, r))
            return World.error("only the community's leader may change its settings");
        JSONObject changed = action.optJSONObject("settings");
        if (changed == null)
            return World.error("no settings");
        if (changed.has("name") && changed.getString("name").trim().isEmpty())
            return World.error("the community needs a name");
        JSONObject settings = settingsOf(w, community.getInt("id"));
        for (java.util.Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("name") || key.equals("description") || key.equals("language"))
                community.put(key, changed.getString(key));
            if (!key.equals("name") && !key.equals("description"))
                settings.put(key, changed.get(key));
        }
        return World.ok();
    }

    /** getHistoryTransfers: the latest transfers of a community the account belongs to, newest first. */
    static Object transfers(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null || community.getInt("id") != r.body.getJSONObject("action").optInt("teamid"))
            return new JSONObject().put("status", "error").put("error", "not a member of this community");
        JSONArray list = new JSONArray();
        JSONArray all = w.list("transferHistory");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            if (t.getInt("community") != community.getInt("id"))
                continue;
            JSONObject item = new JSONObject().put("transferId", String.valueOf(t.getInt("id")));
            for (String key : new String[] {"date", "playerId", "playerName", "status"})
                item.put(key, String.valueOf(t.get(key)));
            // The app (TransferItem, as the old Transfer did) shows "to..." as the side the player
            // came from and "from..." as the side he went to ("player: toUsername -> fromUsername").
            item.put("toUserId", String.valueOf(t.get("fromUserId"))).put("toUsername", t.getString("fromUsername"))
                    .put("fromUserId", String.valueOf(t.get("toUserId"))).put("fromUsername", t.getString("toUsername"));
            list.put(item);
        }
        return World.ok().put("transfers", list);
    }

    /** cancelTransfer: the leader undoes a transfer: budgets back, the player back to the seller's squad. */
    static Object cancelTransfer(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        JSONObject t = w.find("transferHistory", "id", r.body.getJSONObject("action").optInt("transferid"));
        if (community == null || t == null || t.getInt("community") != community.getInt("id"))
            return World.error("unknown transfer");
        if (!isLeader(community, r))
            return World.error("only the community's leader may cancel transfers");
        if (!t.getString("status").equals("processed"))
            return World.error("this transfer can no longer be cancelled");
        int price = t.optInt("price");
        JSONObject buyer = w.find("accounts", "id", t.getInt("toUserId"));
        JSONObject seller = w.find("accounts", "id", t.getInt("fromUserId"));
        if (buyer != null)
            buyer.put("budget", buyer.getInt("budget") + price);
        if (seller != null)
            seller.put("budget", seller.getInt("budget") - price);
        moveInSquads(w, t.getInt("playerId"), t.getInt("toUserId"), t.getInt("fromUserId"));
        t.put("status", "cancelled");
        return World.ok();
    }

    static void moveInSquads(World w, int player, int from, int to) throws Exception {
        JSONObject fromSquad = w.find("squads", "manager", from);
        if (fromSquad != null) {
            JSONArray players = fromSquad.getJSONArray("players");
            for (int i = players.length() - 1; i >= 0; i--)
                if (players.getInt(i) == player)
                    players.remove(i);
        }
        JSONObject toSquad = w.find("squads", "manager", to);
        if (toSquad != null)
            toSquad.getJSONArray("players").put(player);
    }

    /** setPenalty: the leader fines a manager of his community; the amount leaves the manager's budget. */
    static Object penalty(GameServer.Request r, World w) throws Exception {
        JSONObject action = r.body.getJSONObject("action");
        JSONObject community = community(r, w);
        if (community == null || community.getInt("id") != action.optInt("teamid"))
            return World.error("not a member of this community");
        if (!isLeader(community, r))
            return World.error("only the community's leader may fine managers");
        JSONObject manager = w.find("accounts", "id", action.optInt("userid_to"));
        if (manager == null || manager.getInt("community") != community.getInt("id"))
            return World.error("unknown manager");
        int amount = action.optInt("amount");
        if (amount == 0)
            return World.error("the amount must not be zero");
        manager.put("budget", manager.getInt("budget") - amount);
        w.list("penalties").put(new JSONObject().put("id", w.nextId("penalties")).put("community", community.getInt("id"))
                .put("user", manager.getInt("id")).put("from", r.body.optInt("cid")).put("amount", amount)
                .put("reason", action.optString("reason")));
        return World.ok();
    }

    /** aleaderboard2.php: total and live standings of the community's managers, and the former events. */
    static Object leaderboards(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null || community.getInt("id") != r.body.optInt("tid"))
            return World.error("not a member of this community");
        JSONArray total = new JSONArray();
        JSONArray live = new JSONArray();
        JSONArray accounts = w.list("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getInt("community") != community.getInt("id"))
                continue;
            int points = a.optInt("points");
            int lastPoints = 0;
            int lastMatchday = 0;
            JSONArray scores = w.list("matchdayScores");
            for (int j = 0; j < scores.length(); j++) {
                JSONObject score = scores.getJSONObject(j);
                if (score.getInt("manager") != a.getInt("id"))
                    continue;
                points += score.getInt("points");
                if (score.getInt("matchday") > lastMatchday) {
                    lastMatchday = score.getInt("matchday");
                    lastPoints = score.getInt("points");
                }
            }
            total.put(new JSONObject().put("id", String.valueOf(a.getInt("id"))).put("login", a.getString("user"))
                    .put("username", a.getString("fullname")).put("points", String.valueOf(points))
                    .put("lastPoints", String.valueOf(lastPoints)).put("teamscore", String.valueOf(teamValue(w, a.getInt("id"))))
                    .put("type", a.getString("playertype")).put("negativebudget", a.getInt("budget") < 0 ? "1" : "0"));
            // live: the points before the latest matchday, and that matchday's points as the live points
            live.put(new JSONObject().put("id", String.valueOf(a.getInt("id"))).put("username", a.getString("fullname"))
                    .put("points", String.valueOf(points - lastPoints)).put("livepoints", String.valueOf(lastPoints))
                    .put("events", new JSONArray()));
        }
        JSONObject events = LeaderboardApi.formerEvents(w);
        return new JSONObject()
                .put("totalScore", World.ok().put("scoreitems", total))
                .put("liveScore", World.ok().put("playeritem", live))
                .put("formerEvents", World.ok().put("formerEvents", events == null ? new JSONObject() : events));
    }

    static int teamValue(World w, int manager) throws Exception {
        JSONObject squad = w.find("squads", "manager", manager);
        int value = 0;
        if (squad != null)
            for (int i = 0; i < squad.getJSONArray("players").length(); i++) {
                JSONObject player = w.find("players", "id", squad.getJSONArray("players").getInt(i));
                if (player != null)
                    value += player.optInt("quotedprice");
            }
        return value;
    }
}
