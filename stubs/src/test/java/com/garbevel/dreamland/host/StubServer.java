/*
 * Stand-in for the servers the app calls over HTTPS, on 127.0.0.1:443 (the tests' hosts file
 * points the names there, and trust its key, made at build time):
 * - verify.example: the receipt check of the app's server, true only for a receipt and signature
 *   that the billing stand-in issued;
 * - graph.facebook.com: the Graph API (v2.x) for the user and friends in graph.json, and pictures;
 * - lh3.googleusercontent.com: the pictures of the Google stand-in's people.
 * Pictures are PNG images of the asked size.
 */
package com.garbevel.dreamland.host;

import com.garbevel.billing.Purchase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {

    /** Starts the server, unless one already answers on the port. */
    public static void start() throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", StubServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (host.equals("verify.example") && path.equals("/api/v1/")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                boolean issued = request.optString("action").equals("receipt.verify")
                        && Purchase.sign(request.getString("receipt")).equals(request.getString("signature"));
                reply(exchange, 200, new JSONObject().put("status", issued));
            } else if (host.equals("lh3.googleusercontent.com")) {
                int size = Integer.parseInt(query.get("sz"));
                picture(exchange, size, size);
            } else if (host.equals("graph.facebook.com")) {
                graph(exchange, path.replaceFirst("^/v\\d+\\.\\d+", ""), query);
            } else {
                reply(exchange, 404, new JSONObject().put("error", "no such host or path"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private static void graph(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.matches("/[^/]+/picture")) {
            picture(exchange, Integer.parseInt(query.get("width")), Integer.parseInt(query.get("height")));
            return;
        }
        if (query.get("access_token") == null) {
            reply(exchange, 400, graphError("An active access token must be used to query information about the current user."));
            return;
        }
        JSONObject data;
        try (InputStream in = StubServer.class.getResourceAsStream("/graph.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        boolean post = exchange.getRequestMethod().equals("POST");
        // The whole "me" object from graph.json comes back whatever the fields parameter asks for,
        // unlike the Graph API, which returns only the fields requested.
        if (path.equals("/me") && !post) {
            reply(exchange, 200, data.getJSONObject("me"));
        } else if (path.startsWith("/me/likes/") && !post) {
            String page = path.substring("/me/likes/".length());
            JSONArray likes = new JSONArray();
            JSONArray liked = data.getJSONArray("likes");
            for (int i = 0; i < liked.length(); ++i) {
                if (liked.getJSONObject(i).getString("id").equals(page)) {
                    likes.put(liked.getJSONObject(i));
                }
            }
            reply(exchange, 200, new JSONObject().put("data", likes));
        } else if ((path.equals("/me/friends") || path.equals("/me/invitable_friends")) && !post) {
            // The whole list from graph.json comes back in one reply, without the paging object
            // that the Graph API adds to these lists.
            reply(exchange, 200, new JSONObject().put("data", data.getJSONArray(path.substring("/me/".length()))));
        } else if (path.equals("/me/photos") && post) {
            // The uploaded photo is read but not kept, and each post gets a fresh random id,
            // whereas Graph stores the photo and returns its own ids for it.
            String id = UUID.randomUUID().toString();
            reply(exchange, 200, new JSONObject().put("id", id).put("post_id", data.getJSONObject("me").getString("id") + "_" + id));
        } else {
            reply(exchange, 404, graphError("Unknown path components: " + path));
        }
    }

    private static JSONObject graphError(String message) throws Exception {
        return new JSONObject().put("error", new JSONObject()
                .put("message", message).put("type", "OAuthException").put("code", 2500));
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
        }
        return query;
    }

    /**
     * Every picture is all black, because a new BufferedImage starts zero-filled, whereas the real
     * hosts serve the person's own picture.
     */
    private static void picture(HttpExchange exchange, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
