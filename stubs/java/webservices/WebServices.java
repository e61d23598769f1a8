/*
 * Stand-in for the web services the app's URL strings name, which these machines can't reach:
 * the weather API (current weather, daily forecast, 3-hour forecast), the place search and
 * reverse lookup, and the launch tracker. One HTTP server on 127.0.0.1 port 80 and the same
 * over HTTPS on port 443, with the key that the build makes in target/stubs.p12 and that the
 * tests' JVM trusts (see pom.xml), answering from the places in stubs/places.json (or a data
 * file named on the command line); stubs/hosts, given to the JVM as -Djdk.net.hosts.file,
 * points the services' host names at it.
 */
package webservices;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServices {

    public static final String DATA = "stubs/places.json";

    /** The counters of the launch reports received, in order. */
    public static final List<Integer> launchCounters = Collections.synchronizedList(new ArrayList<Integer>());

    /** The HTTPS server's key and certificate, for tracker.example, made by keytool in the build. */
    public static final String KEYS = "target/stubs.p12";

    private static final char[] KEYS_PASSWORD = "stubs-pass".toCharArray();

    private static HttpServer server;

    private final JsonArray places;

    private WebServices(JsonArray places) {
        this.places = places;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        if (start(args.length > 0 ? args[0] : DATA)) {
            System.out.println("Web services stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443");
        } else {
            System.out.println("Port 80 is taken: the web services stand-in already runs");
        }
    }

    /**
     * Starts the server once; false when port 80 is already taken, by a server started elsewhere.
     */
    public static synchronized boolean start(String dataFile) throws IOException, GeneralSecurityException {
        if (server != null) {
            return true;
        }
        JsonArray places;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            places = JsonParser.parseReader(reader).getAsJsonArray();
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        } catch (BindException e) {
            return false;
        }
        HttpsServer secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        final WebServices services = new WebServices(places);
        for (HttpServer each : new HttpServer[] {server, secureServer}) {
            each.createContext("/", services::handle);
            each.setExecutor(Executors.newCachedThreadPool());
            each.start();
        }
        return true;
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYS)) {
            keys.load(in, KEYS_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYS_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=UTF-8";
        int status = 200;
        String body;
        if (path.equals("/search")) {
            type = "text/xml; charset=UTF-8";
            body = search(query.getOrDefault("q", ""));
        } else if (path.equals("/reverse")) {
            body = reverse(query);
        } else if (path.startsWith("/data/2.5/")) {
            JsonObject answer = weatherError(query);
            if (answer != null) {
                status = answer.get("cod").getAsInt();
            } else {
                // The nearest place in the data file answers, however far away it lies, whereas
                // the OpenWeatherMap API answers for the requested point itself.
                JsonObject place = nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                if (path.equals("/data/2.5/weather")) {
                    answer = weather(place);
                } else if (path.equals("/data/2.5/forecast/daily")) {
                    answer = dailyForecast(place, Integer.parseInt(query.getOrDefault("cnt", "7")));
                } else if (path.equals("/data/2.5/forecast")) {
                    answer = threeHourForecast(place);
                } else {
                    status = 404;
                    answer = error("404", "Internal error");
                }
            }
            body = answer.toString();
        } else if (path.equals("/index.php") && "CSCcount".equals(query.get("command"))
                && exchange instanceof HttpsExchange) {
            // the tracker takes the device's details over HTTPS only
            type = "text/plain; charset=UTF-8";
            int counter = Integer.parseInt(query.getOrDefault("counter", "0"));
            launchCounters.add(counter);
            System.out.println("Launch report: counter " + counter + ", device " + query.get("name")
                    + ", Android " + query.get("os") + ", version " + query.get("version"));
            body = "OK";
        } else {
            status = 404;
            type = "text/plain; charset=UTF-8";
            body = "Not found";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    // ---- place search and reverse lookup

    private String search(String q) {
        String query = q.trim().toLowerCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<searchresults timestamp=\"")
                .append(new Date()).append("\" querystring=\"").append(escape(q)).append("\">");
        for (int i = 0; i < places.size() && !query.isEmpty(); i++) {
            JsonObject place = places.get(i).getAsJsonObject();
            // This matches only a case-insensitive substring of the name, whereas the
            // OpenStreetMap search geocodes the whole query against names and addresses.
            if (place.get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                xml.append("<place place_id=\"").append(100000 + i).append("\" osm_type=\"node\" osm_id=\"")
                        .append(200000 + i).append("\" lat=\"").append(place.get("lat")).append("\" lon=\"")
                        .append(place.get("lon")).append("\" display_name=\"").append(escape(displayName(place)))
                        .append("\" class=\"place\" type=\"town\"/>");
                // Each answer holds at most one place, whereas the OpenStreetMap search lists up
                // to ten by default.
                break;
            }
        }
        return xml.append("</searchresults>").toString();
    }

    private String reverse(Map<String, String> query) {
        JsonObject answer = new JsonObject();
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            answer.addProperty("error", "Unable to geocode");
            return answer.toString();
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            answer.addProperty("error", "Unable to geocode");
            return answer.toString();
        }
        // This always returns the nearest data place, however far away, whereas the OpenStreetMap
        // reverse lookup describes the given point.
        JsonObject place = nearest(lat, lon);
        int index = indexOf(place);
        answer.addProperty("place_id", 100000 + index);
        answer.addProperty("licence", "Data (c) OpenStreetMap contributors, ODbL 1.0");
        answer.addProperty("osm_type", "node");
        answer.addProperty("osm_id", 200000 + index);
        answer.addProperty("lat", place.get("lat").getAsString());
        answer.addProperty("lon", place.get("lon").getAsString());
        answer.addProperty("display_name", displayName(place));
        answer.add("address", place.get("address").deepCopy());
        return answer.toString();
    }

    private static String displayName(JsonObject place) {
        JsonObject address = place.getAsJsonObject("address");
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {"village", "town", "city", "county", "state", "postcode", "country"}) {
            if (address.has(part)) {
                name.append(name.length() > 0 ? ", " : "").append(address.get(part).getAsString());
            }
        }
        return name.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private int indexOf(JsonObject place) {
        for (int i = 0; i < places.size(); i++) {
            if (places.get(i) == place) {
                return i;
            }
        }
        return -1;
    }

    /** The place nearest to the given coordinates. */
    private JsonObject nearest(double lat, double lon) {
        JsonObject best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double dLat = place.get("lat").getAsDouble() - lat;
            double dLon = (place.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            double distance = dLat * dLat + dLon * dLon;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = place;
            }
        }
        return best;
    }

    // ---- weather

    private static JsonObject error(String cod, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("cod", cod);
        error.addProperty("message", message);
        return error;
    }

    /** What the weather API answers to a request it refuses, or null for a good one. */
    private static JsonObject weatherError(Map<String, String> query) {
        if (!query.containsKey("APPID") && !query.containsKey("appid")) {
            return error("401", "Invalid API key.");
        }
        double lat, lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (RuntimeException e) {
            return error("400", "Nothing to geocode");
        }
        if (lat < -90 || lat > 90) {
            return error("400", "wrong latitude");
        }
        if (lon < -180 || lon > 180) {
            return error("400", "wrong longitude");
        }
        return null;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The place's solar hour of the day at the given time. */
    private static double localHour(JsonObject place, long seconds) {
        double hour = (seconds % 86400) / 3600.0 + place.get("lon").getAsDouble() / 15;
        return (hour % 24 + 24) % 24;
    }

    /** The day's curve between min (at 4 o'clock) and max (at 16 o'clock). */
    private static double temperature(JsonObject day, double hour) {
        double min = day.get("min").getAsDouble(), max = day.get("max").getAsDouble();
        // The value is computed from a cosine rather than forecast. For example, min 10 and max 20
        // at hour 10 give a cosine argument of π/2, so 10 + 10 × (1 − 0) / 2 = 15.
        return Math.round((min + (max - min) * (1 - Math.cos(2 * Math.PI * (hour - 4) / 24)) / 2) * 100) / 100.0;
    }

    private static JsonArray conditions(JsonObject values, JsonObject place, long seconds) {
        double hour = localHour(place, seconds);
        JsonObject condition = new JsonObject();
        condition.addProperty("id", values.get("id").getAsInt());
        condition.addProperty("main", values.get("main").getAsString());
        condition.addProperty("description", values.get("description").getAsString());
        // Day and night are fixed at solar 6 to 18 o'clock, whereas the OpenWeatherMap API follows
        // the place's sunrise and sunset.
        condition.addProperty("icon", values.get("icon").getAsString() + (hour >= 6 && hour < 18 ? "d" : "n"));
        JsonArray weather = new JsonArray();
        weather.add(condition);
        return weather;
    }

    private static JsonObject coord(JsonObject place) {
        JsonObject coord = new JsonObject();
        coord.add("lon", place.get("lon"));
        coord.add("lat", place.get("lat"));
        return coord;
    }

    private static JsonObject city(JsonObject place) {
        JsonObject city = new JsonObject();
        city.add("id", place.get("id"));
        city.add("name", place.get("name"));
        city.add("coord", coord(place));
        city.addProperty("country", place.getAsJsonObject("address").get("country_code").getAsString().toUpperCase(Locale.ROOT));
        city.addProperty("population", 0);
        return city;
    }

    private static JsonObject main(JsonObject values, double temp) {
        JsonObject main = new JsonObject();
        main.addProperty("temp", temp);
        main.addProperty("temp_min", temp);
        main.addProperty("temp_max", temp);
        main.add("pressure", values.get("pressure"));
        main.add("humidity", values.get("humidity"));
        return main;
    }

    private static JsonObject wind(JsonObject values) {
        JsonObject wind = new JsonObject();
        wind.add("speed", values.get("wind_speed"));
        wind.add("deg", values.get("wind_deg"));
        return wind;
    }

    private static JsonObject clouds(JsonObject values) {
        JsonObject clouds = new JsonObject();
        clouds.add("all", values.get("clouds"));
        return clouds;
    }

    private static JsonObject weather(JsonObject place) {
        JsonObject values = place.getAsJsonObject("weather");
        long now = now();
        JsonObject answer = new JsonObject();
        answer.add("coord", coord(place));
        answer.add("weather", conditions(values, place, now));
        answer.addProperty("base", "stations");
        answer.add("main", main(values, values.get("temp").getAsDouble()));
        answer.add("wind", wind(values));
        if (values.get("rain_3h").getAsDouble() > 0) {
            JsonObject rain = new JsonObject();
            rain.add("3h", values.get("rain_3h"));
            answer.add("rain", rain);
        }
        answer.add("clouds", clouds(values));
        answer.addProperty("dt", now);
        // sys holds only the country, without the sunrise and sunset the OpenWeatherMap API puts
        // there.
        JsonObject sys = new JsonObject();
        sys.addProperty("country", city(place).get("country").getAsString());
        answer.add("sys", sys);
        answer.add("id", place.get("id"));
        answer.add("name", place.get("name"));
        answer.addProperty("cod", 200);
        return answer;
    }

    /** The forecast day that the given time falls on, counted from today. */
    private static JsonObject day(JsonObject place, long seconds) {
        JsonArray days = place.getAsJsonArray("forecast");
        // Days cycle through the data's forecast entries rather than being forecast. With 3
        // entries, the day at index 3 reuses the first entry.
        return days.get((int) ((seconds - now()) / 86400) % days.size()).getAsJsonObject();
    }

    private static JsonObject dailyForecast(JsonObject place, int count) {
        JsonArray list = new JsonArray();
        long now = now();
        for (int i = 0; i < count; i++) {
            long dt = now + i * 86400L;
            JsonObject values = day(place, dt);
            JsonObject entry = new JsonObject();
            entry.addProperty("dt", dt);
            JsonObject temp = new JsonObject();
            temp.addProperty("day", temperature(values, 13));
            temp.add("min", values.get("min"));
            temp.add("max", values.get("max"));
            temp.addProperty("night", temperature(values, 1));
            temp.addProperty("eve", temperature(values, 19));
            temp.addProperty("morn", temperature(values, 8));
            entry.add("temp", temp);
            entry.add("pressure", values.get("pressure"));
            entry.add("humidity", values.get("humidity"));
            entry.add("weather", conditions(values, place, dt - (long) (localHour(place, dt) - 12) * 3600));
            entry.add("speed", values.get("wind_speed"));
            entry.add("deg", values.get("wind_deg"));
            entry.add("clouds", values.get("clouds"));
            if (values.get("rain").getAsDouble() > 0) {
                entry.add("rain", values.get("rain"));
            }
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.add("city", city(place));
        answer.addProperty("cod", "200");
        answer.addProperty("message", 0.01);
        answer.addProperty("cnt", count);
        answer.add("list", list);
        return answer;
    }

    private static JsonObject threeHourForecast(JsonObject place) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray list = new JsonArray();
        long first = (now() / 10800 + 1) * 10800;
        for (int i = 0; i < 40; i++) {
            long dt = first + i * 10800L;
            JsonObject values = day(place, dt);
            JsonObject entry = new JsonObject();
            entry.addProperty("dt", dt);
            entry.add("main", main(values, temperature(values, localHour(place, dt))));
            entry.add("weather", conditions(values, place, dt));
            entry.add("clouds", clouds(values));
            entry.add("wind", wind(values));
            JsonObject rain = new JsonObject();
            if (values.get("rain").getAsDouble() > 0) {
                // Each 3-hour slot gets an eighth of the day's rain, rounded to hundredths: a day
                // with 4.0 gives 0.5 per slot.
                rain.addProperty("3h", Math.round(values.get("rain").getAsDouble() / 8 * 100) / 100.0);
            }
            entry.add("rain", rain);
            entry.addProperty("dt_txt", format.format(new Date(dt * 1000)));
            list.add(entry);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("cod", "200");
        answer.addProperty("message", 0.01);
        answer.addProperty("cnt", 40);
        answer.add("list", list);
        answer.add("city", city(place));
        return answer;
    }
}
