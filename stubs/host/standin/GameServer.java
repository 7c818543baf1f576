// Stand-in for the game's server (not rebuilt): see README. On 127.0.0.1 it answers the CDN
// config query with a game address on this same server, takes analytics events and console-log
// lines (printing each), answers per trace whether logs are wanted, serves box-button data, and
// serves the files of a folder (game page, manifests, zips).
package standin;

import com.elrebex.cache.buridPointsNetWork;
import com.elrebex.cache.universalNetWorkRequset;
import com.elrebex.utils.H5GamesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class GameServer {
    public final File root;
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());
    public final Set<String> logTraces = ConcurrentHashMap.newKeySet();
    public final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public GameServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        on("/v2/Query/ProjectCdnConf", ex -> answer(ex, 200, new JSONObject()
                .put("type", 1).put("engine_version", "1.0.0")
                .put("data", new JSONObject().put("gamUrl", url("/game")).put("directory", "h5")
                        .put("gameId", query(ex).get("game_id")))));
        on("/v2/Point/Report", ex -> {
            JSONObject event = body(ex);
            events.add(event);
            System.out.println("[game-server] event " + event);
            answer(ex, 200, new JSONObject().put("code", 0));
        });
        on("/v2/Log/Check", ex -> {
            String trace = body(ex).optString("trace");
            int wanted = logTraces.contains(trace) ? 1 : 0;
            System.out.println("[game-server] logs wanted from trace " + trace + ": " + wanted);
            answer(ex, 200, new JSONObject().put("code", 0).put("sendLogTag", wanted));
        });
        on("/v2/Log/Report", ex -> {
            JSONObject log = body(ex);
            logs.add(log);
            System.out.println("[game-server] console log " + log);
            answer(ex, 200, new JSONObject().put("code", 0));
        });
        on("/v2/Query/Drainage", ex -> answer(ex, 200, new JSONObject().put("code", 0)
                .put("game_id", query(ex).get("game_id")).put("channel", query(ex).get("channel"))
                .put("data", new JSONArray()
                        .put(new JSONObject().put("id", "101").put("title", "官网")
                                .put("exData", new JSONObject().put("jump_url", url("/site/home.html"))))
                        .put(new JSONObject().put("id", "201").put("title", "礼包")
                                .put("exData", new JSONObject().put("jump_url", url("/site/gift.html")))))));
        on("/", ex -> {
            File file = new File(root, URLDecoder.decode(ex.getRequestURI().getPath(), StandardCharsets.UTF_8));
            if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            served.add(ex.getRequestURI().getPath());
            System.out.println("[game-server] served " + ex.getRequestURI().getPath());
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("[game-server] " + url("/") + " serves " + root);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Points the shell's server clients at this server. */
    public void pointShellHere() {
        H5GamesUtils.catchURl = url("/v2/Query/ProjectCdnConf");
        buridPointsNetWork.baseURl = url("/v2/");
        universalNetWorkRequset.drainageURl = url("/v2/Query/Drainage");
    }

    public void stop() {
        server.stop(0);
        System.out.println("[game-server] stopped");
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void on(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                System.out.println("[game-server] " + path + " failed: " + e);
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        return new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange ex, int code, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
