// Part of the stand-in game server (see GameServer): the cup area's ajson3.php methods (readCup,
// readCupArchives, saveCupSettings, deleteCup), acuparchive.php (endAndSaveCup) and the settings
// area's getMobileNotification/setMobileNotification, answered from the seed stubs/seed/cup.json in
// the shapes CupInfo.parseCup/parseCupArchives and NotificationSettings.parseJson read. It also adds
// the community's "cup_enable" to the login answer (LoginParser reads it into the cup area's gate).
//
// Seed sections of stubs/seed/cup.json (communities with "cup_enable": true in accounts.json have cups):
//   "cups":          [{"community": 501, ...}]  a running cup: the object ActivityCreateCup sends to
//                    saveCupSettings (name, description, participants [{id, name}], matchEvaluation,
//                    matchdayAssignment {"1": md}, groupPhase {groups {"1": {participants, fixtures
//                    {firstLegs [{home, guest, comunioMatchday}], returnMatches}}}, matchdayAmount},
//                    koPhase {phases {"final": {firstLegs {...}}}}); a played fixture also has
//                    homePoints/guestPoints
//   "cupArchives":   [{"community": 501, "WINNER": {"name", "id"}, "NAME_LEAGUE": "...", "json": "..."}]
//   "notifications": [{"account": 1001, "ids": [9]}]  the 1-based notification types switched on
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class CupApi {

    /** The lowest account status (BASIC 0, PLUS 1, PRO 2) per notification type, as NotificationSettings.defaultLevels. */
    static final int[] LEVELS = {2, 1, 1, 1, 1, 2, 1, 1, 0, 1, 1, 1, 2, 0};

    static final String[] KO_NAMES = {"eighthfinal", "Round of 16", "quarterfinal", "Quarter-final", "semifinal", "Semi-final", "final", "Final"};

    static void register(GameServer server) {
        server.method("readCup", CupApi::readCup);
        server.method("readCupArchives", CupApi::readCupArchives);
        server.method("saveCupSettings", CupApi::saveCup);
        server.method("deleteCup", CupApi::deleteCup);
        server.endpoint("acuparchive.php", CupApi::endCup);
        server.method("getMobileNotification", CupApi::notifications);
        server.method("setMobileNotification", CupApi::saveNotifications);
    }

    /** The cup-enabled community the action [account, community] names, if it is the caller's. */
    static JSONObject community(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null || action == null || action.optInt(1) != account.getInt("community"))
            return null;
        JSONObject community = w.find("communities", "id", account.getInt("community"));
        return community != null && community.optBoolean("cup_enable") ? community : null;
    }

    /** readCup: the community's running cup with its tables and matches; without one, only the flags. */
    static Object readCup(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null)
            return World.error("No cups in this community");
        JSONObject cup = w.find("cups", "community", community.getInt("id"));
        JSONObject reply = new JSONObject().put("WINNER", JSONObject.NULL)
                .put("BASIC_PLAYER_ENABLED", community.optBoolean("cup_basics_enable"));
        return cup == null ? reply : describe(cup, reply);
    }

    static JSONObject describe(JSONObject cup, JSONObject reply) throws Exception {
        JSONObject assignment = cup.getJSONObject("matchdayAssignment");
        JSONObject players = new JSONObject();
        JSONArray participants = cup.getJSONArray("participants");
        for (int i = 0; i < participants.length(); i++)
            players.put(participants.getJSONObject(i).getString("id"), participants.getJSONObject(i).getString("name"));
        JSONObject groups = cup.getJSONObject("groupPhase").getJSONObject("groups");
        JSONObject tables = new JSONObject();
        JSONObject matches = new JSONObject();
        for (int g = 1; groups.has(String.valueOf(g)); g++) {
            JSONObject group = groups.getJSONObject(String.valueOf(g));
            JSONObject table = new JSONObject();
            JSONArray members = group.getJSONArray("participants");
            for (int i = 0; i < members.length(); i++)
                table.put(String.valueOf(i + 1), new JSONObject().put("ID_PLAYER", members.get(i))
                        .put("NAME_PLAYER", players.optString(String.valueOf(members.get(i))))
                        .put("POINTS", 0).put("POINTS_AGAINST", 0).put("WINNING_POINTS", 0).put("MATCHES_PLAYED", 0));
            JSONObject days = new JSONObject();
            JSONObject fixtures = group.getJSONObject("fixtures");
            for (String legs : new String[] {"firstLegs", "returnMatches"})
                for (int i = 0; fixtures.has(legs) && i < fixtures.getJSONArray(legs).length(); i++) {
                    JSONObject f = fixtures.getJSONArray(legs).getJSONObject(i);
                    String day = dayOf(assignment, f.getInt("comunioMatchday"));
                    if (!days.has(day))
                        days.put(day, new JSONArray());
                    days.getJSONArray(day).put(new JSONObject()
                            .put("NAME_PLAYER1", players.optString(f.getString("home")))
                            .put("NAME_PLAYER2", players.optString(f.getString("guest")))
                            .put("POINTS_PLAYER1", f.has("homePoints") ? f.get("homePoints") : JSONObject.NULL)
                            .put("POINTS_PLAYER2", f.has("guestPoints") ? f.get("guestPoints") : JSONObject.NULL));
                    if (f.has("homePoints")) {
                        score(table, f.getInt("home"), f.getInt("homePoints"), f.getInt("guestPoints"));
                        score(table, f.getInt("guest"), f.getInt("guestPoints"), f.getInt("homePoints"));
                    }
                }
            tables.put(String.valueOf(g), table);
            matches.put(String.valueOf(g), days);
        }
        JSONObject koRounds = new JSONObject();
        JSONObject phases = cup.optJSONObject("koPhase") == null ? new JSONObject() : cup.getJSONObject("koPhase").getJSONObject("phases");
        for (int i = 0; i < KO_NAMES.length; i += 2)
            if (phases.has(KO_NAMES[i])) {
                JSONObject legs = phases.getJSONObject(KO_NAMES[i]).getJSONObject("firstLegs");
                koRounds.put(dayOf(assignment, legs.getJSONObject(legs.keys().next()).getInt("comunioMatchday")), KO_NAMES[i + 1]);
            }
        return reply.put("TOTAL_AMOUNT_GAMEDAYS", assignment.length())
                .put("AMOUNT_GAMEDAYS_GROUP_TYPE", cup.getJSONObject("groupPhase").getInt("matchdayAmount"))
                .put("AMOUNT_GROUPS", tables.length())
                .put("LEAGUE_NAME", cup.getString("name"))
                .put("DESCRIPTION", cup.optString("description"))
                .put("GAMEDAY_ASSIGNMENT", assignment)
                .put("PLAYERS", players)
                .put("TABLE", tables)
                .put("MATCH", matches)
                .put("KO_ROUND_TYPE", koRounds);
    }

    /** The cup's own 1-based gameday that falls on the given league matchday. */
    static String dayOf(JSONObject assignment, int matchday) throws Exception {
        for (Iterator<String> keys = assignment.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (assignment.getInt(key) == matchday)
                return key;
        }
        throw new IllegalArgumentException("matchday " + matchday + " is not one of the cup's gamedays");
    }

    /** Adds one played match to a team's table row: 3 winning points for a win, 1 for a draw. */
    static void score(JSONObject table, int team, int own, int other) throws Exception {
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            JSONObject row = table.getJSONObject(keys.next());
            if (row.getInt("ID_PLAYER") == team)
                row.put("POINTS", row.getInt("POINTS") + own).put("POINTS_AGAINST", row.getInt("POINTS_AGAINST") + other)
                        .put("WINNING_POINTS", row.getInt("WINNING_POINTS") + (own > other ? 3 : own == other ? 1 : 0))
                        .put("MATCHES_PLAYED", row.getInt("MATCHES_PLAYED") + 1);
        }
    }

    /** readCupArchives: the community's ended cups, oldest first. */
    static Object readCupArchives(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null)
            return World.error("No cups in this community");
        JSONArray archives = new JSONArray();
        for (int i = 0; i < w.list("cupArchives").length(); i++)
            if (w.list("cupArchives").getJSONObject(i).getInt("community") == community.getInt("id"))
                archives.put(w.list("cupArchives").getJSONObject(i));
        return archives;
    }

    /** saveCupSettings [account, community, cup]: the leader starts a cup of the community's members. */
    static Object saveCup(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null || community.getInt("leader") != r.body.getInt("cid"))
            return World.error("Only the community leader can create a cup");
        if (w.find("cups", "community", community.getInt("id")) != null)
            return World.error("A cup is already running in this community");
        JSONObject cup = r.body.getJSONArray("action").getJSONObject(2);
        JSONArray participants = cup.getJSONArray("participants");
        if (participants.length() < 2)
            return World.error("A cup needs at least two participants");
        for (int i = 0; i < participants.length(); i++) {
            JSONObject member = w.find("accounts", "id", participants.getJSONObject(i).getInt("id"));
            if (member == null || member.getInt("community") != community.getInt("id"))
                return World.error("Unknown participant " + participants.getJSONObject(i).optString("name"));
        }
        w.list("cups").put(cup.put("community", community.getInt("id")));
        return new JSONObject().put("status", "ok");
    }

    /** deleteCup [account, community]: the leader drops the running cup without keeping it. */
    static Object deleteCup(GameServer.Request r, World w) throws Exception {
        int index = runningCup(r, w);
        if (index < 0)
            return World.error(index == -1 ? "Only the community leader can delete the cup" : "There is no cup to delete");
        w.list("cups").remove(index);
        return "true";
    }

    /** acuparchive.php endAndSaveCup [account, community]: the leader ends the cup; it moves to the archive. */
    static Object endCup(GameServer.Request r, World w) throws Exception {
        if (!"endAndSaveCup".equals(r.body.optString("method")))
            return null;
        int index = runningCup(r, w);
        if (index < 0)
            return World.error(index == -1 ? "Only the community leader can end the cup" : "There is no cup to end");
        JSONObject cup = (JSONObject) w.list("cups").remove(index);
        JSONObject json = describe(cup, new JSONObject().put("WINNER", JSONObject.NULL));
        JSONObject best = null;
        JSONObject table = json.getJSONObject("TABLE").getJSONObject("1");
        for (Iterator<String> keys = table.keys(); keys.hasNext(); ) {
            JSONObject row = table.getJSONObject(keys.next());
            if (best == null || row.getInt("WINNING_POINTS") > best.getInt("WINNING_POINTS"))
                best = row;
        }
        JSONObject winner = new JSONObject().put("name", best.getString("NAME_PLAYER")).put("id", best.get("ID_PLAYER"));
        w.list("cupArchives").put(new JSONObject().put("community", cup.getInt("community")).put("WINNER", winner)
                .put("NAME_LEAGUE", cup.getString("name")).put("json", json.put("WINNER", winner).toString()));
        return "true";
    }

    /** The index of the community's running cup; -1 when the caller is not its leader, -2 without a cup. */
    static int runningCup(GameServer.Request r, World w) throws Exception {
        JSONObject community = community(r, w);
        if (community == null || community.getInt("leader") != r.body.getInt("cid"))
            return -1;
        for (int i = 0; i < w.list("cups").length(); i++)
            if (w.list("cups").getJSONObject(i).getInt("community") == community.getInt("id"))
                return i;
        return -2;
    }

    /** getMobileNotification {userid}: the types the account has switched on. */
    static Object notifications(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("userid") != account.getInt("id"))
            return World.error("Unknown user");
        JSONObject settings = w.find("notifications", "account", account.getInt("id"));
        JSONArray ids = settings == null ? new JSONArray() : settings.getJSONArray("ids");
        JSONObject on = new JSONObject();
        for (int i = 0; i < ids.length(); i++)
            on.put(String.valueOf(i), ids.getInt(i));
        return new JSONObject().put("notifications", on);
    }

    /** setMobileNotification {userid, notificationsids "1,9"}: replaces the account's types; each needs its tier. */
    static Object saveNotifications(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("userid") != account.getInt("id"))
            return World.error("Unknown user");
        String playertype = account.getString("playertype");
        int status = playertype.startsWith("PLUS") ? 1 : playertype.equalsIgnoreCase("PRO") ? 2 : 0;
        JSONArray ids = new JSONArray();
        for (String id : action.optString("notificationsids").split(",")) {
            if (id.isEmpty())
                continue;
            int type = Integer.parseInt(id);
            if (type < 1 || type > LEVELS.length)
                return World.error("Unknown notification type " + type);
            if (LEVELS[type - 1] > status)
                return World.error("This notification needs a higher account type");
            ids.put(type);
        }
        JSONObject settings = w.find("notifications", "account", account.getInt("id"));
        if (settings == null)
            w.list("notifications").put(settings = new JSONObject().put("account", account.getInt("id")));
        settings.put("ids", ids);
        return new JSONObject().put("status", "ok");
    }
}
