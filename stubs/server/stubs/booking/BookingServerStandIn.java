/*
 * Stand-in for the app's own booking server (SERVER_URL in res/raw/config), run on this machine. It
 * answers the app's 70 JSON-RPC methods at /JlimoWSJson/jlimowsjson in the wire format of the app's
 * JsonRpcJavaClient, with results in the shapes of the app's Ws_* classes, and does the work in memory
 * (see BookingState). It also serves what the app fetches outside JSON-RPC: the URL monitor's POST on
 * /JlimoWSJson, the icons under /JlimoWSJson/icons/, the about/support/terms pages, ACRA's reports
 * POSTed to /JlimoWSJson/error (kept), and the verification links of the e-mails it sends.
 * Start it with start(port), or run main (port 18080 by default); tests read and change its data
 * through the accessors below.
 */
package stubs.booking;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookingServerStandIn {

    public static final int DEFAULT_PORT = 18080;
    public static final String ROOT = "/JlimoWSJson";
    public static final String RPC_PATH = ROOT + "/jlimowsjson";
    /** The app's own icon files, served when an icon of that name is asked for. */
    public static final String ASSET_ICONS = "src/main/assets/icons";

    /** One JSON-RPC method: gets the "params" member of the app's arguments, returns the result. */
    interface Method {
        JsonElement call(JsonElement params) throws Exception;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final BookingState state;
    private final Map<String, Method> methods = new HashMap<>();

    private BookingServerStandIn(int port) throws IOException {
        state = new BookingState();
        ProfileMethods.register(methods, state);
        PaymentMethods.register(methods, state);
        JobMethods.register(methods, state);
        ReferenceMethods.register(methods, state);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "booking-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext(ROOT, this::handle);
        state.baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public static BookingServerStandIn start(int port) throws IOException {
        BookingServerStandIn s = new BookingServerStandIn(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BookingServerStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Booking server stand-in at " + s.url() + " (" + s.methods.size() + " JSON-RPC methods)");
        Thread.currentThread().join();
    }

    // ---- what a test reads and changes

    /** The server URL, SERVER_URL of the app's config. */
    public String url() {
        return state.baseUrl;
    }

    /** The init parameters GetInitParam serves (Ws_InitParam field names); change them to switch a feature. */
    public JsonObject initParam() {
        return state.initParams;
    }

    /** The reference data (booking-seed.json) the server answers from; a test may change it (e.g. ccInCar). */
    public JsonObject seed() {
        return state.seed;
    }

    public List<BookingState.Customer> customers() {
        synchronized (state) {
            return new ArrayList<>(state.customers.values());
        }
    }

    /** Saved reservations, in the order they were made. */
    public List<BookingState.Ride> rides() {
        synchronized (state) {
            return new ArrayList<>(state.rides.values());
        }
    }

    public List<BookingState.Feedback> feedback() {
        synchronized (state) {
            return new ArrayList<>(state.feedback);
        }
    }

    /** Phrases the app reported untranslated (SendLanguageFeedback). */
    public List<BookingState.LanguageFeedback> languageFeedback() {
        synchronized (state) {
            return new ArrayList<>(state.languageFeedback);
        }
    }

    public List<BookingState.DriverMessage> driverMessages() {
        synchronized (state) {
            return new ArrayList<>(state.driverMessages);
        }
    }

    /** SMS and e-mails the server sent. */
    public List<BookingState.SentMessage> sentMessages() {
        synchronized (state) {
            return new ArrayList<>(state.sentMessages);
        }
    }

    /** The unused code last sent to the phone number or e-mail address, or null. */
    public String codeSentTo(String phoneOrEmail) {
        synchronized (state) {
            return state.codes.get(BookingState.destKey(phoneOrEmail));
        }
    }

    /** Bodies of the crash reports ACRA posted. */
    public List<String> errorReports() {
        synchronized (state) {
            return new ArrayList<>(state.errorReports);
        }
    }

    /** How often this server answered the app's URL monitor. */
    public int monitorProbes() {
        synchronized (state) {
            return state.monitorProbes;
        }
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals(RPC_PATH)) {
                send(ex, 200, "application/json; charset=utf-8", rpc(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(ROOT) || path.equals(ROOT + "/")) {
                send(ex, 200, "text/plain", new byte[0]);
                synchronized (state) {
                    state.monitorProbes++;
                }
            } else if (path.equals(ROOT + "/error")) {
                synchronized (state) {
                    state.errorReports.add(new String(body, StandardCharsets.UTF_8));
                }
                send(ex, 200, "text/plain", new byte[0]);
            } else if (path.startsWith(ROOT + "/icons/")) {
                byte[] icon = icon(path.substring((ROOT + "/icons/").length()));
                send(ex, icon == null ? 404 : 200, "image/png", icon == null ? new byte[0] : icon);
            } else if (path.equals(ROOT + "/verifyAccount")) {
                String query = ex.getRequestURI().getQuery();
                String msg;
                synchronized (state) {
                    msg = PaymentMethods.confirmAccountEmail(state, query == null ? "" : query.replaceFirst("^token=", ""));
                }
                send(ex, 200, "text/html; charset=utf-8", page("Account verification", "<p>" + msg + "</p>"));
            } else {
                String name = path.substring(ROOT.length() + 1);
                JsonObject pages = state.seed.getAsJsonObject("pages");
                if (pages.has(name)) {
                    send(ex, 200, "text/html; charset=utf-8", page(name.replace(".html", ""), pages.get(name).getAsString()));
                } else {
                    send(ex, 404, "text/plain", new byte[0]);
                }
            }
        } finally {
            ex.close();
        }
    }

    /** Answers one JSON-RPC request {"jsonrpc":"2.0","method":M,"params":ARGS,"id":N}. */
    String rpc(String body) {
        JsonObject response = new JsonObject();
        response.addProperty("jsonrpc", "2.0");
        JsonObject request;
        try {
            request = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            response.add("id", JsonNull.INSTANCE);
            response.add("error", rpcError(-32700, "Parse error: " + e.getMessage()));
            return response.toString();
        }
        response.add("id", request.has("id") ? request.get("id") : JsonNull.INSTANCE);
        String name = BookingState.str(request, "method");
        Method method = name == null ? null : methods.get(name);
        if (method == null) {
            response.add("error", rpcError(-32601, "Method not found: " + name));
            return response.toString();
        }
        JsonElement args = request.get("params");
        JsonElement params = args != null && args.isJsonObject() ? args.getAsJsonObject().get("params") : null;
        try {
            JsonElement result;
            synchronized (state) {
                try {
                    result = method.call(params);
                } catch (BookingState.Refusal r) {
                    result = BookingState.result("error", r.getMessage());
                }
            }
            response.add("result", result == null ? JsonNull.INSTANCE : result);
        } catch (Exception e) {
            response.add("error", rpcError(-32603, name + ": " + e));
        }
        return response.toString();
    }

    private static JsonObject rpcError(int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e;
    }

    /** An icon file: the app's own asset of that name, else a plain picture for an icon IconList names. */
    private byte[] icon(String serverPath) throws IOException {
        Path asset = Paths.get(ASSET_ICONS, Paths.get(serverPath).getFileName().toString());
        if (!serverPath.contains("..") && Files.isRegularFile(asset)) {
            return Files.readAllBytes(asset);
        }
        if (state.seedItem("icons", "serverPath", serverPath) != null) {
            return BookingState.png(48, 48, BookingState.colorOf(serverPath));
        }
        return null;
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
