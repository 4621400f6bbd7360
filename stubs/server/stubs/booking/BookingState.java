/*
 * Stand-in for the booking server: its data. What the app's own booking server would hold (customers,
 * their cards and company accounts, rides, feedback, codes sent by SMS or e-mail, ...) kept in memory,
 * with the reference data (car classes, prices, airports, cars, ...) read from
 * stubs/server/data/booking-seed.json. Also the small JSON, map and image helpers the method groups share.
 */
package stubs.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.job.Ws_JobObj;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class BookingState {

    public static final String SEED_FILE = "stubs/server/data/booking-seed.json";

    /**
     * An application error. The server answers it as a result whose "error" member holds the
     * message, the way Ws_Base carries errors to the app.
     */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String message) {
            super(message);
        }
    }

    /** A customer profile with what the server keeps beside it. */
    public static class Customer {
        public final Ws_Profile profile;
        public String password;
        public final List<Ws_Payment> cards = new ArrayList<>();
        public final List<Ws_MobileAccount> accounts = new ArrayList<>();
        /** Affiliate preference by "affCompId_affSysComp"; a missing entry counts as checked. */
        public final Map<String, Boolean> affiliatePrefs = new HashMap<>();
        int nextCardSeq = 1;

        Customer(Ws_Profile profile) {
            this.profile = profile;
        }
    }

    /** Ride progress, one step per GetJobInfo poll once the ride is due. */
    public static final int FUTURE = -1, LOOKING = 0, ASSIGNED = 1, ON_LOCATION = 2, ON_TRIP = 3, DROPPED_OFF = 4;

    /** A saved reservation and its progress. */
    public static class Ride {
        public final Ws_JobObj job;
        public int step;
        public boolean cancelled;
        public boolean custArrived;
        /** Wanted as soon as possible: saved without a time. */
        public boolean asap;
        public float rating;
        public String ratingComment;
        /** The seed car assigned to the ride, from step ASSIGNED on. */
        public JsonObject car;
        /** Where the car was when it was assigned. */
        double[] carFrom;
        public Long puTime;
        public Long doTime;

        Ride(Ws_JobObj job) {
            this.job = job;
        }

        /** The status the app shows for the ride (its ReservationStatus names). */
        public String status() {
            if (cancelled) {
                return "CANCELLED";
            }
            switch (step) {
                case FUTURE: return "FUTURE_SUBMITTED";
                case LOOKING: return "LOOKING_FOR_A_DRIVER";
                case ASSIGNED: return "CAR_ASSIGNED";
                case ON_LOCATION: return "ON_LOCATION";
                case ON_TRIP: return "PICKED_UP";
                default: return "DROPPED_OFF";
            }
        }
    }

    public static class Feedback {
        public int feedbackId;
        public int custId;
        public String type;
        public String feedback;
        public Date time;
        /** The dispatcher's answer, shown by the app under the feedback; a test may set it. */
        public String reply;
    }

    /** An SMS or e-mail the server sent (activation codes, verification links, passwords). */
    public static class SentMessage {
        public final String to;
        public final String text;

        SentMessage(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    public static class LanguageFeedback {
        public final String code;
        public final String phrase;

        LanguageFeedback(String code, String phrase) {
            this.code = code;
            this.phrase = phrase;
        }
    }

    public static class DriverMessage {
        public final int jobId;
        public final String carId;
        public final String text;

        DriverMessage(int jobId, String carId, String text) {
            this.jobId = jobId;
            this.carId = carId;
            this.text = text;
        }
    }

    final JsonObject seed;
    final JsonObject initParams;
    final Map<Integer, Customer> customers = new LinkedHashMap<>();
    final Map<Integer, Ride> rides = new LinkedHashMap<>();
    final List<Feedback> feedback = new ArrayList<>();
    final List<LanguageFeedback> languageFeedback = new ArrayList<>();
    final List<DriverMessage> driverMessages = new ArrayList<>();
    final List<SentMessage> sentMessages = new ArrayList<>();
    final List<String> errorReports = new ArrayList<>();
    /** The app's URL monitor's probes answered (its POST on the server URL itself). */
    int monitorProbes;
    /** Codes sent, by phone key or lower-case e-mail. */
    final Map<String, String> codes = new HashMap<>();
    /** Profiles of company employees signed in with account and employee id: "accountDispId/EMPLOYEEID" → custId. */
    final Map<String, Integer> employeeProfiles = new HashMap<>();
    /** Pending e-mail verifications of company accounts: token → {custId, accountDispId}. */
    final Map<String, String[]> accountTokens = new HashMap<>();
    final Random random = new Random();
    /** The server's own URL, for links in e-mails. */
    String baseUrl;
    private int nextCustId = 1;
    private int nextJobId = 1001;
    private int nextFeedbackId = 1;
    private int nextDeviceId = 1;

    BookingState() throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(SEED_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        initParams = seed.getAsJsonObject("initParams").deepCopy();
    }

    // ---- customers

    Customer customer(int custId) {
        Customer c = customers.get(custId);
        if (c == null) {
            throw new Refusal("Profile " + custId + " not found");
        }
        return c;
    }

    Customer find(Predicate<Customer> test) {
        for (Customer c : customers.values()) {
            if (test.test(c)) {
                return c;
            }
        }
        return null;
    }

    Customer byPhone(String phone) {
        String key = phoneKey(phone);
        return key == null ? null : find(c -> key.equals(phoneKey(c.profile.getPhoneNumber())));
    }

    Customer byEmail(String email) {
        return blank(email) ? null : find(c -> email.trim().equalsIgnoreCase(trim(c.profile.getEmail())));
    }

    /** Stores a new customer from the profile the app sent; the phone number is not active yet. */
    Customer newCustomer(Ws_Profile p) {
        p.setCustId(nextCustId++);
        p.setActive(false);
        p.setPhoneNumberActive(false);
        Customer c = new Customer(p);
        customers.put(p.getCustId(), c);
        return c;
    }

    /** E-mail and phone number identify a customer, so no two customers share one. */
    void checkUnique(Customer self, String email, String phone) {
        Customer other = byEmail(email);
        if (other != null && other != self) {
            throw new Refusal("A profile with e-mail " + email + " already exists");
        }
        other = byPhone(phone);
        if (other != null && other != self) {
            throw new Refusal("A profile with phone number " + phone + " already exists");
        }
    }

    String newDeviceId() {
        return "SD-" + (nextDeviceId++) + "-" + Long.toHexString(random.nextLong() & 0xffffffffL);
    }

    // ---- codes and messages

    /** Sends a 4-digit code by SMS (to a phone) or e-mail, in the text the app's SMS reader knows. */
    String sendCode(String to) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(destKey(to), code);
        send(to, "Enter activation code: " + code);
        return code;
    }

    /** Sends an SMS or e-mail; it is kept, and printed so that someone running the server can read it. */
    void send(String to, String text) {
        sentMessages.add(new SentMessage(to, text));
        System.out.println("Booking server stand-in sent to " + to + ": " + text);
    }

    /** True when the code is the last one sent to the destination; a used code is spent. */
    boolean checkCode(String to, String code) {
        String key = destKey(to);
        if (key != null && code != null && code.trim().equals(codes.get(key))) {
            codes.remove(key);
            return true;
        }
        return false;
    }

    static String destKey(String to) {
        return to == null ? null : to.contains("@") ? to.trim().toLowerCase() : phoneKey(to);
    }

    /** Digits only, without the leading country code 1 of a US number. */
    static String phoneKey(String phone) {
        if (phone == null) {
            return null;
        }
        String d = phone.replaceAll("[^0-9]", "");
        if (d.length() == 11 && d.startsWith("1")) {
            d = d.substring(1);
        }
        return d.isEmpty() ? null : d;
    }

    // ---- rides and feedback

    Ride ride(int jobId) {
        Ride r = rides.get(jobId);
        if (r == null) {
            throw new Refusal("Trip " + jobId + " not found");
        }
        return r;
    }

    Ride addRide(Ws_JobObj job) {
        job.setJobId(nextJobId++);
        Ride r = new Ride(job);
        rides.put(job.getJobId(), r);
        return r;
    }

    Feedback addFeedback(int custId, String type, String text) {
        Feedback f = new Feedback();
        f.feedbackId = nextFeedbackId++;
        f.custId = custId;
        f.type = type;
        f.feedback = text;
        f.time = new Date();
        feedback.add(f);
        return f;
    }

    // ---- seed lookups

    JsonArray seedArray(String name) {
        return seed.getAsJsonArray(name);
    }

    JsonObject seedItem(String array, String key, String value) {
        for (JsonElement e : seedArray(array)) {
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value == null ? "" : value.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A company account of the seed by its number: {password, emailDomain, employeeIds, employeePhones, employees (their names by id), account}. */
    JsonObject companyAccount(String accountId) {
        for (JsonElement e : seedArray("companyAccounts")) {
            if (str(e.getAsJsonObject().getAsJsonObject("account"), "accountDispId").equalsIgnoreCase(trim(accountId))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal("Account " + accountId + " not found");
    }

    // ---- JSON helpers

    /** The JSON object of a parameter sent as a JSON string, as an object, or not at all. */
    static JsonObject obj(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return new JsonObject();
        }
        if (e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        String s = e.getAsString();
        return s.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    /** The JSON the app's own Gson setup makes of the object (field names, date format). */
    static JsonElement tree(Object o) {
        return JsonParser.parseString(GsonUtils.toJson(o));
    }

    /** The object the app's Gson setup reads from the JSON. */
    static <T> T as(JsonElement e, Class<T> type) {
        return GsonUtils.fromJson(obj(e).toString(), type);
    }

    static JsonObject result(String key, Object value) {
        JsonObject o = new JsonObject();
        o.add(key, value instanceof JsonElement ? (JsonElement) value : tree(value));
        return o;
    }

    static JsonArray array(List<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            a.add(o instanceof JsonElement ? (JsonElement) o : tree(o));
        }
        return a;
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- map helpers

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        return km(lat1, lon1, lat2, lon2) / 1.609344;
    }

    /** Minutes a car needs for the distance in town (25 km/h), at least 1. */
    static int minutes(double km) {
        return Math.max(1, (int) Math.ceil(km / 25.0 * 60));
    }

    /** A Google encoded polyline (precision 1e5) of the points, each {lat, lon}. */
    static String polyline(List<double[]> points) {
        return stubs.google.GoogleWebStandIn.encode(points, 1e5);
    }

    /** The straight line from a to b as n + 1 points. */
    static List<double[]> line(double[] a, double[] b, int n) {
        List<double[]> res = new ArrayList<>();
        for (int i = 0; i <= n; i++) {
            res.add(new double[]{a[0] + (b[0] - a[0]) * i / n, a[1] + (b[1] - a[1]) * i / n});
        }
        return res;
    }

    // ---- images

    /**
     * A PNG of w x h pixels: a disc of the given colour on a light background (driver pictures,
     * icons the app has no file for).
     */
    public static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < h; y++) {
                    z.write(0);
                    for (int x = 0; x < w; x++) {
                        double dx = (x - w / 2.0) / (w / 2.0), dy = (y - h / 2.0) / (h / 2.0);
                        int c = dx * dx + dy * dy < 0.8 ? rgb : 0xEEEEEE;
                        z.write(c >> 16);
                        z.write(c >> 8);
                        z.write(c);
                    }
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", raw.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A colour that stays the same for the same name. */
    static int colorOf(String name) {
        return (String.valueOf(name).hashCode() & 0x7f7f7f) + 0x202020;
    }
}
