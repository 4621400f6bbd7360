/*
 * Stand-in for the booking server: its reference-data methods. Init parameters (feature flags), car
 * classes, icons, languages and translations (unknown phrases the app reports are kept), feedback,
 * airports, terminals, airlines and flights, by-the-hour towns, address matching and the places
 * proxy, all from the seed file and what the customers did.
 */
package stubs.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellarel.ws.obj.Ws_Address;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubs.booking.BookingState.Feedback;
import static stubs.booking.BookingState.LanguageFeedback;
import static stubs.booking.BookingState.Refusal;
import static stubs.booking.BookingState.array;
import static stubs.booking.BookingState.as;
import static stubs.booking.BookingState.blank;
import static stubs.booking.BookingState.integer;
import static stubs.booking.BookingState.miles;
import static stubs.booking.BookingState.num;
import static stubs.booking.BookingState.obj;
import static stubs.booking.BookingState.result;
import static stubs.booking.BookingState.round2;
import static stubs.booking.BookingState.str;
import static stubs.booking.BookingState.tree;
import static stubs.booking.BookingState.trim;

/**
 * Registers, by method name, handlers that answer the app's reference-data calls from the shared
 * BookingState. Each handler reads its JSON parameters and builds a JSON reply, mostly from the
 * seed data: init parameters with a device id added, car classes, icons, languages, translations,
 * airports, flights and by-the-hour towns. The two feedback methods instead append to and read
 * back lists kept in that state. Input the handlers reject ends in a thrown Refusal with a
 * message. The airport methods share private helpers: airports() drops each seed airport's airline
 * list, terminals() gives terminal distances in miles sorted nearest first, and inside() applies
 * an even-odd ray-casting test to an airport's polygons, so VerifyAddress can give an address that
 * airport's code, town, area code and zone. ApiProxy accepts only PLACES_AUTOCOMPLETE and builds a
 * predictions reply, with status OK or ZERO_RESULTS, from airport names and codes and the
 * customer's recent addresses.
 */
final class ReferenceMethods {

    /** AirportByCoord lists the airports this close to the point [miles]. */
    static final double AIRPORT_MILES = 50;

    private ReferenceMethods() {
    }

    static void register(Map<String, BookingServerStandIn.Method> m, BookingState s) {
        m.put("GetInitParam", p -> {
            JsonObject a = obj(p);
            JsonObject r = s.initParams.deepCopy();
            r.addProperty("deviceId", blank(str(a, "deviceId")) ? s.newDeviceId() : str(a, "deviceId"));
            return r;
        });
        m.put("CarClassList", p -> {
            JsonObject r = result("carClasses", s.seedArray("carClasses"));
            r.add("miscChargeLkupItemList", s.seedArray("miscChargeLkupItemList"));
            return r;
        });
        m.put("IconList", p -> result("iconList", s.seedArray("icons")));

        m.put("LanguageList", p -> result("languages", s.seedArray("languages")));
        m.put("GetTranslations", p -> {
            JsonObject a = obj(p);
            JsonObject all = s.seed.getAsJsonObject("translations");
            JsonObject map = new JsonObject();
            if (a.has("languages")) {
                for (JsonElement code : a.getAsJsonArray("languages")) {
                    map.add(code.getAsString(), all.has(code.getAsString()) ? all.get(code.getAsString()) : new JsonArray());
                }
            }
            return result("languageTranslations", map);
        });
        m.put("SendLanguageFeedback", p -> {
            JsonObject a = obj(p);
            String code = str(a, "code"), phrase = str(a, "phrase");
            boolean known = blank(code) || blank(phrase);
            for (LanguageFeedback f : s.languageFeedback) {
                known |= f.code.equals(code) && f.phrase.equals(phrase);
            }
            if (!known) {
                s.languageFeedback.add(new LanguageFeedback(code, phrase));
            }
            return new JsonObject();
        });

        m.put("SaveMobileFeedback", p -> {
            JsonObject a = obj(p);
            s.customer(integer(a, "custId"));
            if (blank(str(a, "feedback"))) {
                throw new Refusal("Please write your feedback");
            }
            return feedback(s.addFeedback(integer(a, "custId"), str(a, "type"), str(a, "feedback").trim()));
        });
        m.put("GetMobileFeedback", p -> {
            int custId = integer(obj(p), "custId");
            JsonArray list = new JsonArray();
            for (int i = s.feedback.size() - 1; i >= 0; i--) {
                if (s.feedback.get(i).custId == custId) {
                    list.add(feedback(s.feedback.get(i)));
                }
            }
            return result("mobileFeedbackList", list);
        });

        m.put("AirportByCoord", p -> {
            JsonObject a = obj(p);
            double lat = num(a, "latitude"), lon = num(a, "longitude");
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement e : s.seedArray("airports")) {
                if (miles(lat, lon, num(e.getAsJsonObject(), "latitude"), num(e.getAsJsonObject(), "longitude")) <= AIRPORT_MILES) {
                    near.add(e.getAsJsonObject());
                }
            }
            near.sort(Comparator.comparingDouble(x -> miles(lat, lon, num(x, "latitude"), num(x, "longitude"))));
            return airports(near);
        });
        m.put("AirportByAutoComplete", p -> {
            String text = p == null || p.isJsonNull() ? "" : p.getAsString().trim().toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : s.seedArray("airports")) {
                JsonObject x = e.getAsJsonObject();
                if (!text.isEmpty() && (str(x, "code").toLowerCase().startsWith(text) || str(x, "name").toLowerCase().contains(text)
                        || str(x, "town").toLowerCase().contains(text))) {
                    found.add(x);
                }
            }
            return airports(found);
        });
        m.put("AirlineTerminalByAirport", p -> {
            JsonObject airport = airport(s, p == null || p.isJsonNull() ? null : p.getAsString());
            JsonArray airlines = new JsonArray();
            JsonObject terminals = new JsonObject();
            for (JsonElement e : airport.getAsJsonArray("airlines")) {
                JsonObject airline = new JsonObject();
                airline.add("airlineCd", e.getAsJsonObject().get("airlineCd"));
                airline.add("airlineNme", e.getAsJsonObject().get("airlineNme"));
                airlines.add(airline);
                terminals.add(str(e.getAsJsonObject(), "airlineCd"), e.getAsJsonObject().get("terminals"));
            }
            JsonObject r = result("airlines", airlines);
            r.add("terminals", terminals);
            return r;
        });
        m.put("CheckFlight", p -> {
            JsonObject a = obj(p);
            String carrier = trim(str(a, "airlineCd")), number = trim(str(a, "flight")).replaceAll("^[A-Za-z]+\\s*|^0+", "");
            JsonArray list = new JsonArray();
            for (JsonElement e : s.seedArray("flights")) {
                JsonObject f = e.getAsJsonObject();
                if (str(f.getAsJsonObject("operator"), "carrierFsCode").equalsIgnoreCase(carrier) && str(f, "flightNumber").equals(number)) {
                    list.add(f);
                }
            }
            if (list.size() == 0) {
                throw new Refusal("Flight " + carrier + " " + trim(str(a, "flight")) + " was not found");
            }
            return result("list", list);
        });
        m.put("GetTerminalByGps", p -> {
            JsonObject a = obj(p);
            JsonArray list = new JsonArray();
            for (JsonObject t : terminals(airport(s, str(a, "airportCd")), num(a, "lat"), num(a, "lon"))) {
                t.remove("airportCd");
                t.add("terminalName", t.remove("terminal"));
                list.add(t);
            }
            return result("terminalList", list);
        });
        m.put("GetAirportTerminalByGps", p -> {
            JsonObject a = obj(p);
            List<JsonObject> all = new ArrayList<>();
            for (JsonElement e : s.seedArray("airports")) {
                all.addAll(terminals(e.getAsJsonObject(), num(a, "lat"), num(a, "lon")));
            }
            all.sort(Comparator.comparingDouble(t -> num(t, "distance")));
            return result("airportTerminalList", array(all));
        });

        m.put("GetBTHTownList", p -> s.seed.getAsJsonObject("bthTownList"));
        m.put("VerifyAddress", p -> {
            Ws_Address addr = as(p, Ws_Address.class);
            if (addr.getLat() == 0 && addr.getLon() == 0) {
                throw new Refusal("The address could not be found");
            }
            for (JsonElement e : s.seedArray("airports")) {
                JsonObject airport = e.getAsJsonObject();
                if (!addr.isAirport() && inside(airport, addr.getLat(), addr.getLon())) {
                    addr.setAirport(str(airport, "code"));
                    addr.setApTown(str(airport, "town"));
                    addr.setAreaCode(str(airport, "areaCode"));
                    addr.setZoneId(integer(airport, "zoneId"));
                }
            }
            addr.setPrecise(!blank(addr.getBuilding()) || addr.isAirport());
            return tree(addr);
        });
        m.put("ApiProxy", p -> {
            JsonObject a = obj(p);
            if (!"PLACES_AUTOCOMPLETE".equals(str(a, "apiType"))) {
                throw new Refusal("API " + str(a, "apiType") + " is not available");
            }
            String input = "";
            for (String kv : trim(str(a, "params")).split("&")) {
                if (kv.startsWith("input=")) {
                    input = URLDecoder.decode(kv.substring(6), StandardCharsets.UTF_8.name()).trim().toLowerCase();
                }
            }
            JsonArray predictions = new JsonArray();
            for (JsonElement e : s.seedArray("airports")) {
                if (!input.isEmpty() && (str(e.getAsJsonObject(), "name").toLowerCase().contains(input) || str(e.getAsJsonObject(), "code").equalsIgnoreCase(input))) {
                    predictions.add(prediction(str(e.getAsJsonObject(), "name"), "airport:" + str(e.getAsJsonObject(), "code")));
                }
            }
            for (Ws_Address x : JobMethods.recentAddresses(s, integer(a, "custId"))) {
                if (!input.isEmpty() && x.genAddress().toLowerCase().contains(input)) {
                    predictions.add(prediction(x.genAddress(), "recent:" + x.getLat() + "," + x.getLon()));
                }
            }
            JsonObject google = result("predictions", predictions);
            google.addProperty("status", predictions.size() > 0 ? "OK" : "ZERO_RESULTS");
            return result("apiCallResult", google.toString());
        });
    }

    private static JsonObject feedback(Feedback f) {
        JsonObject o = new JsonObject();
        o.addProperty("feedbackId", String.valueOf(f.feedbackId));
        o.addProperty("feedback", f.feedback);
        o.addProperty("feedback_reply", f.reply);
        o.add("feedback_time", tree(f.time));
        return o;
    }

    private static JsonObject airport(BookingState s, String code) {
        JsonObject airport = s.seedItem("airports", "code", code);
        if (airport == null) {
            throw new Refusal("Airport " + code + " not found");
        }
        return airport;
    }

    /** Ws_AirportInfoList of the seed airports, without the airlines the seed keeps with them. */
    private static JsonObject airports(List<JsonObject> seedAirports) {
        JsonArray list = new JsonArray();
        for (JsonObject x : seedAirports) {
            JsonObject copy = x.deepCopy();
            copy.remove("airlines");
            list.add(copy);
        }
        return result("airports", list);
    }

    /** The airport's terminals with their distance from the point [miles], nearest first. */
    private static List<JsonObject> terminals(JsonObject airport, double lat, double lon) {
        List<JsonObject> res = new ArrayList<>();
        for (Map.Entry<String, JsonElement> t : airport.getAsJsonObject("terminals").entrySet()) {
            JsonObject item = new JsonObject();
            item.add("airportCd", airport.get("code"));
            item.addProperty("terminal", t.getKey());
            item.addProperty("distance", round2(miles(lat, lon, num(t.getValue().getAsJsonObject(), "lat"), num(t.getValue().getAsJsonObject(), "lon"))));
            res.add(item);
        }
        res.sort(Comparator.comparingDouble(t -> num(t, "distance")));
        return res;
    }

    /** True when the point is inside one of the airport's polygons. */
    private static boolean inside(JsonObject airport, double lat, double lon) {
        for (JsonElement polygon : airport.getAsJsonArray("polygons")) {
            JsonArray pts = polygon.getAsJsonArray();
            boolean in = false;
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++) {
                double yi = num(pts.get(i).getAsJsonObject(), "lat"), xi = num(pts.get(i).getAsJsonObject(), "lon");
                double yj = num(pts.get(j).getAsJsonObject(), "lat"), xj = num(pts.get(j).getAsJsonObject(), "lon");
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                    in = !in;
                }
            }
            if (in) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject prediction(String description, String placeId) {
        JsonObject o = new JsonObject();
        o.addProperty("description", description);
        o.addProperty("place_id", placeId);
        return o;
    }
}
