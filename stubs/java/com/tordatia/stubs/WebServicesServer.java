/*
 * Stand-in for the web services the app reads by fixed URL: the stations service, the address
 * search service and the static map service (a plain placeholder image, not a map renderer). It
 * answers on 127.0.0.1:80, where stubs/hosts sends their names, from the data in stubs/stations.json.
 */
package com.tordatia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class WebServicesServer implements HttpHandler {
    public static final String DATA_FILE = "stubs/stations.json";
    private static final double EARTH_RADIUS_METRES = 6371000;
    private static HttpServer server;

    /** Starts the server once; a server already bound to the port answers in its place. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", new WebServicesServer());
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try {
            JSONArray stations = new JSONArray(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            if (path.equals("/api/stations/around")) {
                send(exchange, 200, "application/json", around(stations, query).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/api/stations/")) {
                JSONObject station = byId(stations, path.substring("/api/stations/".length()));
                if (station == null) {
                    send(exchange, 404, "text/plain", "no such station".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", station.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/search")) {
                send(exchange, 200, "application/json", search(stations, query.get("q")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/staticmap")) {
                // Only size is read, so "640x480" gives a 640 by 480 image with a 48-pixel dot;
                // unlike Google's Static Maps API, which draws the map from center, zoom and
                // markers, this stub ignores those parameters and returns the same image for every
                // request of one size.
                send(exchange, 200, "image/png", staticMap(query.get("size")));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(double latitude1, double longitude1, double latitude2, double longitude2) {
        double dLatitude = Math.toRadians(latitude2 - latitude1);
        double dLongitude = Math.toRadians(longitude2 - longitude1);
        double a = Math.pow(Math.sin(dLatitude / 2), 2) + Math.cos(Math.toRadians(latitude1))
                * Math.cos(Math.toRadians(latitude2)) * Math.pow(Math.sin(dLongitude / 2), 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(a));
    }

    /** The stations within the radius, their coordinates nested in "geoloc". */
    private static JSONArray around(JSONArray stations, Map<String, String> query) throws JSONException {
        double latitude = Double.parseDouble(query.get("latitude"));
        double longitude = Double.parseDouble(query.get("longitude"));
        double radius = Double.parseDouble(query.get("radius"));
        JSONArray found = new JSONArray();
        for (int i = 0; i < stations.length(); i++) {
            JSONObject station = stations.getJSONObject(i);
            double stationLatitude = station.getDouble("latitude");
            double stationLongitude = station.getDouble("longitude");
            if (distance(latitude, longitude, stationLatitude, stationLongitude) <= radius) {
                JSONObject nested = new JSONObject(station.toString());
                nested.remove("latitude");
                nested.remove("longitude");
                nested.put("geoloc", new JSONObject().put("latitude", stationLatitude).put("longitude", stationLongitude));
                found.put(nested);
            }
        }
        return found;
    }

    private static JSONObject byId(JSONArray stations, String id) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            if (String.valueOf(stations.getJSONObject(i).getInt("id")).equals(id)) {
                return stations.getJSONObject(i);
            }
        }
        return null;
    }

    /** The addresses that hold every word of q, case aside. */
    private static JSONObject search(JSONArray stations, String q) throws JSONException {
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        Set<String> addresses = new LinkedHashSet<String>();
        for (int i = 0; i < stations.length(); i++) {
            for (String key : new String[] {"address", "computed_address"}) {
                String address = stations.getJSONObject(i).optString(key, null);
                boolean matches = address != null;
                for (String word : words) {
                    matches = matches && address.toLowerCase(Locale.ROOT).contains(word);
                }
                if (matches) {
                    addresses.add(address);
                }
            }
        }
        JSONArray results = new JSONArray();
        for (String address : addresses) {
            results.put(new JSONObject().put("address", address));
        }
        return new JSONObject().put("results", results);
    }

    /** A placeholder image of the size asked: one solid colour, a dot at the centre for the marker. */
    private static byte[] staticMap(String size) throws IOException {
        String[] sides = size.split("x");
        int width = Integer.parseInt(sides[0]);
        int height = Integer.parseInt(sides[1]);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xED, 0xEA, 0xE2));
        graphics.fillRect(0, 0, width, height);
        int dot = Math.max(2, Math.min(width, height) / 10);
        graphics.setColor(new Color(0xE1, 0x28, 0x0C));
        graphics.fillOval(width / 2 - dot / 2, height / 2 - dot / 2, dot, dot);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
