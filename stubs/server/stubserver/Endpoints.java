// Part of the stand-in game server (see GameServer): the endpoints and ajson3.php methods it
// answers, in the shapes the app's parsers read.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

public class Endpoints {

    static void register(GameServer server) {
        server.endpoint("xconfig.php", (r, w) -> new JSONObject()
                .put("time", System.currentTimeMillis() / 1000)
                .put("activeEvent", w.data.optBoolean("activeEvent")));
        server.endpoint("astatusmessage.php", (r, w) ->
                w.data.optJSONObject("statusMessages").optString(r.body.optString("domain"), ""));
        server.endpoint("alogin9.php", Endpoints::login);
        server.endpoint("aregister2.php", Endpoints::register);
        // each area's endpoints and ajson3.php methods
        MainApi.register(server);
        LeaderboardApi.register(server);
        LineupApi.register(server);
        AdminApi.register(server);
        NewsApi.register(server);
        MarketApi.register(server);
        PlayerApi.register(server);
        CupApi.register(server);
    }

    /** alogin9.php: checks user and password for the domain and answers the account's flat login object. */
    static Object login(GameServer.Request r, World w) throws Exception {
        JSONObject b = r.body;
        JSONObject account = null;
        for (int i = 0; i < w.list("accounts").length(); i++) {
            JSONObject a = w.list("accounts").getJSONObject(i);
            if (a.getString("user").equalsIgnoreCase(b.optString("nic")) && a.getString("domain").equals(b.optString("dom")))
                account = a;
        }
        if (account == null)
            return new JSONObject().put("error", "Unknown user name");
        if (!account.getString("password").equals(b.optString("pas")))
            return new JSONObject().put("error", "Wrong password");
        JSONObject community = w.find("communities", "id", account.getInt("community"));
        JSONObject reply = new JSONObject()
                .put("comid", String.valueOf(account.getInt("id")))
                .put("playertype", account.getString("playertype"))
                .put("teamid", String.valueOf(community.getInt("id")))
                .put("teamname", community.getString("name"))
                .put("leader", String.valueOf(community.getInt("leader") == account.getInt("id")))
                .put("budget", String.valueOf(account.getInt("budget")))
                .put("fullname", account.getString("fullname"))
                .put("invitationCode", community.getString("password"));
        if (community.optBoolean("cup_enable"))
            reply.put("cup_enable", "true");
        // further login flags the account's seed carries (e.g. matchday_subs, event_account)
        JSONObject flags = account.optJSONObject("login");
        for (java.util.Iterator<String> keys = flags == null ? null : flags.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            reply.put(key, String.valueOf(flags.get(key)));
        }
        JSONObject c = new JSONObject();
        for (String key : new String[] {"id", "name", "type", "language", "description", "password"})
            if (community.has(key))
                c.put(key, community.get(key));
        reply.put("community", c);
        return reply;
    }

    /** aregister2.php: searchCommunities, checkInvitationCode and registrationDelegator. */
    static Object register(GameServer.Request r, World w) throws Exception {
        String method = r.body.optString("method");
        JSONObject action = r.body.optJSONObject("action");
        if (method.equals("searchCommunities")) {
            JSONArray found = new JSONArray();
            String term = action.optString("searchterm").toLowerCase();
            for (int i = 0; i < w.list("communities").length() && found.length() < action.optInt("maxresults", 20); i++) {
                JSONObject c = w.list("communities").getJSONObject(i);
                if (c.getString("name").toLowerCase().contains(term))
                    found.put(new JSONObject().put("id", c.getInt("id")).put("name", c.getString("name"))
                            .put("type", c.getString("type").equals("PRIVATE") ? "closed" : "open").put("players", w.members(c.getInt("id")).size()));
            }
            return new JSONObject().put("communities", found);
        }
        if (method.equals("checkInvitationCode")) {
            JSONObject c = w.find("communities", "id", action.optInt("communityid"));
            if (c == null || !c.getString("password").equals(action.optString("password")))
                return new JSONObject().put("status", "error").put("error", "The invitation code is not valid");
            return new JSONObject().put("status", "ok").put("id", c.getInt("id")).put("name", c.getString("name"))
                    .put("private", String.valueOf(c.getString("type").equals("PRIVATE")));
        }
        if (!method.equals("registrationDelegator"))
            return null;
        JSONObject reg = action.getJSONObject("regData");
        JSONObject user = reg.getJSONObject("userData");
        JSONObject data = reg.getJSONObject("communityData");
        String domain = r.body.optString("domain");
        String name = user.optString("username");
        if (name.isEmpty() || user.optString("password").isEmpty())
            return new JSONObject().put("error", "User name and password are required");
        for (int i = 0; i < w.list("accounts").length(); i++)
            if (w.list("accounts").getJSONObject(i).getString("user").equalsIgnoreCase(name))
                return new JSONObject().put("error", "The user name is already taken");
        String type = reg.getString("communityType");
        int id = w.nextId("accounts");
        JSONObject community;
        if (type.startsWith("new")) {
            if (data.optString("name").isEmpty())
                return new JSONObject().put("error", "The community needs a name");
            community = new JSONObject().put("id", w.nextId("communities")).put("name", data.getString("name"))
                    .put("type", type.equals("newPrivate") ? "PRIVATE" : "OPEN").put("language", "de_DE")
                    .put("password", "INV-" + id).put("leader", id);
            w.list("communities").put(community);
        } else if (type.equals("existingOpenRandom")) {
            community = w.find("communities", "type", "OPEN");
            if (community == null)
                return new JSONObject().put("error", "No open community has room");
        } else {
            community = w.find("communities", "id", data.optInt("communityid"));
            if (community == null)
                return new JSONObject().put("error", "Unknown community");
            if (community.getString("type").equals("PRIVATE") && !community.getString("password").equals(data.optString("password")))
                return new JSONObject().put("error", "The invitation code is not valid");
        }
        w.list("accounts").put(new JSONObject().put("id", id).put("user", name).put("password", user.getString("password"))
                .put("domain", domain).put("community", community.getInt("id")).put("playertype", "BASIC")
                .put("budget", 5000000).put("fullname", (user.optString("name") + " " + user.optString("surname")).trim()));
        return new JSONObject().put("name", name).put("password", user.getString("password"));
    }
}
