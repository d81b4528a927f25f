// Part of the stand-in game server (see GameServer): the state it keeps in memory, seeded from
// the files in stubs/seed/ (each holds its own top-level sections) and reset to the seed on each
// GameServer.start().
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class World {

    /** The whole state: the seed's sections (accounts, communities, ...) as the server changes them. */
    public JSONObject data;

    static Path file(String... parts) {
        return Paths.get(System.getProperty("stub.dir", "stubs"), parts);
    }

    static World seed() throws Exception {
        World world = new World();
        world.reset();
        return world;
    }

    synchronized void reset() throws Exception {
        data = new JSONObject();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(file("seed"), "*.json")) {
            for (Path seed : files) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (data.has(key))
                        throw new IllegalStateException(seed + " repeats the section " + key);
                    data.put(key, part.get(key));
                }
            }
        }
    }

    public JSONArray list(String section) throws Exception {
        if (!data.has(section))
            data.put(section, new JSONArray());
        return data.getJSONArray(section);
    }

    /** The entry of a section whose field has the given value, or null. */
    public JSONObject find(String section, String field, Object value) throws Exception {
        JSONArray items = list(section);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (String.valueOf(item.opt(field)).equals(String.valueOf(value)))
                return item;
        }
        return null;
    }

    /** The account a request names by its cid (the user id sent after login), or null. */
    public JSONObject account(GameServer.Request request) throws Exception {
        return request.body == null ? null : find("accounts", "id", request.body.opt("cid"));
    }

    public int nextId(String section) throws Exception {
        int max = 0;
        JSONArray items = list(section);
        for (int i = 0; i < items.length(); i++)
            max = Math.max(max, items.getJSONObject(i).optInt("id"));
        return max + 1;
    }

    /** The accounts of a community. */
    public List<JSONObject> members(int community) throws Exception {
        List<JSONObject> members = new ArrayList<>();
        for (int i = 0; i < list("accounts").length(); i++)
            if (list("accounts").getJSONObject(i).getInt("community") == community)
                members.add(list("accounts").getJSONObject(i));
        return members;
    }

    /** The refusal the app shows as the server's message. */
    static JSONObject error(String message) throws Exception {
        return new JSONObject().put("error", message);
    }

    static JSONObject ok() throws Exception {
        return new JSONObject().put("status", "ok");
    }

    /** The time as the app's parsers read dates. */
    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static boolean contains(JSONArray ids, int id) {
        for (int i = 0; i < ids.length(); i++)
            if (ids.optInt(i) == id)
                return true;
        return false;
    }
}
