/*
 * Stand-in for the Zenit ad server, which can't be had here. A small HTTP server on 127.0.0.1
 * that serves creatives from an inventory its caller fills, per app key, and records every ad
 * request and beacon hit. It points the SDK's fixed https addresses at itself on this machine.
 */
package com.zendevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class AdServerStub {
    private static final String PORT_PROPERTY = "zenit.stub.port";
    private static final String[] STATES =
            {"AD_LOAD", "AD_SHOW", "AD_HIDE", "AD_VIEW", "VIDEO_PLAY", "VIDEO_100"};

    private final HttpServer mServer;
    private final Map<String, List<JSONObject>> mInventory = new HashMap<>();
    private final List<Map<String, String>> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> mBeacons = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean mServerError;
    private volatile String mReply;

    public AdServerStub() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/api/v1/ads", this::serveAds);
        mServer.createContext("/beacon/", exchange -> {
            mBeacons.add(exchange.getRequestURI().getPath().substring("/beacon/".length()));
            send(exchange, 200, "text/plain", new byte[0]);
        });
        mServer.createContext("/image/", this::serveImage);
        mServer.start();
        System.setProperty(PORT_PROPERTY, String.valueOf(mServer.getAddress().getPort()));
        pointAdServerHere();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** http://127.0.0.1:port/image/name.png, a solid square in a colour taken from the name */
    public String imageUrl(String name) {
        return base() + "/image/" + name + ".png";
    }

    public synchronized void addCreative(String appKey, JSONObject creative) {
        mInventory.computeIfAbsent(appKey, k -> new ArrayList<>()).add(creative);
    }

    /** While set, ad requests are answered with 500 */
    public void setServerError(boolean serverError) {
        mServerError = serverError;
    }

    /** While set, ad requests are answered 200 with this body in place of the inventory */
    public void setReply(String body) {
        mReply = body;
    }

    /** Query parameters of each ad request, in the order they came */
    public List<Map<String, String>> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Each beacon hit as "creative id/STATE" */
    public List<String> beacons() {
        return new ArrayList<>(mBeacons);
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private void serveAds(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        mRequests.add(query);

        List<JSONObject> inventory;
        synchronized (this) {
            inventory = mInventory.get(query.get("ak"));
            inventory = inventory == null ? null : new ArrayList<>(inventory);
        }
        if (mServerError) {
            send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (mReply != null) {
            send(exchange, 200, "application/json", mReply.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (inventory == null) {
            send(exchange, 401, "text/plain", "unknown app key".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            int perPage = Integer.parseInt(query.get("pp"));
            int from = (Integer.parseInt(query.get("pg")) - 1) * perPage;
            JSONArray creatives = new JSONArray();
            for (int i = Math.max(from, 0); i < Math.min(from + perPage, inventory.size()); i++) {
                JSONObject creative = new JSONObject(inventory.get(i).toString());
                JSONObject beacons = new JSONObject();
                for (String state : STATES) {
                    beacons.put(state, base() + "/beacon/" + creative.get("id") + "/" + state);
                }
                creatives.put(creative.put("beacons", beacons));
            }
            byte[] body = new JSONObject().put("creatives", creatives).toString()
                    .getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/json", body);
        } catch (NumberFormatException | NullPointerException | JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveImage(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath();
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Color colour = new Color(name.hashCode() & 0xffffff);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Once per JVM: https requests to the SDK's ad server hosts go to this stub over plain http,
     * with the same path and query. Any other https host is refused: nothing leaves the machine.
     */
    private static synchronized void pointAdServerHere() {
        if (System.getProperty(PORT_PROPERTY + ".installed") != null) {
            return;
        }
        System.setProperty(PORT_PROPERTY + ".installed", "true");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                String host = url.getHost();
                if (!host.equals("adserver.example") && !host.equals("staging.adserver.example")) {
                    throw new IOException("no network here: " + host);
                }
                int port = Integer.parseInt(System.getProperty(PORT_PROPERTY));
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }
}
