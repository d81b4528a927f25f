// Part of the stand-in game server (see GameServer): the endpoints and ajson3.php methods it
// answers, in the shapes the app's parsers read.
package stubserver;

import org.json.JSONObject;

public class Endpoints {

    static void register(GameServer server) {
        server.endpoint("xconfig.php", (r, w) -> new JSONObject()
                .put("time", System.currentTimeMillis() / 1000)
                .put("activeEvent", w.data.optBoolean("activeEvent")));
        server.endpoint("astatusmessage.php", (r, w) ->
                w.data.optJSONObject("statusMessages").optString(r.body.optString("domain"), ""));
        server.endpoint("alogin9.php", Endpoints::login);
        // each area's endpoints and ajson3.php methods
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
        JSONObject c = new JSONObject();
        for (String key : new String[] {"id", "name", "type", "language", "description", "password"})
            if (community.has(key))
                c.put(key, community.get(key));
        reply.put("community", c);
        return reply;
    }
}
