// Stand-in for the game's server and the outside hosts the app fetches from (feeds, about pages,
// team lists). It is not the real service: a small HTTPS (443) and HTTP (80) server on 127.0.0.1
// that answers the endpoints the app posts to, from state it keeps in memory, seeded from
// stubs/seed.json. The app's own host names reach it through the JVM's hosts file (stubs/hosts).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    /** One request as the app sent it: the endpoint (without a country prefix), the decoded JSON body, the query. */
    public static class Request {
        public final String host;
        public final String endpoint;
        public final JSONObject body;
        public final Map<String, String> query;

        Request(String host, String endpoint, JSONObject body, Map<String, String> query) {
            this.host = host;
            this.endpoint = endpoint;
            this.body = body;
            this.query = query;
        }
    }

    /** Answers one endpoint (or one ajson3.php method): a JSONObject, JSONArray or String is sent as is. */
    public interface Handler {
        Object handle(Request request, World world) throws Exception;
    }

    private static GameServer running;

    public final World world;
    private final Map<String, Handler> endpoints = new HashMap<>();
    private final Map<String, Handler> methods = new HashMap<>();
    private HttpsServer https;
    private HttpServer http;

    private GameServer(World world) {
        this.world = world;
        Endpoints.register(this);
    }

    /** Starts the server once per JVM with fresh seed state; a later call resets the state. */
    public static synchronized GameServer start() throws Exception {
        if (running == null) {
            running = new GameServer(World.seed());
            running.listen();
        } else {
            running.world.reset();
        }
        return running;
    }

    public void endpoint(String name, Handler handler) {
        endpoints.put(name, handler);
    }

    public void method(String name, Handler handler) {
        methods.put(name, handler);
    }

    private void listen() throws Exception {
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serve);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
            String endpoint = path.replaceFirst("^(de_|es_)", "");
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JSONObject body = readBody(exchange);
            Handler handler = endpoints.get(endpoint);
            if (endpoint.equals("ajson3.php") && body != null)
                handler = methods.get(body.optString("method"));
            if (handler == null && Files.isRegularFile(World.file("pages", endpoint)))
                handler = (r, w) -> new String(Files.readAllBytes(World.file("pages", r.endpoint)), StandardCharsets.UTF_8);
            Object result;
            synchronized (world) {
                result = handler == null ? null : handler.handle(new Request(host, endpoint, body, query), world);
            }
            if (result == null) {
                status = 404;
                answer = new byte[0];
            } else {
                answer = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        if (raw.length == 0)
            return null;
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
            raw = new GZIPInputStream(new java.io.ByteArrayInputStream(raw)).readAllBytes();
        return new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }
}
