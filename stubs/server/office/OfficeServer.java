/*
 * Stand-in for the taxi office's server: custapp.php under /taxi_app/WebServices/ at taxi-office.example,
 * booking.example and taxi-api.example, which can't be had here. A JDK HttpsServer on port 443 of this
 * machine, with the certificate that the build makes (target/office.p12); its state (the office's Stripe
 * publishable key, saved cards, jobs with a driver's position) lives in memory, loaded from a JSON data
 * file (stubs/office.json). stubs/hosts, given to the JVM as
 * -Djdk.net.hosts.file, points the three names at this machine.
 */
package office;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;

public class OfficeServer {
    public static final Map<Integer, Map<String, String>> jobs = new LinkedHashMap<>();
    public static final Map<Integer, Map<String, String>> cards = new LinkedHashMap<>();
    static String publicKey = "";
    public static int nextId = 1;
    /** Requests it matches are answered 503, as by a server that is down; only a test sets it, start() clears it. */
    public static Predicate<Map<String, String>> failing = query -> false;
    static HttpServer server;

    /** Loads the data file and, the first time, starts serving HTTPS on port 443. */
    public static synchronized void start(String dataFile) throws IOException, GeneralSecurityException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        jobs.clear();
        cards.clear();
        nextId = 1;
        failing = query -> false;
        publicKey = data.get("public_key").getAsString();
        for (JsonElement card : data.getAsJsonArray("cards")) {
            cards.put(nextId++, strings(card.getAsJsonObject()));
        }
        for (JsonElement job : data.getAsJsonArray("jobs")) {
            jobs.put(nextId++, strings(job.getAsJsonObject()));
        }
        if (server == null) {
            // TLS with the key store that the build makes and the test JVM names (javax.net.ssl.keyStore)
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
            server = https;
            server.createContext("/taxi_app/WebServices/custapp.php", OfficeServer::handle);
            server.start();
        }
    }

    static Map<String, String> strings(JsonObject object) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getAsString());
        }
        return map;
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
            }
        }
        Object answer;
        boolean down = failing.test(query);
        synchronized (OfficeServer.class) {
            answer = down ? map("RESULT", "ERROR") : answer(query);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(down ? 503 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Object answer(Map<String, String> q) {
        switch (q.getOrDefault("type", "")) {
            case "customer_makebooking":
                if (q.getOrDefault("pickup", "").trim().isEmpty() || q.getOrDefault("destination", "").trim().isEmpty()) {
                    return map("RESULT", "ERROR", "DATA", map("msg", "A booking needs a pickup and a destination"));
                }
                try {
                    String when = q.getOrDefault("job_date", "") + " " + q.getOrDefault("job_time", "");
                    if (new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.ENGLISH).parse(when).getTime() < System.currentTimeMillis()) {
                        return map("RESULT", "ERROR", "DATA", map("msg", "A booking can't be in the past"));
                    }
                } catch (ParseException e) {
                    // no date and time to check
                }
                int jobId = nextId++;
                jobs.put(jobId, new LinkedHashMap<>(q));
                return map("RESULT", "OK", "DATA", map("msg", "Booking Successfully.", "job_id", String.valueOf(jobId)));
            case "pay_later":
                Map<String, String> job = jobs.get(id(q.get("job_id")));
                if (job == null) {
                    return map("RESULT", "ERROR");
                }
                job.put("payment_type", "Pay in car");
                return map("RESULT", "OK");
            case "customer_mytrips":
                List<Object> trips = new ArrayList<>();
                for (Map.Entry<Integer, Map<String, String>> entry : jobs.entrySet()) {
                    Map<String, String> j = entry.getValue();
                    if (j.getOrDefault("mobile_no", "").equals(q.get("mobile_no")) && j.getOrDefault("email", "").equals(q.get("email"))) {
                        List<String> vias = new ArrayList<>();
                        for (String via : new String[]{"VIA1", "VIA2", "VIA3"}) {
                            if (!j.getOrDefault(via, "").isEmpty()) {
                                vias.add(j.get(via));
                            }
                        }
                        trips.add(map("photo", j.getOrDefault("photo", ""), "job_id", String.valueOf(entry.getKey()),
                                "pickup", j.get("pickup"), "via_address", String.join(", ", vias), "destination", j.get("destination"),
                                "job_date", j.get("job_date"), "job_time", j.get("job_time"), "vehicle_type", j.get("vehicle_type"),
                                "fare", j.get("fare"), "flight_no", j.getOrDefault("flight_no", ""), "notes", j.getOrDefault("note", ""),
                                "payment_type", j.getOrDefault("payment_type", ""), "status", j.getOrDefault("status", "Booked")));
                    }
                }
                return map("RESULT", "OK", "DATA", trips);
            case "track_driver":
                Map<String, String> tracked = jobs.get(id(q.get("job_id")));
                if (tracked == null) {
                    return map("RESULT", "OK"); // a job the office no longer has: no data
                }
                if (!tracked.containsKey("latitude")) {
                    return map("RESULT", "OK", "DATA", map("msg", "No driver assigned yet"));
                }
                return map("RESULT", "OK", "DATA", map("latitude", Double.parseDouble(tracked.get("latitude")),
                        "longitude", Double.parseDouble(tracked.get("longitude"))));
            case "payment_type_check":
                return map("public_key", publicKey);
            case "card_list":
                List<Object> list = new ArrayList<>();
                for (Map.Entry<Integer, Map<String, String>> entry : cards.entrySet()) {
                    Map<String, String> c = entry.getValue();
                    if (c.get("customer_id").equals(q.get("customer_id"))) {
                        list.add(map("card_id", String.valueOf(entry.getKey()), "cardnumber", c.get("cardnumber"), "exp_month", c.get("exp_month"),
                                "exp_year", c.get("exp_year"), "cvc", c.get("cvc"), "cardtype", c.get("cardtype")));
                    }
                }
                return map("DATA", list);
            case "card_add":
                Map<String, String> card = new LinkedHashMap<>();
                for (String key : new String[]{"customer_id", "cardnumber", "exp_month", "exp_year", "cvc"}) {
                    card.put(key, q.getOrDefault(key, ""));
                }
                String number = card.get("cardnumber");
                card.put("cardtype", number.startsWith("4") ? "Visa" : number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "Amex" : "Card");
                cards.put(nextId++, card);
                return map("message", "success");
            case "card_delete":
                Map<String, String> deleted = cards.get(id(q.get("card_id")));
                if (deleted == null || !deleted.get("cardnumber").equals(q.get("cardnumber"))) {
                    return map("message", "No such card");
                }
                cards.remove(id(q.get("card_id")));
                return map("message", "success");
            case "stripe_payment":
                for (String paid : q.getOrDefault("job_id", "").split(",")) {
                    Map<String, String> j = jobs.get(id(paid));
                    if (j != null) {
                        j.put("payment_type", "Card");
                        j.put("amount", q.get("amount"));
                    }
                }
                return map("RESULT", "OK");
            case "delete_job":
                for (String gone : q.getOrDefault("job_id", "").split(",")) {
                    jobs.remove(id(gone));
                }
                return map("RESULT", "OK");
            default:
                return map("RESULT", "ERROR");
        }
    }

    static int id(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
