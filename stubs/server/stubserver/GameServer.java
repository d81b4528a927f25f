// Stand-in for the game's server and the outside hosts the app fetches from (feeds, about pages,
// team lists). It is not the real service: a small HTTPS (443) and HTTP (80) server on 127.0.0.1
// that answers the endpoints the app posts to, from state it keeps in memory, seeded from
// stubs/seed/*.json. The app's own host names reach it through the JVM's hosts file (stubs/hosts).
package stubserver;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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

    /** Answers one endpoint (or one ajson3.php method): a JSONObject, JSONArray, String or byte[] is sent as is. */
    public interface Handler {
        Object handle(Request request, World world) throws Exception;
    }

    private static GameServer running;

    public final World world;
    private final Map<String, Handler> endpoints = new HashMap<>();
    private final Map<String, Handler> methods = new HashMap<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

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
        InetAddress local = InetAddress.getByName(System.getProperty("stub.ip", "127.0.0.1"));
        accept(ssl.getServerSocketFactory().createServerSocket(443, 50, local));
        accept(new ServerSocket(80, 50, local));
    }

    // A plain HTTP/1.1 reader (the JDK's HttpServer can't route "//xconfig.php", which the app asks for).
    private void accept(ServerSocket socket) {
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket client = socket.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] raw = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            int status = 200;
            byte[] answer;
            try {
                String target = requestLine[1];
                String path = target.replaceFirst("\\?.*", "").replaceAll("^/+", "");
                String endpoint = path.replaceFirst("^(de_|es_)", "");
                Map<String, String> query = parseQuery(target.contains("?") ? target.substring(target.indexOf('?') + 1) : null);
                JSONObject body = readBody(raw);
                Handler handler = endpoints.get(endpoint);
                if (endpoint.equals("ajson3.php") && body != null)
                    handler = methods.get(body.optString("method"));
                if (handler == null && Files.isRegularFile(World.file("pages", endpoint)))
                    handler = (r, w) -> new String(Files.readAllBytes(World.file("pages", r.endpoint)), StandardCharsets.UTF_8);
                // club logos (ClubImages.loadClubImage): one placeholder image for every club
                if (handler == null && endpoint.matches("clubs/\\d+/logo"))
                    handler = (r, w) -> Files.readAllBytes(World.file("pages", "club_logo.png"));
                String host = headers.getOrDefault("host", "").replaceFirst(":\\d+$", "");
                Object result;
                synchronized (world) {
                    result = handler == null ? null : handler.handle(new Request(host, endpoint, body, query), world);
                }
                if (result == null)
                    status = 404;
                answer = result == null ? new byte[0] : result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                answer = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
                    + answer.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(answer);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read())
            if (b != '\r')
                line.append((char) b);
        return line.toString();
    }

    private static JSONObject readBody(byte[] raw) throws Exception {
        if (raw.length == 0)
            return null;
        if (raw.length > 1 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b)
            raw = new GZIPInputStream(new ByteArrayInputStream(raw)).readAllBytes();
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
