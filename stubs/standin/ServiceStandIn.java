/*
 * Stand-in for the account service and the purchase server, which can't be reached from here: a
 * small HTTP server on 127.0.0.1 over a JSON data file (service-data.json beside it) that it loads
 * at start. It serves the login page, which sets the session cookies, and answers what
 * RequestInstance sends, computed from the data: profiles, story tray and items, followers and
 * followings in pages of two, friendship status, unfollow and story viewers. Without a valid
 * session, past the data's requests_per_minute, or for an unknown user it answers an error with
 * {"message": ...}. It serves the pictures that it names (media/<pk>.jpg, media/<pk>-<i>.jpg), each
 * as media.jpg beside it. As the purchase server (under /purchase/) it always refuses.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStandIn {
    private static final int PAGE = 2;
    private final HttpServer server;
    private final JSONObject accounts;
    private final JSONArray follows;
    private final JSONArray blocks;
    private final JSONObject stories;
    private final int requestsPerMinute;
    private final byte[] picture;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<Long>> requestTimes = new ConcurrentHashMap<>();
    /** The purchase checks that were refused, as their JSON bodies. */
    public final List<JSONObject> refusedChecks = new CopyOnWriteArrayList<>();

    public ServiceStandIn(JSONObject data) throws IOException, JSONException {
        accounts = data.getJSONObject("accounts");
        follows = data.getJSONArray("follows");
        blocks = data.getJSONArray("blocks");
        stories = data.getJSONObject("stories");
        requestsPerMinute = data.optInt("requests_per_minute", Integer.MAX_VALUE);
        picture = resource("/media.jpg");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"message\":" + JSONObject.quote(String.valueOf(e)) + "}", "application/json");
            }
        });
        server.start();
    }

    /** The sample data shipped beside this class. */
    public static JSONObject sampleData() throws IOException, JSONException {
        return new JSONObject(new String(resource("/service-data.json"), StandardCharsets.UTF_8));
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ServiceStandIn.class.getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (path.startsWith("/purchase/")) {
            if (path.endsWith("/SubCheck")) {
                refusedChecks.add(new JSONObject(body));
                json(exchange, 200, new JSONObject().put("status", "REFUSED"));
            } else {
                json(exchange, 200, new JSONObject().put("status", "false"));
            }
        } else if (path.equals("/accounts/login/")) {
            login(exchange, form(body));
        } else if (path.equals("/")) {
            send(exchange, 200, "<html><body>Signed in.</body></html>", "text/html");
        } else if (path.startsWith("/api/v1/")) {
            api(exchange, path.substring("/api/v1/".length()).split("/"), query);
        } else if (path.startsWith("/media/")) {
            media(exchange, path.substring("/media/".length()));
        } else {
            json(exchange, 404, error("not found"));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String failure = "";
        if (exchange.getRequestMethod().equals("POST")) {
            for (Iterator<String> it = accounts.keys(); it.hasNext(); ) {
                String pk = it.next();
                JSONObject account = accounts.getJSONObject(pk);
                if (account.getString("username").equals(form.get("username"))
                        && account.getString("password").equals(form.get("password"))) {
                    String token = UUID.randomUUID().toString();
                    sessions.put(token, pk);
                    exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + token + "; Path=/");
                    exchange.getResponseHeaders().add("Set-Cookie", "ds_user_id=" + pk + "; Path=/");
                    exchange.getResponseHeaders().add("Location", "/");
                    send(exchange, 302, "", "text/html");
                    return;
                }
            }
            failure = "<p>Wrong username or password.</p>";
        }
        send(exchange, 200, "<html><body>" + failure + "<form method=\"post\" action=\"/accounts/login/\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\">"
                + "<button type=\"submit\">Log in</button></form></body></html>", "text/html");
    }

    private void api(HttpExchange exchange, String[] p, Map<String, String> query) throws IOException, JSONException {
        String self = sessions.get(cookie(exchange, "sessionid"));
        if (self == null) {
            json(exchange, 401, error("login_required"));
            return;
        }
        List<Long> times = requestTimes.computeIfAbsent(self, k -> new CopyOnWriteArrayList<>());
        long now = System.currentTimeMillis();
        times.removeIf(t -> t < now - 60000);
        if (times.size() >= requestsPerMinute) {
            json(exchange, 429, error("rate limited"));
            return;
        }
        times.add(now);

        // users/<pk>/info and friendships/<pk>/followers name the user in the middle;
        // friendships/show/<pk>, friendships/destroy/<pk> and reels_media?reel_ids=<pk> at the end.
        boolean action = p.length > 2 && (p[1].equals("show") || p[1].equals("destroy"));
        String route = p.length > 2 && !action ? p[0] + "/*/" + p[2] : p[0] + "/" + p[1];
        String pk = action ? p[2] : p.length > 2 ? p[1] : query.get("reel_ids");
        if (route.equals("feed/reels_tray")) {
            JSONArray tray = new JSONArray();
            for (String followed : edges(self, false)) {
                if (stories.has(followed)) {
                    tray.put(new JSONObject().put("id", followed).put("user", user(followed, "pk")));
                }
            }
            json(exchange, 200, new JSONObject().put("tray", tray));
            return;
        }
        if (!accounts.has(pk)) {
            json(exchange, 404, error("user not found"));
            return;
        }
        switch (route) {
            case "users/*/info":
                JSONObject info = user(pk, "pk").put("full_name", accounts.getJSONObject(pk).getString("full_name"))
                        .put("media_count", accounts.getJSONObject(pk).getInt("media_count"))
                        .put("follower_count", edges(pk, true).size())
                        .put("following_count", edges(pk, false).size());
                json(exchange, 200, new JSONObject().put("user", info));
                break;
            case "friendships/*/followers":
            case "friendships/*/following":
                boolean followers = p[2].equals("followers");
                List<String> all = edges(pk, followers);
                int from = query.containsKey("max_id") ? Integer.parseInt(query.get("max_id")) : 0;
                JSONArray page = new JSONArray();
                for (int i = from; i < Math.min(from + PAGE, all.size()); i++) {
                    page.put(new JSONObject().put("node", user(all.get(i), "id")
                            .put("full_name", accounts.getJSONObject(all.get(i)).getString("full_name"))));
                }
                Object end = from + PAGE < all.size() ? String.valueOf(from + PAGE) : JSONObject.NULL;
                JSONObject edge = new JSONObject().put("edges", page).put("page_info", new JSONObject().put("end_cursor", end));
                json(exchange, 200, new JSONObject().put("data", new JSONObject().put("user",
                        new JSONObject().put(followers ? "edge_followed_by" : "edge_follow", edge))));
                break;
            case "feed/reels_media":
                JSONArray items = new JSONArray();
                JSONArray own = stories.optJSONArray(pk);
                for (int i = 0; own != null && i < own.length(); i++) {
                    JSONObject item = own.getJSONObject(i);
                    // Video items get a .mp4 address, but media() only matches names ending in
                    // .jpg, so fetching a video from this stub gives a 404 where a real story
                    // service would send the file.
                    String media = url() + "media/" + pk + "-" + i;
                    if (item.getString("type").equals("video")) {
                        items.put(new JSONObject().put("__typename", "GraphStoryVideo")
                                .put("video_resources", new JSONArray().put(new JSONObject().put("src", media + ".mp4")))
                                .put("video_duration", item.getInt("duration")));
                    } else {
                        items.put(new JSONObject().put("__typename", "GraphStoryImage").put("display_url", media + ".jpg"));
                    }
                }
                JSONArray reels = new JSONArray();
                if (items.length() > 0) {
                    reels.put(new JSONObject().put("items", items));
                }
                json(exchange, 200, new JSONObject().put("data", new JSONObject().put("reels_media", reels)));
                break;
            case "users/*/story_viewers":
                if (!pk.equals(self)) {
                    json(exchange, 403, error("not allowed"));
                    return;
                }
                JSONArray viewed = new JSONArray();
                JSONArray mine = stories.optJSONArray(self);
                for (int i = 0; mine != null && i < mine.length(); i++) {
                    JSONArray viewers = new JSONArray();
                    JSONArray ids = mine.getJSONObject(i).optJSONArray("viewers");
                    for (int j = 0; ids != null && j < ids.length(); j++) {
                        viewers.put(user(ids.getString(j), "pk").put("full_name",
                                accounts.getJSONObject(ids.getString(j)).getString("full_name")));
                    }
                    viewed.put(new JSONObject().put("id", self + "-" + i).put("viewers", viewers));
                }
                json(exchange, 200, new JSONObject().put("items", viewed));
                break;
            case "friendships/show":
                json(exchange, 200, new JSONObject().put("blocking", has(blocks, pk, self)));
                break;
            case "friendships/destroy":
                for (int i = follows.length() - 1; i >= 0; i--) {
                    if (follows.getJSONArray(i).getString(0).equals(self) && follows.getJSONArray(i).getString(1).equals(pk)) {
                        follows.remove(i);
                    }
                }
                json(exchange, 200, new JSONObject().put("status", "ok"));
                break;
            default:
                json(exchange, 404, error("not found"));
        }
    }

    /** A known account's picture (<pk>.jpg) or image item i of pk's stories (<pk>-<i>.jpg); else 404. */
    private void media(HttpExchange exchange, String name) throws IOException, JSONException {
        Matcher m = Pattern.compile("([^-]+)(?:-(\\d{1,9}))?\\.jpg").matcher(name);
        JSONArray own = m.matches() ? stories.optJSONArray(m.group(1)) : null;
        boolean found = m.matches() && (m.group(2) == null ? accounts.has(m.group(1))
                : own != null && Integer.parseInt(m.group(2)) < own.length()
                && own.getJSONObject(Integer.parseInt(m.group(2))).getString("type").equals("image"));
        if (found) {
            send(exchange, 200, picture, "image/jpeg");
        } else {
            json(exchange, 404, error("not found"));
        }
    }

    /** The accounts following pk (followers), or that pk follows, in data order. */
    private List<String> edges(String pk, boolean followers) throws JSONException {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < follows.length(); i++) {
            JSONArray pair = follows.getJSONArray(i);
            if (pair.getString(followers ? 1 : 0).equals(pk)) {
                found.add(pair.getString(followers ? 0 : 1));
            }
        }
        return found;
    }

    private static boolean has(JSONArray pairs, String first, String second) throws JSONException {
        for (int i = 0; i < pairs.length(); i++) {
            if (pairs.getJSONArray(i).getString(0).equals(first) && pairs.getJSONArray(i).getString(1).equals(second)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject user(String pk, String idKey) throws JSONException {
        return new JSONObject().put(idKey, pk).put("username", accounts.getJSONObject(pk).getString("username"))
                .put("profile_pic_url", url() + "media/" + pk + ".jpg");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        for (String part : header == null ? new String[0] : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) {
                return pair[1];
            }
        }
        return "";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String part : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] pair = part.split("=", 2);
            values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, body.toString(), "application/json");
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type + "; charset=utf-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        return out.toByteArray();
    }
}
