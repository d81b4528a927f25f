// Part of the stand-in game server (see GameServer): the main screen's calls. The about service's
// xabout.php (account/AboutPages asks for ?p=dse and ?p=about: served from stubs/pages/xabout-P.html;
// demo.phtml and rules.phtml are plain files under stubs/pages) and the ajson3.php method deleteUser
// (ComdroidApi.deleteAccount), which removes the account, so its next login is refused.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class MainApi {

    static void register(GameServer server) {
        server.endpoint("xabout.php", MainApi::about);
        server.method("deleteUser", MainApi::deleteUser);
    }

    /** GET xabout.php?p=NAME: the page stubs/pages/xabout-NAME.html, or 404 for a page it doesn't have. */
    static Object about(GameServer.Request r, World w) throws Exception {
        String page = r.query.getOrDefault("p", "");
        if (!page.matches("[a-z]+"))
            return null;
        Path file = World.file("pages", "xabout-" + page + ".html");
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
    }

    /** deleteUser, action [cid, cid, community id, ""]: only the account itself, in its own community. */
    static Object deleteUser(GameServer.Request r, World w) throws Exception {
        JSONObject account = w.account(r);
        JSONArray action = r.body.optJSONArray("action");
        if (account == null)
            return new JSONObject().put("error", "Unknown user");
        if (action == null || action.optInt(0) != account.getInt("id") || action.optInt(2) != account.getInt("community"))
            return new JSONObject().put("error", "You can only delete your own account");
        JSONArray accounts = w.list("accounts");
        for (int i = accounts.length() - 1; i >= 0; i--)
            if (accounts.getJSONObject(i).getInt("id") == account.getInt("id"))
                accounts.remove(i);
        return new JSONObject().put("status", "ok");
    }
}
