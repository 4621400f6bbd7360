/*
 * Stands in for Google Calendar API v3 (www.googleapis.com/calendar/v3), served by GoogleWebStandIn
 * on this machine: the events of each calendar, in memory. insert (POST .../events), get (GET
 * .../events/{eventId}), update (PUT .../events/{eventId}), delete (DELETE .../events/{eventId}) and
 * list (GET .../events). A request needs an "Authorization: Bearer <token>" header, as Google's does
 * (401 without one); the token is the one the Play services stand-in (GoogleAuthUtil.getToken) makes,
 * "stand-in-token:" + account, so "primary" is that account's calendar and the account is the event's
 * creator. The app's Config key GOOGLE_CALENDAR_URL points the Calendar client here.
 */
package stubs.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CalendarStandIn {

    static final String PREFIX = "/calendar/v3/calendars/";
    static final String TOKEN_PREFIX = "Bearer stand-in-token:";

    /** An answer: HTTP status and JSON body (null for 204). */
    static class Answer {
        final int code;
        final JsonObject body;

        Answer(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    /** Event id → event (with its calendar under "organizer.email"), in insertion order. */
    private final Map<String, JsonObject> events = new LinkedHashMap<String, JsonObject>();
    private int nextId = 1;

    /** The events now stored, each with its id, creator and organizer (its calendar). */
    public synchronized List<JsonObject> events() {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject e : events.values()) {
            out.add(e.deepCopy());
        }
        return out;
    }

    synchronized Answer handle(String method, String path, String authorization, byte[] body) throws Exception {
        if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
            return error(401, "Login Required");
        }
        String account = authorization.substring(TOKEN_PREFIX.length());
        String[] parts = path.substring(PREFIX.length()).split("/");
        if (parts.length < 2 || !parts[1].equals("events") || parts.length > 3) {
            return error(404, "Not Found");
        }
        String calendar = URLDecoder.decode(parts[0], "UTF-8");
        if (calendar.equals("primary")) {
            calendar = account;
        }
        String eventId = parts.length == 3 ? URLDecoder.decode(parts[2], "UTF-8") : null;
        if (eventId == null && method.equals("POST")) {
            JsonObject e = parse(body);
            e.addProperty("id", "ev" + (nextId++));
            e.addProperty("kind", "calendar#event");
            e.addProperty("status", "confirmed");
            e.add("creator", person(account));
            e.add("organizer", person(calendar));
            events.put(e.get("id").getAsString(), e);
            return new Answer(200, e.deepCopy());
        }
        if (eventId == null && method.equals("GET")) {
            JsonArray items = new JsonArray();
            for (JsonObject e : events.values()) {
                if (calendar.equals(e.getAsJsonObject("organizer").get("email").getAsString())) {
                    items.add(e.deepCopy());
                }
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "calendar#events");
            list.add("items", items);
            return new Answer(200, list);
        }
        JsonObject stored = eventId == null ? null : events.get(eventId);
        if (stored == null || !calendar.equals(stored.getAsJsonObject("organizer").get("email").getAsString())) {
            return error(404, "Not Found");
        }
        if (method.equals("GET")) {
            return new Answer(200, stored.deepCopy());
        }
        if (method.equals("PUT")) {
            JsonObject e = parse(body);
            e.addProperty("id", eventId);
            e.addProperty("kind", "calendar#event");
            e.add("creator", stored.get("creator"));
            e.add("organizer", stored.get("organizer"));
            events.put(eventId, e);
            return new Answer(200, e.deepCopy());
        }
        if (method.equals("DELETE")) {
            events.remove(eventId);
            return new Answer(204, null);
        }
        return error(405, "Method Not Allowed");
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject person(String email) {
        JsonObject p = new JsonObject();
        p.addProperty("email", email);
        return p;
    }

    private static Answer error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", error);
        return new Answer(code, o);
    }
}
