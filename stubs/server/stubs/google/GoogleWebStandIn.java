/*
 * Stands in for Google's web services the app calls over HTTP (maps.googleapis.com: Geocoding by
 * coordinates and by text, Place Details, Places Autocomplete, Directions, Distance Matrix, Static
 * Maps) and for the OSRM route server (legacy "viaroute"), run on this machine. It answers from the
 * place list in stubs/server/data/places.json: nearest place, text matches, straight-line routes
 * at a set speed, a PNG of one disc. The app's Config keys GOOGLE_API_URL and OSRM_URL point here.
 * It also serves Google Calendar v3 (CalendarStandIn; Config key GOOGLE_CALENDAR_URL).
 *
 * A plain ServerSocket and not the JDK's HttpServer: the app sends "|" unencoded in query strings
 * (directions waypoints), and HttpServer answers such a request line with 400.
 */
package stubs.google;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleWebStandIn {

    public static final int DEFAULT_PORT = 18081;
    static final String DATA_FILE = "stubs/server/data/places.json";
    /** 40 km/h in metres per second. */
    static final double SPEED_MPS = 40 / 3.6;
    static final int MAX_PREDICTIONS = 5;
    /** The static map's colour. */
    static final int MAP_RGB = 0x8CC084;

    static class Place {
        String id, number, street, name, code, city, county, state, stateName, zip;
        double lat, lng;
        /** A number Google placed on a street known without numbers (RANGE_INTERPOLATED). */
        transient boolean interpolated;
    }

    static class Data {
        List<Place> places;
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Place> places;
    private final ServerSocket server;
    private final ExecutorService pool;
    private final CalendarStandIn calendar = new CalendarStandIn();
    private final List<String> requested = java.util.Collections.synchronizedList(new ArrayList<String>());

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Google web services stand-in on http://127.0.0.1:" + (args.length > 0 ? args[0] : DEFAULT_PORT));
    }

    /** Serves on 127.0.0.1:port until stop(). The place list is read from DATA_FILE (relative to the working directory). */
    public static GoogleWebStandIn start(int port) throws IOException {
        return new GoogleWebStandIn(port);
    }

    private GoogleWebStandIn(int port) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)) {
            places = gson.fromJson(r, Data.class).places;
        }
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        pool = Executors.newCachedThreadPool();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    /** The request targets (path and query, as sent) in the order they came. */
    public List<String> requested() {
        return requested;
    }

    /** Google Calendar v3, served at /calendar/v3/. */
    public CalendarStandIn calendar() {
        return calendar;
    }

    public void stop() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    /** One request per connection: request line, headers, body skipped, answer, close. */
    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int contentLength = 0;
            boolean chunked = false;
            boolean gzip = false;
            String authorization = null;
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                String lower = h.toLowerCase(Locale.US);
                if (lower.startsWith("content-length:")) {
                    contentLength = Integer.parseInt(h.substring(15).trim());
                } else if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
                    chunked = true;
                } else if (lower.startsWith("content-encoding:") && lower.contains("gzip")) {
                    gzip = true;
                } else if (lower.startsWith("authorization:")) {
                    authorization = h.substring(14).trim();
                }
            }
            // only the Calendar stand-in reads the body
            byte[] requestBody = readBody(in, chunked ? -1 : contentLength, gzip);
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            requested.add(target);
            int qm = target.indexOf('?');
            String path = qm < 0 ? target : target.substring(0, qm);
            Map<String, List<String>> q = parseQuery(qm < 0 ? "" : target.substring(qm + 1));
            String type = "application/json; charset=UTF-8";
            byte[] body;
            int code = 200;
            if (path.equals("/maps/api/geocode/json")) {
                body = json(q.containsKey("latlng") ? reverse(param(q, "latlng")) : forward(param(q, "address")));
            } else if (path.equals("/maps/api/place/details/json")) {
                body = json(details(param(q, "placeid")));
            } else if (path.equals("/maps/api/place/autocomplete/json")) {
                body = json(autocomplete(param(q, "input")));
            } else if (path.equals("/maps/api/directions/json")) {
                body = json(directions(param(q, "origin"), param(q, "destination"), param(q, "waypoints")));
            } else if (path.equals("/maps/api/distancematrix/json")) {
                body = json(distanceMatrix(param(q, "origins"), param(q, "destinations")));
            } else if (path.equals("/maps/api/staticmap")) {
                // Only the size parameter is read; center, zoom, markers and paths, which shape
                // Google's Static Maps image, are ignored, so every request of one size gets the
                // same picture.
                String[] size = param(q, "size").split("x");
                body = stubs.booking.BookingState.png(Integer.parseInt(size[0]), Integer.parseInt(size[1]), MAP_RGB);
                type = "image/png";
            } else if (path.equals("/osrm/viaroute")) {
                body = json(osrmViaroute(q.containsKey("loc") ? q.get("loc") : new ArrayList<String>()));
            } else if (path.startsWith(CalendarStandIn.PREFIX)) {
                CalendarStandIn.Answer a = calendar.handle(requestLine[0], path, authorization, requestBody);
                code = a.code;
                body = a.body == null ? new byte[0] : json(a.body);
            } else {
                code = 404;
                body = ("no such service: " + path).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : code == 204 ? " No Content" : code == 404 ? " Not Found" : " Error") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** length -1: chunked. */
    private static byte[] readBody(InputStream in, int length, boolean gzip) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (length >= 0) {
            for (int i = 0, c; i < length && (c = in.read()) != -1; i++) {
                body.write(c);
            }
        } else {
            for (int size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16); size > 0;
                    size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) {
                for (int i = 0, c; i < size && (c = in.read()) != -1; i++) {
                    body.write(c);
                }
                readLine(in);
            }
            readLine(in);
        }
        if (!gzip || body.size() == 0) {
            return body.toByteArray();
        }
        try (InputStream unzipped = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(body.toByteArray()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = unzipped.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    private static Map<String, List<String>> parseQuery(String query) throws IOException {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String key = pair.substring(0, eq);
                if (!map.containsKey(key)) {
                    map.put(key, new ArrayList<String>());
                }
                map.get(key).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String param(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : "";
    }

    private byte[] json(JsonObject o) {
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    // ---- geocoding, place details, autocomplete

    private JsonObject reverse(String latlng) {
        // Only the single nearest place is returned, however far away it is, whereas Google's
        // reverse geocoding normally lists several results for a point, from street address up to
        // country.
        double[] p = point(latlng);
        Place nearest = null;
        for (Place place : places) {
            if (p != null && (nearest == null || metres(p, at(place)) < metres(p, at(nearest)))) {
                nearest = place;
            }
        }
        List<Place> found = new ArrayList<Place>();
        if (nearest != null) {
            found.add(nearest);
        }
        return results(found);
    }

    /** A place matches when its address contains the text, or the text contains the address's first part. */
    private JsonObject forward(String address) {
        // A blank or missing address matches no place here and yields ZERO_RESULTS, where Google
        // answers INVALID_REQUEST for a missing address.
        String text = address.trim().toLowerCase(Locale.US);
        List<Place> found = new ArrayList<Place>();
        for (Place place : places) {
            String full = formatted(place).toLowerCase(Locale.US);
            if (!text.isEmpty() && (full.contains(text) || text.contains(full.split(", ")[0]))) {
                found.add(numbered(place, text));
            }
        }
        return results(found);
    }

    /** A street known without numbers, asked for with a number first ("100 Bleecker Street"): that number on it. */
    private static Place numbered(Place place, String text) {
        String[] parts = text.split(" ", 2);
        if (place.number != null || place.code != null || !parts[0].matches("[0-9]+") || parts.length < 2
                || !parts[1].startsWith(place.street.toLowerCase(Locale.US))) {
            return place;
        }
        Place p = new Gson().fromJson(new Gson().toJson(place), Place.class);
        p.number = parts[0];
        p.interpolated = true;
        return p;
    }

    private JsonObject results(List<Place> found) {
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        for (Place place : found) {
            results.add(result(place));
        }
        o.add("results", results);
        o.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return o;
    }

    private JsonObject details(String placeId) {
        JsonObject o = new JsonObject();
        for (Place place : places) {
            if (place.id.equals(placeId)) {
                o.add("result", result(place));
            }
        }
        o.addProperty("status", o.has("result") ? "OK" : "NOT_FOUND");
        return o;
    }

    private JsonObject autocomplete(String input) {
        // An empty or missing input matches every place here, since every string contains "", so
        // the first MAX_PREDICTIONS places come back; Google requires input. These predictions
        // also carry only description and place_id, without Google's terms, matched_substrings and
        // structured_formatting.
        String text = input.trim().toLowerCase(Locale.US);
        JsonArray predictions = new JsonArray();
        for (Place place : places) {
            if (predictions.size() < MAX_PREDICTIONS && formatted(place).toLowerCase(Locale.US).contains(text)) {
                JsonObject p = new JsonObject();
                p.addProperty("description", formatted(place));
                p.addProperty("place_id", place.id);
                predictions.add(p);
            }
        }
        JsonObject o = new JsonObject();
        o.add("predictions", predictions);
        o.addProperty("status", predictions.size() == 0 ? "ZERO_RESULTS" : "OK");
        return o;
    }

    static String formatted(Place p) {
        String head = p.code != null ? p.name + " (" + p.code + ")" : p.number == null ? p.street : p.number + " " + p.street;
        return head + ", " + p.city + ", " + p.state + " " + p.zip + ", USA";
    }

    private static JsonObject result(Place p) {
        JsonArray components = new JsonArray();
        if (p.code != null) {
            components.add(component(p.name, p.code, "airport", "establishment", "point_of_interest"));
        } else {
            if (p.number != null) {
                components.add(component(p.number, p.number, "street_number"));
            }
            components.add(component(p.street, p.street, "route"));
        }
        components.add(component(p.city, p.city, "locality", "political"));
        components.add(component(p.county, p.county, "administrative_area_level_2", "political"));
        components.add(component(p.stateName, p.state, "administrative_area_level_1", "political"));
        components.add(component("United States", "US", "country", "political"));
        components.add(component(p.zip, p.zip, "postal_code"));
        JsonObject geometry = new JsonObject();
        geometry.add("location", location(at(p)));
        // a street without a number: its middle; a number placed on it: interpolated
        geometry.addProperty("location_type", p.interpolated ? "RANGE_INTERPOLATED" : p.code == null && p.number == null ? "GEOMETRIC_CENTER" : "ROOFTOP");
        JsonObject r = new JsonObject();
        r.add("address_components", components);
        r.addProperty("formatted_address", formatted(p));
        r.add("geometry", geometry);
        r.addProperty("place_id", p.id);
        r.add("types", p.code != null ? strings("airport", "establishment", "point_of_interest") : p.number == null ? strings("route") : strings("street_address"));
        return r;
    }

    private static JsonObject component(String longName, String shortName, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", longName);
        c.addProperty("short_name", shortName);
        c.add("types", strings(types));
        return c;
    }

    private static JsonArray strings(String... values) {
        JsonArray a = new JsonArray();
        for (String v : values) {
            a.add(v);
        }
        return a;
    }

    // ---- directions, distance matrix, OSRM

    /** origin and destination as "lat,lng"; waypoints as "optimize:false|lat,lng|lat,lng". */
    private static JsonObject directions(String origin, String destination, String waypoints) {
        // Stops must be "lat,lng" here; a text address, which Google would geocode, makes point()
        // return null and the answer INVALID_REQUEST. "optimize:true" is dropped like
        // "optimize:false", so waypoints keep their given order, and the route has no
        // waypoint_order, and its legs have no start_address or end_address, all of which Google's
        // Directions answers include.
        List<double[]> stops = new ArrayList<double[]>();
        stops.add(point(origin));
        for (String w : waypoints.split("\\|")) {
            if (!w.isEmpty() && !w.startsWith("optimize:")) {
                stops.add(point(w));
            }
        }
        stops.add(point(destination));
        JsonObject o = new JsonObject();
        JsonArray routes = new JsonArray();
        o.add("routes", routes);
        if (stops.contains(null)) {
            o.addProperty("status", "INVALID_REQUEST");
            return o;
        }
        JsonArray legs = new JsonArray();
        List<double[]> all = new ArrayList<double[]>();
        all.add(stops.get(0));
        for (int i = 0; i + 1 < stops.size(); i++) {
            List<double[]> line = line(stops.get(i), stops.get(i + 1));
            all.addAll(line.subList(1, line.size()));
            double m = metres(stops.get(i), stops.get(i + 1));
            JsonObject step = new JsonObject();
            step.add("distance", distance(m));
            step.add("duration", duration(m));
            step.add("start_location", location(stops.get(i)));
            step.add("end_location", location(stops.get(i + 1)));
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encode(line, 1e5));
            step.add("polyline", polyline);
            step.addProperty("travel_mode", "DRIVING");
            JsonObject leg = new JsonObject();
            leg.add("distance", distance(m));
            leg.add("duration", duration(m));
            leg.add("start_location", location(stops.get(i)));
            leg.add("end_location", location(stops.get(i + 1)));
            JsonArray steps = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            legs.add(leg);
        }
        JsonObject overview = new JsonObject();
        overview.addProperty("points", encode(all, 1e5));
        JsonObject route = new JsonObject();
        route.add("legs", legs);
        route.add("overview_polyline", overview);
        routes.add(route);
        o.addProperty("status", "OK");
        return o;
    }

    /** origins and destinations as "lat,lng|lat,lng"; one row per origin, one element per destination. */
    private static JsonObject distanceMatrix(String origins, String destinations) {
        JsonArray rows = new JsonArray();
        // Only "lat,lng" entries can be measured; a text address that Google would geocode gets a
        // NOT_FOUND element here. The origin_addresses and destination_addresses arrays echo the
        // raw inputs, whereas Google returns the resolved formatted addresses.
        for (String from : origins.split("\\|")) {
            JsonArray elements = new JsonArray();
            for (String to : destinations.split("\\|")) {
                JsonObject e = new JsonObject();
                double[] a = point(from);
                double[] b = point(to);
                if (a != null && b != null) {
                    e.add("distance", distance(metres(a, b)));
                    e.add("duration", duration(metres(a, b)));
                }
                e.addProperty("status", a != null && b != null ? "OK" : "NOT_FOUND");
                elements.add(e);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        JsonObject o = new JsonObject();
        o.add("origin_addresses", strings(origins.split("\\|")));
        o.add("destination_addresses", strings(destinations.split("\\|")));
        o.add("rows", rows);
        o.addProperty("status", "OK");
        return o;
    }

    /** Legacy OSRM: route_geometry at 1e6 through every loc, via_indices the index of each loc in it. */
    private static JsonObject osrmViaroute(List<String> locs) {
        // Legacy OSRM's viaroute answer also carries route_summary with total_distance and
        // total_time, and route instructions, none of which are produced here.
        JsonObject o = new JsonObject();
        List<double[]> all = new ArrayList<double[]>();
        JsonArray via = new JsonArray();
        for (String loc : locs) {
            double[] p = point(loc);
            if (p == null) {
                break;
            }
            if (!all.isEmpty()) {
                List<double[]> line = line(all.get(all.size() - 1), p);
                all.addAll(line.subList(1, line.size()));
            } else {
                all.add(p);
            }
            via.add(all.size() - 1);
        }
        if (locs.size() < 2 || via.size() < locs.size()) {
            o.addProperty("status", 207);
            o.addProperty("status_message", "Cannot find route between points");
            return o;
        }
        o.addProperty("status", 200);
        o.addProperty("route_geometry", encode(all, 1e6));
        o.add("via_indices", via);
        return o;
    }

    private static JsonObject location(double[] p) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", p[0]);
        l.addProperty("lng", p[1]);
        return l;
    }

    private static JsonObject distance(double m) {
        JsonObject d = new JsonObject();
        d.addProperty("text", m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000));
        d.addProperty("value", Math.round(m));
        return d;
    }

    private static JsonObject duration(double m) {
        long seconds = Math.round(m / SPEED_MPS);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject d = new JsonObject();
        d.addProperty("text", minutes + (minutes == 1 ? " min" : " mins"));
        d.addProperty("value", seconds);
        return d;
    }

    /** "lat,lng" or null. */
    static double[] point(String s) {
        String[] parts = s.split(",");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static double[] at(Place p) {
        return new double[] {p.lat, p.lng};
    }

    /** Haversine distance in metres. */
    static double metres(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** The straight line from a to b with a point about every 200 m, both ends included. */
    static List<double[]> line(double[] a, double[] b) {
        int n = Math.max(1, (int) Math.ceil(metres(a, b) / 200));
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i <= n; i++) {
            points.add(new double[] {a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        }
        return points;
    }

    /** Google's encoded polyline format, at precision factor 1e5 (Google) or 1e6 (OSRM). */
    public static String encode(List<double[]> points, double factor) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * factor);
            long lng = Math.round(p[1] * factor);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
