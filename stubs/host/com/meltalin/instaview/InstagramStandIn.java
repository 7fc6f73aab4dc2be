// Stand-in for Instagram's login and API servers, which can't be had here: a small HTTP server on
// 127.0.0.1 with the OAuth login, the code-for-token exchange and the v1 endpoints that the app reads,
// computing its answers from the accounts in instagram.json beside this file.
package com.meltalin.instaview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramStandIn {
    private final JSONObject accounts;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final HttpServer server;
    public final String base;
    // every path asked for, and one that answers only after four seconds, as a slow network does
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String slowPath;

    public InstagramStandIn() throws Exception {
        accounts = new JSONObject(Files.readString(Paths.get("stubs/host/instagram.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public String password(String name) throws Exception {
        return accounts.getJSONObject(name).getString("password");
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.equals(slowPath)) {
                Thread.sleep(4000);
            }
            if (path.equals("/oauth/authorize/")) {
                String name = params.getOrDefault("username", "");
                // Only the username and password are checked here, and client_id and response_type
                // are ignored, whereas Instagram's authorize step rejects an unknown client.
                if (!accounts.has(name) || !accounts.getJSONObject(name).optString("password").equals(params.get("password"))) {
                    send(exchange, 200, "<html><body>" + (name.isEmpty() ? "" : "<p>Wrong username or password.</p>")
                            + "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                            + "<button>Log in</button></form></body></html>");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, name);
                // The redirect goes to whatever redirect_uri the request names, without the match
                // against a registered URI that Instagram requires.
                exchange.getResponseHeaders().add("Location", params.get("redirect_uri") + "?code=" + code);
                send(exchange, 302, "");
            } else if (path.equals("/oauth/access_token")) {
                // The code alone picks the account; client_id, client_secret, grant_type and
                // redirect_uri go unchecked here, though Instagram's token exchange requires them.
                String name = codes.remove(params.getOrDefault("code", ""));
                if (name == null) {
                    send(exchange, 400, new JSONObject().put("error_type", "OAuthException").put("code", 400)
                            .put("error_message", "Matching code was not found or was already used.").toString());
                    return;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, name);
                send(exchange, 200, new JSONObject().put("access_token", token).put("user", user(name)).toString());
            } else {
                String name = tokens.get(params.getOrDefault("access_token", ""));
                if (name == null) {
                    send(exchange, 400, new JSONObject().put("meta", new JSONObject().put("error_type", "OAuthAccessTokenException")
                            .put("code", 400).put("error_message", "The access_token provided is invalid.")).toString());
                    return;
                }
                send(exchange, 200, new JSONObject().put("meta", new JSONObject().put("code", 200))
                        .put("data", data(path, name)).toString());
            }
        } catch (Exception e) {
            send(exchange, 500, e.toString());
        }
    }

    private Object data(String path, String name) throws Exception {
        JSONObject account = accounts.getJSONObject(name);
        List<String> follows = names(account, "follows");
        switch (path) {
            case "/v1/users/self/":
                return user(name).put("counts", new JSONObject().put("follows", follows.size()).put("followed_by", followedBy(name).size()));
            case "/v1/users/self/follows":
                return users(follows);
            case "/v1/users/self/followed-by":
                return users(followedBy(name));
            case "/v1/users/self/media/recent/":
                JSONArray media = new JSONArray();
                JSONArray recent = account.optJSONArray("media");
                for (int i = 0; recent != null && i < recent.length(); i++) {
                    List<String> likes = names(recent.getJSONObject(i), "likes");
                    media.put(new JSONObject().put("id", recent.getJSONObject(i).getString("id"))
                            .put("likes", new JSONObject().put("count", likes.size()).put("data", users(likes))));
                }
                return media;
            default:
                throw new IllegalArgumentException("No endpoint " + path);
        }
    }

    // worked out from the others' follows
    private Set<String> followedBy(String name) throws Exception {
        Set<String> followedBy = new LinkedHashSet<>();
        for (Iterator<String> others = accounts.keys(); others.hasNext(); ) {
            String other = others.next();
            if (names(accounts.getJSONObject(other), "follows").contains(name)) {
                followedBy.add(other);
            }
        }
        return followedBy;
    }

    private static List<String> names(JSONObject object, String key) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray array = object.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    private JSONArray users(Iterable<String> names) throws Exception {
        JSONArray users = new JSONArray();
        for (String name : names) {
            users.put(user(name));
        }
        return users;
    }

    private JSONObject user(String name) throws Exception {
        return new JSONObject().put("id", accounts.getJSONObject(name).getString("id")).put("username", name)
                .put("profile_picture", base + "/pictures/" + name + ".jpg");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
