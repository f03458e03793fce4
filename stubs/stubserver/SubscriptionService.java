package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the alert-subscription service (a server that can't be had). It keeps each
 * device's subscriptions: Register stores the payload's pushSettings by type for its deviceId,
 * with the address; Unregister drops the types it lists. It answers with no body, and prints what
 * it holds after each call.
 */
public final class SubscriptionService {
    private static final Map<String, JSONObject> devices = new TreeMap<>();

    private SubscriptionService() {
    }

    static void register(HttpServer server) {
        server.createContext("/201303/en-us/Subscriptions/Register", exchange -> handle(exchange, true));
        server.createContext("/201303/en-us/Subscriptions/Unregister", exchange -> handle(exchange, false));
    }

    /** Per deviceId: its address and its settings by type. */
    public static String holding() {
        synchronized (devices) {
            return new JSONObject(devices).toString();
        }
    }

    private static void handle(HttpExchange exchange, boolean register) throws IOException {
        String held;
        try {
            JSONObject payload = new JSONObject(StubServers.read(exchange.getRequestBody()));
            String deviceId = payload.getString("deviceId");
            JSONArray settings = payload.getJSONArray("pushSettings");
            synchronized (devices) {
                JSONObject device = devices.containsKey(deviceId) ? devices.get(deviceId)
                        : new JSONObject().put("types", new JSONObject());
                JSONObject types = device.getJSONObject("types");
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject setting = settings.getJSONObject(i);
                    String type = String.valueOf(setting.getInt("type"));
                    if (register) {
                        types.put(type, setting);
                    } else {
                        types.remove(type);
                    }
                }
                if (register) {
                    device.put("address", payload.opt("address"));
                }
                if (types.length() == 0) {
                    devices.remove(deviceId);
                } else {
                    devices.put(deviceId, device);
                }
                held = holding();
            }
        } catch (JSONException e) {
            StubServers.answer(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println("[subscriptions] " + (register ? "Register" : "Unregister") + ": holding " + held);
        StubServers.answer(exchange, 200, "application/json", new byte[0]);
    }
}
