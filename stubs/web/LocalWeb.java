/*
 * Stand-in for the https servers the app calls (the ads and installations databases, the
 * caregiver messaging worker, the update manifest, the voice downloads, weather, tracking,
 * translation and Bible verses): one JDK HttpServer on 127.0.0.1 that answers from files which the
 * test or the run writes under a folder. It ships with no answers.
 */
package web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardOpenOption;
import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalWeb {
    /**
     * A JVM takes one URLStreamHandlerFactory, while Robolectric may load this class once per
     * sandbox class loader, so the port and the current root live where every loader sees them.
     */
    private static final String PORT = "localweb.port";
    private static final String ROOT = "localweb.root";

    private LocalWeb() {}

    /**
     * Serves root from now on. The first call in the JVM starts the server and sends every
     * https://HOST/PATH?Q to it as /HOST/PATH?Q; later calls reuse both.
     */
    public static synchronized void start(File root) throws IOException {
        System.setProperty(ROOT, root.getAbsolutePath());
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", LocalWeb::answer);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty(PORT, String.valueOf(port));
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                : new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        return new URL("http://127.0.0.1:" + port + "/" + url.getHost()
                                + url.getFile()).openConnection();
                    }
                });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String[] parts = uri.getPath().split("/", 3);
        String host = parts[1];
        String path = parts.length > 2 ? "/" + parts[2] : "";
        String query = uri.getRawQuery();
        File site = new File(System.getProperty(ROOT), host);
        try {
            if (host.endsWith("-database.example")) {
                // Realtime-Database style: PUT stores the body at the path, GET reads it or null.
                File file = new File(site, path);
                if ("PUT".equals(exchange.getRequestMethod())) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    file.getParentFile().mkdirs();
                    Files.write(file.toPath(), body);
                    reply(exchange, 200, body);
                } else {
                    // Only a file at exactly this path is read, so a GET on a parent of separately
                    // stored children gives null here, while the Realtime Database REST API
                    // returns the whole subtree.
                    reply(exchange, 200, file.isFile() ? Files.readAllBytes(file.toPath())
                            : "null".getBytes(StandardCharsets.UTF_8));
                }
            } else if (host.equals("messaging-worker.example")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                JSONObject event = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (event.optString("eventId").isEmpty() || event.optString("type").isEmpty()
                        || !event.optString("contactPhone").matches("\\d{12,13}")) {
                    reply(exchange, 400, new JSONObject().put("sent", false)
                            .put("message", "Dados do envio inválidos.").toString());
                } else {
                    site.mkdirs();
                    Files.write(new File(site, "outbox.jsonl").toPath(),
                            (event + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply(exchange, 200, "{\"sent\":true}");
                }
            } else if ((host + path).equals("geocoding-api.open-meteo.com/v1/search")) {
                String name = fold(parameter(query, "name"));
                JSONArray places = new JSONArray(read(new File(site, "places.json")));
                JSONArray results = new JSONArray();
                for (int i = 0; i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    // Names must match in full after folding, and a miss still yields an empty
                    // results array. The Open-Meteo geocoding API matches fuzzily from three
                    // characters and leaves results out when nothing is found.
                    if (fold(place.getString("name")).equals(name)) results.put(place);
                }
                reply(exchange, 200, new JSONObject().put("results", results).toString());
            } else if ((host + path).equals("api.open-meteo.com/v1/forecast")) {
                // This stub returns whichever stored entry lies nearest the requested point, with
                // that entry's own coordinates and fields, and ignores every other parameter.
                // Open-Meteo computes the requested variables for the given point.
                double latitude = Double.parseDouble(parameter(query, "latitude"));
                double longitude = Double.parseDouble(parameter(query, "longitude"));
                JSONArray forecasts = new JSONArray(read(new File(site, "forecasts.json")));
                JSONObject nearest = null;
                double best = Double.MAX_VALUE;
                for (int i = 0; i < forecasts.length(); i++) {
                    JSONObject forecast = forecasts.getJSONObject(i);
                    double dLat = forecast.getDouble("latitude") - latitude;
                    double dLon = forecast.getDouble("longitude") - longitude;
                    double distance = dLat * dLat + dLon * dLon;
                    if (distance < best) {
                        best = distance;
                        nearest = forecast;
                    }
                }
                reply(exchange, 200, nearest.toString());
            } else if ((host + path).equals("tracking-api.example/tracking/location")) {
                JSONObject session = new JSONObject(read(
                        new File(site, "sessions/" + parameter(query, "s") + ".json")));
                if (session.getString("viewerToken").equals(parameter(query, "t"))) {
                    reply(exchange, 200, new JSONObject()
                            .put("location", session.get("location")).toString());
                } else {
                    reply(exchange, 403, "{}");
                }
            } else if ((host + path).equals("api.mymemory.translated.net/get")) {
                JSONObject memory = new JSONObject(read(new File(site, "memory.json")));
                // Only texts stored as keys in memory.json are translated and any other gives 404,
                // unlike MyMemory, which translates arbitrary text for the language pair asked.
                String translated = memory.optString(parameter(query, "q"), null);
                if (translated == null) throw new NoSuchFileException(parameter(query, "q"));
                reply(exchange, 200, new JSONObject().put("responseStatus", 200)
                        .put("responseData", new JSONObject().put("translatedText", translated))
                        .toString());
            } else if (host.equals("bible-api.com")) {
                JSONObject verses = new JSONObject(read(new File(site, "verses.json")));
                // The app encodes the reference as a query value, so "+" stands for a space.
                String reference = uri.getRawPath().substring(host.length() + 2);
                JSONObject verse = verses.optJSONObject(
                        URLDecoder.decode(reference, StandardCharsets.UTF_8));
                if (verse == null) throw new NoSuchFileException(path);
                reply(exchange, 200, verse.toString());
            } else {
                File file = new File(site, path);
                File withQuery = query == null ? null
                        : new File(file, URLDecoder.decode(query, StandardCharsets.UTF_8));
                if (withQuery != null && withQuery.isFile()) file = withQuery;
                if (!file.isFile()) throw new NoSuchFileException(file.getPath());
                reply(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        } catch (NoSuchFileException missing) {
            reply(exchange, 404, new byte[0]);
        } catch (Exception error) {
            reply(exchange, 500, String.valueOf(error));
        }
    }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && pair.substring(0, equals).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    /** Case and accents ignored: "São Paulo" and "sao paulo" fold alike. */
    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).trim();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
