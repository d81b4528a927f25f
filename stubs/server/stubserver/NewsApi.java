// Part of the stand-in game server (see GameServer): the news area's endpoint (anews3.php) and
// ajson3.php methods (setNews, setPrivateNews, vote, createComment, getTeamMembers), answered from
// the seed stubs/seed/news.json in the shapes NewsParser and LeaderboardParser read.
//
// Seed section of stubs/seed/news.json:
//   "news": [{"id": 7001, "community": 501, "from": 1001, "to": 1002 (private only), "title": "...",
//             "message": "...", "date": "2026-12-01 18:30:00",
//             "poll": {"description": "...", "locked": 0, "endTime": "..." (optional, "yyyy-MM-dd'T'HH:mm+01:00"),
//                      "options": [{"index": 1, "description": "...", "votes": 0}, ...],
//                      "voters": {"1002": 1}},                       account id -> chosen option
//             "comments": [{"id": 1, "from": 1002, "message": "...", "date": "..."}]}, ...]
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serves news reads and writes from the "news" list kept in World, with visible deciding whether
 * an account may read an item, vote in its poll or comment on it: the item must belong to the
 * account's community and be public, or be sent to or by that account. news walks the list from
 * its end, so the items added last come first; it skips the first start visible items and stops
 * once limit items are collected. setNews and setPrivateNews append new items with ids from
 * nextId. vote keeps a per-poll map of account id to chosen option, so a changed vote takes one
 * count from the old option and adds it to the new one. createComment numbers each comment by the
 * current length of the item's comment list.
 */
public class NewsApi {

    static void register(GameServer server) {
        server.endpoint("anews3.php", NewsApi::news);
        server.method("setNews", NewsApi::setNews);
        server.method("setPrivateNews", NewsApi::setPrivateNews);
        server.method("vote", NewsApi::vote);
        server.method("createComment", NewsApi::createComment);
        server.method("getTeamMembers", NewsApi::teamMembers);
    }

    /** A news item the account may read: public news of its community, or private news to or from it. */
    static boolean visible(JSONObject item, JSONObject account) throws Exception {
        if (item.optInt("community") != account.getInt("community"))
            return false;
        return !item.has("to") || item.getInt("to") == account.getInt("id") || item.getInt("from") == account.getInt("id");
    }

    static String name(World w, int accountId) throws Exception {
        JSONObject a = w.find("accounts", "id", accountId);
        return a == null ? "" : a.getString("fullname");
    }

    /** anews3.php: the account's news, newest first, from start on, at most limit items. */
    static Object news(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        if (account == null)
            return new JSONObject().put("status", "nok").put("error", "Unknown user");
        JSONArray all = w.list("news");
        JSONArray items = new JSONArray();
        int start = r.body.optInt("start"), limit = r.body.optInt("limit", 40), seen = 0;
        for (int i = all.length() - 1; i >= 0 && items.length() < limit; i--) {
            JSONObject n = all.getJSONObject(i);
            if (!visible(n, account) || seen++ < start)
                continue;
            JSONObject item = new JSONObject()
                    .put("newsid", String.valueOf(n.getInt("id")))
                    .put("title", n.getString("title"))
                    .put("message", n.getString("message"))
                    .put("name", name(w, n.getInt("from")))
                    .put("date", n.getString("date"))
                    .put("type", "OTHER");
            if (n.has("to"))
                item.put("recipientId", n.getInt("to")).put("recipientName", name(w, n.getInt("to")));
            JSONObject poll = n.optJSONObject("poll");
            if (poll != null) {
                JSONArray options = new JSONArray();
                for (int o = 0; o < poll.getJSONArray("options").length(); o++) {
                    JSONObject option = poll.getJSONArray("options").getJSONObject(o);
                    options.put(new JSONObject().put("index", option.getInt("index"))
                            .put("description", option.getString("description")).put("votes", option.getInt("votes")));
                }
                JSONObject p = new JSONObject().put("description", poll.getString("description"))
                        .put("locked", String.valueOf(poll.optInt("locked")))
                        .put("ownVote", String.valueOf(poll.optJSONObject("voters").optInt(String.valueOf(account.getInt("id")))))
                        .put("options", options);
                if (poll.has("endTime"))
                    p.put("endTime", poll.getString("endTime"));
                item.put("poll", p);
            }
            JSONArray comments = new JSONArray();
            JSONArray given = n.optJSONArray("comments");
            for (int c = 0; given != null && c < given.length(); c++) {
                JSONObject comment = given.getJSONObject(c);
                comments.put(new JSONObject().put("newsid", String.valueOf(comment.getInt("id")))
                        .put("name", name(w, comment.getInt("from")))
                        .put("message", comment.getString("message")).put("date", comment.getString("date")));
            }
            if (comments.length() > 0)
                item.put("comments", comments);
            items.put(item);
        }
        return new JSONObject().put("status", "ok").put("newsitems", items)
                .put("budget", new JSONObject().put("budget", account.getInt("budget")));
    }

    /** setNews: public news of the sender's community, with an optional poll (options numbered from 1). */
    static Object setNews(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("userid") != account.getInt("id"))
            return new JSONObject().put("error", "Unknown user");
        if (action.optString("title").trim().isEmpty() || action.optString("message").trim().isEmpty())
            return new JSONObject().put("error", "Title and message are required");
        JSONObject item = new JSONObject().put("id", w.nextId("news")).put("community", account.getInt("community"))
                .put("from", account.getInt("id")).put("title", action.getString("title"))
                .put("message", action.getString("message")).put("date", World.now());
        JSONObject poll = action.optJSONObject("poll");
        if (poll != null) {
            JSONArray sent = poll.optJSONArray("options");
            if (poll.optString("description").trim().isEmpty() || sent == null || sent.length() < 2)
                return new JSONObject().put("error", "A poll needs a question and at least two answers");
            JSONArray options = new JSONArray();
            for (int i = 0; i < sent.length(); i++)
                options.put(new JSONObject().put("index", i + 1)
                        .put("description", sent.getJSONObject(i).getString("description")).put("votes", 0));
            JSONObject p = new JSONObject().put("description", poll.getString("description"))
                    .put("locked", poll.optBoolean("locked") ? 1 : 0).put("options", options).put("voters", new JSONObject());
            if (poll.has("endTime"))
                p.put("endTime", poll.getString("endTime"));
            item.put("poll", p);
        }
        w.list("news").put(item);
        return new JSONObject().put("status", "ok");
    }

    /** setPrivateNews: a message from the sender to one manager of the same community. */
    static Object setPrivateNews(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("userid_from") != account.getInt("id"))
            return new JSONObject().put("error", "Unknown user");
        JSONObject to = w.find("accounts", "id", action.optString("userid_to"));
        if (to == null || to.getInt("community") != account.getInt("community"))
            return new JSONObject().put("error", "Unknown recipient");
        if (action.optString("title").trim().isEmpty() || action.optString("message").trim().isEmpty())
            return new JSONObject().put("error", "Title and message are required");
        w.list("news").put(new JSONObject().put("id", w.nextId("news")).put("community", account.getInt("community"))
                .put("from", account.getInt("id")).put("to", to.getInt("id")).put("title", action.getString("title"))
                .put("message", action.getString("message")).put("date", World.now()));
        return new JSONObject().put("status", "ok");
    }

    /** vote: [news id, account id, option index]; a later vote of the same manager replaces his first; none after the poll's end. */
    static Object vote(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null || action == null || action.optInt(1) != account.getInt("id"))
            return new JSONObject().put("error", "Unknown user");
        JSONObject news = w.find("news", "id", action.optLong(0));
        JSONObject poll = news == null || !visible(news, account) ? null : news.optJSONObject("poll");
        if (poll == null)
            return new JSONObject().put("error", "Unknown poll");
        if (poll.has("endTime") && new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.US).parse(poll.getString("endTime")).before(new Date()))
            return new JSONObject().put("error", "The poll has ended");
        String voter = String.valueOf(account.getInt("id"));
        JSONObject chosen = null, before = null;
        JSONArray options = poll.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getInt("index") == action.optInt(2))
                chosen = options.getJSONObject(i);
            if (options.getJSONObject(i).getInt("index") == poll.getJSONObject("voters").optInt(voter))
                before = options.getJSONObject(i);
        }
        if (chosen == null)
            return new JSONObject().put("error", "Unknown answer");
        if (before != null)
            before.put("votes", before.getInt("votes") - 1);
        chosen.put("votes", chosen.getInt("votes") + 1);
        poll.getJSONObject("voters").put(voter, action.optInt(2));
        return new JSONObject().put("status", "ok");
    }

    /** createComment: [text, news id, account id]; a reply under a news item the account can read. */
    static Object createComment(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null || action == null || action.optInt(2) != account.getInt("id"))
            return new JSONObject().put("error", "Unknown user");
        JSONObject news = w.find("news", "id", action.optLong(1));
        if (news == null || !visible(news, account))
            return new JSONObject().put("error", "Unknown news");
        if (action.optString(0).trim().isEmpty())
            return new JSONObject().put("error", "The comment is empty");
        if (!news.has("comments"))
            news.put("comments", new JSONArray());
        JSONArray comments = news.getJSONArray("comments");
        comments.put(new JSONObject().put("id", comments.length() + 1).put("from", account.getInt("id"))
                .put("message", action.getString(0)).put("date", World.now()));
        return new JSONObject().put("status", "ok");
    }

    /** getTeamMembers: all managers of the asker's community, the asker too. */
    static Object teamMembers(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONObject action = r.body.optJSONObject("action");
        if (account == null || action == null || action.optInt("teamid") != account.getInt("community"))
            return new JSONObject().put("status", "nok").put("error", "Unknown community");
        JSONArray members = new JSONArray();
        for (JSONObject a : w.members(account.getInt("community")))
            members.put(new JSONObject().put("id", String.valueOf(a.getInt("id"))).put("username", a.getString("fullname")).put("type", a.getString("playertype")));
        return new JSONObject().put("status", "ok").put("community", members);
    }
}
