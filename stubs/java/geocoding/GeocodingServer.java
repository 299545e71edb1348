package geocoding;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maps geocoding service, which can't be had here: an HTTP server on 127.0.0.1
 * port 80 (stubs/hosts points maps.google.com at it) answering /maps/api/geocode/json for latlng=
 * and address= with one result built from the query.
 */
public final class GeocodingServer {
    private static HttpServer server = null;

    private GeocodingServer() {}

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/maps/api/geocode/json", GeocodingServer::answer);
        server.start();
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String latlng = param(query, "latlng");
        String address = param(query, "address");
        byte[] body;
        try {
            JSONObject json = new JSONObject();
            JSONArray results = new JSONArray();
            if (latlng != null || address != null) {
                double lat = 0;
                double lng = 0;
                if (latlng != null) {
                    String[] parts = latlng.split(",");
                    lat = Double.parseDouble(parts[0]);
                    lng = Double.parseDouble(parts[1]);
                }
                JSONObject location = new JSONObject().put("lat", lat).put("lng", lng);
                results.put(new JSONObject()
                        .put("formatted_address", latlng != null ? latlng : address)
                        .put("geometry", new JSONObject().put("location", location)));
            }
            json.put("results", results);
            json.put("status", results.length() > 0 ? "OK" : "INVALID_REQUEST");
            body = json.toString().getBytes("UTF-8");
        } catch (JSONException | RuntimeException e) {
            body = "{\"results\":[],\"status\":\"INVALID_REQUEST\"}".getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
