/*
 * Reads each non-blank line of cities.csv not starting with # into a comma-split row, once, when
 * register builds the single instance that all three paths share. Forecast requests match column 0
 * exactly; search picks the smallest squared distance from columns 2 and 3, with longitude scaled
 * by the cosine of the query latitude. No match gives 404, while bad numbers or short rows give
 * 400. Days come from column 6's space-separated high/low/icon entries, and icons are served by
 * bare file name from the icons folder.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the weather API (a server that can't be had), from the cities in cities.csv.
 * /v0/weather/forecast?city=ID answers the city with that id, with currentObservations and
 * forecast.daily (forecastDate.timestamp in seconds); /v0/weather/search?latlon=LAT:LON answers the
 * nearest city, with data.currentObservations[] and data.forecasts[0].forecastDetails[]
 * (timestamp in milliseconds). Daily dates run from today on; icon URLs lead to /icons/.
 */
final class WeatherService {
    private static final String ICONS = "https://api.weather.example/icons/";
    private final List<String[]> cities = new ArrayList<>();
    private final File icons;

    private WeatherService(File dir) throws IOException {
        for (String line : Files.readAllLines(new File(dir, "cities.csv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                cities.add(line.split(","));
            }
        }
        icons = new File(dir, "icons");
    }

    static void register(HttpServer server, String dir) throws IOException {
        WeatherService service = new WeatherService(new File(dir));
        server.createContext("/v0/weather/forecast", exchange -> service.answer(exchange, false));
        server.createContext("/v0/weather/search", exchange -> service.answer(exchange, true));
        server.createContext("/icons/", service::icon);
    }

    private void answer(HttpExchange exchange, boolean search) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String[] city = null;
        try {
            if (!search && query != null && query.startsWith("city=")) {
                city = byId(query.substring(5));
            } else if (search && query != null && query.startsWith("latlon=")) {
                String[] point = query.substring(7).split(":");
                city = nearest(Double.parseDouble(point[0]), Double.parseDouble(point[1]));
            }
            if (city == null) {
                StubServers.answer(exchange, 404, "text/plain", ("No city for " + query).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String body = (search ? searchReply(city) : forecastReply(city)).toString();
            System.out.println("[weather] " + exchange.getRequestURI() + " -> " + city[1]);
            StubServers.answer(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException | JSONException e) {
            StubServers.answer(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void icon(HttpExchange exchange) throws IOException {
        File file = new File(icons, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            StubServers.answer(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            StubServers.answer(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String[] byId(String id) {
        for (String[] city : cities) {
            if (city[0].equals(id)) {
                return city;
            }
        }
        return null;
    }

    private String[] nearest(double latitude, double longitude) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] city : cities) {
            double north = Double.parseDouble(city[2]) - latitude;
            double east = (Double.parseDouble(city[3]) - longitude) * Math.cos(Math.toRadians(latitude));
            double distance = north * north + east * east;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = city;
            }
        }
        return best;
    }

    private static JSONObject current(String[] city) throws JSONException {
        return new JSONObject().put("temperature", Integer.parseInt(city[4]))
                .put("skyCondition", city[5]).put("icon", ICONS + city[5].toLowerCase() + ".png");
    }

    /** Each day's high, low and icon, with its noon as epoch seconds. */
    private static List<JSONObject> days(String[] city) throws JSONException {
        List<JSONObject> days = new ArrayList<>();
        String[] forecast = city[6].trim().split(" ");
        for (int i = 0; i < forecast.length; i++) {
            String[] day = forecast[i].split("/");
            long noon = LocalDate.now().plusDays(i).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
            days.add(new JSONObject().put("high", Integer.parseInt(day[0])).put("low", Integer.parseInt(day[1]))
                    .put("dayIcon", ICONS + day[2].toLowerCase() + ".png").put("timestamp", noon));
        }
        return days;
    }

    private static JSONObject forecastReply(String[] city) throws JSONException {
        JSONArray daily = new JSONArray();
        for (JSONObject day : days(city)) {
            day.put("forecastDate", new JSONObject().put("timestamp", day.remove("timestamp")));
            daily.put(day);
        }
        return new JSONObject().put("currentObservations", current(city))
                .put("forecast", new JSONObject().put("daily", daily));
    }

    private static JSONObject searchReply(String[] city) throws JSONException {
        JSONArray details = new JSONArray();
        for (JSONObject day : days(city)) {
            details.put(day.put("timestamp", day.getLong("timestamp") * 1000));
        }
        JSONObject data = new JSONObject().put("currentObservations", new JSONArray().put(current(city)))
                .put("forecasts", new JSONArray().put(new JSONObject().put("forecastDetails", details)));
        return new JSONObject().put("data", data);
    }
}
