/*
 * Stand-in for the booking server: its ride and car methods. Prices of each car class from the trip's
 * distance (haversine between the addresses), reservations saved, listed, fetched, cancelled and
 * rated, the ride moving on one step per GetJobInfo poll (looking for a driver, car assigned, on
 * location, on trip, dropped off) with the nearest free car of the class assigned to it, driver
 * pictures and comments, messages to the driver, cars near a point moving on their rounds, ETAs,
 * straight-line directions and recent addresses. Where the real server would command drivers'
 * devices, this one moves the ride on by itself.
 */
package stubs.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.Ws_Address;
import com.sellarel.ws.obj.Ws_Fare;
import com.sellarel.ws.obj.Ws_MiscCharge;
import com.sellarel.ws.obj.job.Ws_JobObj;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.booking.BookingState.ASSIGNED;
import static stubs.booking.BookingState.DROPPED_OFF;
import static stubs.booking.BookingState.FUTURE;
import static stubs.booking.BookingState.LOOKING;
import static stubs.booking.BookingState.ON_LOCATION;
import static stubs.booking.BookingState.ON_TRIP;
import static stubs.booking.BookingState.Refusal;
import static stubs.booking.BookingState.Ride;
import static stubs.booking.BookingState.array;
import static stubs.booking.BookingState.as;
import static stubs.booking.BookingState.blank;
import static stubs.booking.BookingState.bool;
import static stubs.booking.BookingState.integer;
import static stubs.booking.BookingState.km;
import static stubs.booking.BookingState.num;
import static stubs.booking.BookingState.obj;
import static stubs.booking.BookingState.result;
import static stubs.booking.BookingState.round2;
import static stubs.booking.BookingState.str;
import static stubs.booking.BookingState.tree;

final class JobMethods {

    /** A ride booked for later is dispatched this long before its time [msec]. */
    static final long DISPATCH_AHEAD = 30 * 60 * 1000L;

    private JobMethods() {
    }

    static void register(Map<String, BookingServerStandIn.Method> m, BookingState s) {
        m.put("CarPrices", p -> {
            Ws_JobObj job = as(obj(p).get("jobObj"), Ws_JobObj.class);
            JsonArray prices = new JsonArray();
            for (JsonElement e : s.seedArray("carClasses")) {
                prices.add(price(s, job, str(e.getAsJsonObject(), "carClassId")));
            }
            JsonObject r = result("carPrices", prices);
            r.add("miscCharges", miscCharges(s, job));
            return r;
        });
        m.put("SaveReservation", p -> {
            Ws_JobObj job = as(p, Ws_JobObj.class);
            s.customer(job.getCustId());
            Ws_Address pu = job.getPUAddress();
            if (pu == null || (pu.getLat() == 0 && pu.getLon() == 0)) {
                throw new Refusal("Please set the pick-up address");
            }
            if (job.getCarClass() == null || !s.seed.getAsJsonObject("prices").has(String.valueOf(job.getCarClass().getCarClassId()))) {
                throw new Refusal("Please choose a car class");
            }
            Ride r;
            if (job.getJobId() > 0) {
                Ride old = s.ride(job.getJobId());
                if (old.job.getCustId() != job.getCustId()) {
                    throw new Refusal("Trip " + job.getJobId() + " not found");
                }
                if (old.cancelled || old.step > LOOKING) {
                    throw new Refusal("Trip " + job.getJobId() + " can not be changed any more");
                }
                r = new Ride(job);
                r.custArrived = old.custArrived;
                s.rides.put(job.getJobId(), r);
            } else {
                r = s.addRide(job);
            }
            r.custArrived |= bool(obj(p), "custArrived");
            job.setFare(fare(s, job));
            r.step = due(job) ? LOOKING : FUTURE;
            // A ride wanted now is kept with the time it was booked: the app reads a saved ride's time.
            r.asap = job.getDatetime() == null;
            if (r.asap) {
                job.setDatetime(new Date());
            }
            JsonObject res = new JsonObject();
            res.addProperty("jobId", job.getJobId());
            res.add("jobInfo", jobInfo(s, r, false));
            res.add("jobObj", jobTree(s, r));
            return res;
        });
        m.put("GetJobInfo", p -> {
            JsonObject a = obj(p);
            Ride r = s.ride(integer(a, "jobId"));
            advance(s, r);
            return jobInfo(s, r, bool(a, "withJobRoute"));
        });
        m.put("GetJob", p -> jobTree(s, ownRide(s, obj(p))));
        m.put("GetFutureJob", p -> jobTree(s, ownRide(s, obj(p))));
        m.put("GetJobList", p -> {
            JsonObject a = obj(p);
            int custId = integer(a, "custId");
            s.customer(custId);
            Date max = a.has("maxJobDtm") ? GsonUtils.fromJson(a.get("maxJobDtm").toString(), Date.class) : null;
            List<Ride> list = new ArrayList<>();
            for (Ride r : s.rides.values()) {
                if (r.job.getCustId() == custId && (!bool(a, "futureNotFinishedOnly") || (!r.cancelled && r.step != DROPPED_OFF))) {
                    list.add(r);
                }
            }
            // Rides wanted now (no time) first, then by requested time, newest first; the app pages
            // with the earliest time it has seen (maxJobDtm).
            list.sort(Comparator.comparing((Ride r) -> r.job.getDatetime() == null ? Long.MAX_VALUE : r.job.getDatetime().getTime())
                    .thenComparing(r -> r.job.getJobId()).reversed());
            int total = list.size();
            if (max != null) {
                list.removeIf(r -> r.job.getDatetime() == null || !r.job.getDatetime().before(max));
            }
            int limit = integer(a, "historyJobs");
            JsonArray jobs = new JsonArray();
            for (Ride r : list.subList(0, limit > 0 ? Math.min(limit, list.size()) : list.size())) {
                jobs.add(jobTree(s, r));
            }
            JsonObject res = result("jobList", jobs);
            res.addProperty("totalJobs", total);
            return res;
        });
        m.put("GetActiveJob", p -> {
            int custId = integer(obj(p), "custId");
            int jobId = 0;
            for (Ride r : s.rides.values()) {
                if (r.job.getCustId() == custId && !r.cancelled && r.step >= LOOKING && r.step < DROPPED_OFF) {
                    jobId = r.job.getJobId();
                }
            }
            return result("jobId", jobId);
        });
        m.put("CancelReservation", p -> {
            Ride r = ownRide(s, obj(p));
            if (r.step >= ON_TRIP && !r.cancelled) {
                throw new Refusal("Trip " + r.job.getJobId() + " can not be cancelled: "
                        + (r.step == DROPPED_OFF ? "it is finished" : "the passenger is on board"));
            }
            r.cancelled = true;
            return new JsonObject();
        });
        m.put("SetCustomerArrived", p -> {
            Ride r = ownRide(s, obj(p));
            r.custArrived = true;
            r.job.setCustArrived(true);
            return jobInfo(s, r, false);
        });
        m.put("RateRide", p -> {
            JsonObject a = obj(p);
            Ride r = s.ride(integer(a, "jobId"));
            if (r.cancelled || r.step != DROPPED_OFF) {
                throw new Refusal("Trip " + r.job.getJobId() + " is not finished yet");
            }
            if (r.job.isRated()) {
                throw new Refusal("Trip " + r.job.getJobId() + " is already rated");
            }
            int rating = integer(a, "rating");
            if (rating < 1 || rating > 5) {
                throw new Refusal("Please rate the ride from 1 to 5 stars");
            }
            r.job.setRated(true);
            r.rating = rating;
            r.ratingComment = str(a, "comment");
            r.job.getFare().setGratuityAmount(num(a, "gratuityAmount"));
            r.job.getFare().setGratuityPercent(num(a, "gratuityPercentage"));
            return new JsonObject();
        });
        m.put("GetDriverPic", p -> {
            Ride r = s.ride(integer(obj(p), "jobId"));
            return result("iconData64", r.car == null ? ""
                    : Base64.getEncoder().encodeToString(BookingState.png(90, 120, BookingState.colorOf(str(r.car, "drvrDsplId")))));
        });
        m.put("GetDriverComments", p -> {
            int custId = integer(obj(p), "cust_id");
            Set<String> comments = new LinkedHashSet<>();
            for (JsonElement e : s.seedArray("driverComments")) {
                comments.add(e.getAsString());
            }
            for (Ride r : s.rides.values()) {
                if (custId > 0 && r.job.getCustId() == custId && !blank(r.job.getComments())) {
                    comments.add(r.job.getComments().trim());
                }
            }
            return result("driverCommentArray", new ArrayList<>(comments));
        });
        m.put("SendMsgToDriver", p -> {
            JsonObject a = obj(p);
            Ride r = s.ride(integer(a, "jobId"));
            if (r.car == null || r.cancelled || r.step == DROPPED_OFF) {
                throw new Refusal("No driver is on trip " + r.job.getJobId());
            }
            if (blank(str(a, "msg"))) {
                throw new Refusal("The message is empty");
            }
            s.driverMessages.add(new BookingState.DriverMessage(r.job.getJobId(), str(r.car, "carId"), str(a, "msg")));
            return new JsonObject();
        });

        m.put("ClosestCarsByCoord", p -> {
            JsonObject a = obj(p);
            JsonObject ll = obj(a.get("paramlatlng"));
            double lat = num(ll, "latitude"), lon = num(ll, "longitude");
            double radius = num(ll, "radius") > 0 ? num(ll, "radius") : 20;
            String cls = str(a, "carClass");
            long now = System.currentTimeMillis();
            List<JsonObject> cars = new ArrayList<>();
            for (JsonElement e : s.seedArray("cars")) {
                JsonObject car = e.getAsJsonObject();
                if (busy(s, car) || (car.has("affSysComp") && !bool(a, "askAffiliate")) || (cls != null && !serves(car, cls))) {
                    continue;
                }
                double[] pos = position(car, now);
                if (BookingState.miles(lat, lon, pos[0], pos[1]) <= radius) {
                    JsonObject info = new JsonObject();
                    for (String key : new String[]{"compId", "carId", "carClass", "affSysComp", "childCarClassList"}) {
                        if (car.has(key)) {
                            info.add(key, car.get(key).deepCopy());
                        }
                    }
                    info.addProperty("lat", pos[0]);
                    info.addProperty("lng", pos[1]);
                    info.addProperty("bearing", pos[2]);
                    info.add("gpsDtm", tree(new Date(now)));
                    cars.add(info);
                }
            }
            cars.sort(Comparator.comparingDouble(c -> km(lat, lon, num(c, "lat"), num(c, "lng"))));
            int max = integer(a, "maxCars");
            return result("cars", array(cars.subList(0, max > 0 ? Math.min(max, cars.size()) : cars.size())));
        });
        m.put("GetETAMatrix", p -> {
            JsonObject a = obj(p);
            JsonArray etas = new JsonArray();
            if (a.has("cars")) {
                for (JsonElement e : a.getAsJsonArray("cars")) {
                    JsonObject car = e.getAsJsonObject();
                    double dist = km(num(car, "lat"), num(car, "lng"), num(a, "lat"), num(a, "lon"));
                    JsonObject eta = new JsonObject();
                    for (String key : new String[]{"compId", "carId", "affSysComp"}) {
                        if (car.has(key)) {
                            eta.add(key, car.get(key));
                        }
                    }
                    eta.addProperty("timeMin", BookingState.minutes(dist));
                    eta.addProperty("distance", round2(dist / 1.609344));
                    eta.addProperty("timeSec", BookingState.minutes(dist) * 60);
                    etas.add(eta);
                }
            }
            return result("carETAList", etas);
        });
        m.put("GetDirs", p -> {
            JsonArray points = obj(p).has("latLngList") ? obj(p).getAsJsonArray("latLngList") : new JsonArray();
            if (points.size() < 2) {
                throw new Refusal("At least two points are needed for directions");
            }
            JsonArray routes = new JsonArray();
            List<double[]> all = new ArrayList<>();
            for (int i = 0; i + 1 < points.size(); i++) {
                List<double[]> leg = BookingState.line(point(points.get(i)), point(points.get(i + 1)), 10);
                routes.add(result("routeEncoded", new String[]{BookingState.polyline(leg)}));
                all.addAll(i == 0 ? leg : leg.subList(1, leg.size()));
            }
            JsonObject response = result("routes", routes);
            response.addProperty("overviewPolyline", BookingState.polyline(all));
            JsonArray responses = new JsonArray();
            responses.add(response);
            return result("responses", responses);
        });
        m.put("RecentAddrByCustId", p -> result("addresses", recentAddresses(s, p == null || p.isJsonNull() ? 0 : p.getAsInt())));
    }

    /** The customer's addresses from their rides, newest first, each once. */
    static List<Ws_Address> recentAddresses(BookingState s, int custId) {
        List<Ws_Address> res = new ArrayList<>();
        List<Ride> rides = new ArrayList<>(s.rides.values());
        for (int i = rides.size() - 1; i >= 0 && res.size() < 10; i--) {
            if (rides.get(i).job.getCustId() != custId || rides.get(i).job.getAddrList() == null) {
                continue;
            }
            for (Ws_Address addr : rides.get(i).job.getAddrList()) {
                boolean known = false;
                for (Ws_Address x : res) {
                    known |= x.equals(addr);
                }
                if (addr != null && !known && !addr.isAsDirected() && !addr.isBthAddress() && (addr.getLat() != 0 || addr.getLon() != 0)) {
                    res.add(addr);
                }
            }
        }
        return res;
    }

    // ---- prices

    private static JsonObject price(BookingState s, Ws_JobObj job, String carClassId) {
        JsonObject rate = s.seed.getAsJsonObject("prices").getAsJsonObject(carClassId);
        Ws_Address d = job.getDOAddress();
        double price;
        if (d != null && d.isBthAddress()) {
            price = num(rate, "hourly") * Math.max(d.getHours(), num(rate, "minHours"));
        } else {
            price = Math.max(num(rate, "minFare"), num(rate, "base") + num(rate, "perKm") * routeKm(job));
        }
        double stops = num(rate, "perStop") * stopCount(job);
        double extras = extras(s, job);
        JsonObject r = new JsonObject();
        r.addProperty("carType", carClassId);
        r.addProperty("price", round2(price));
        r.addProperty("hourlyRate", num(rate, "hourly"));
        r.addProperty("hourlyMinBth", integer(rate, "minHours"));
        r.addProperty("stopsAmt", round2(stops));
        r.addProperty("addlAmt", round2(extras));
        r.addProperty("taxPct", num(s.seed, "taxPct"));
        r.addProperty("taxAmt", round2((price + stops + extras) * num(s.seed, "taxPct") / 100));
        r.addProperty("taxDesc", str(s.seed, "taxDesc"));
        // No car of the class in the fleet: the app tells the customer the class is not available.
        boolean any = false;
        for (JsonElement e : s.seedArray("cars")) {
            any |= serves(e.getAsJsonObject(), carClassId);
        }
        r.addProperty("waitingMinutes", any ? 0 : -1);
        return r;
    }

    private static Ws_Fare fare(BookingState s, Ws_JobObj job) {
        JsonObject price = price(s, job, job.getCarClass().getCarClassId());
        JsonObject f = new JsonObject();
        f.add("baseFare", price.get("price"));
        f.add("stopsAmount", price.get("stopsAmt"));
        f.add("miscAmount", price.get("addlAmt"));
        f.add("taxAmount", price.get("taxAmt"));
        f.add("taxPct", price.get("taxPct"));
        f.add("taxDescription", price.get("taxDesc"));
        if (job.getCoupon() != null) {
            f.addProperty("couponAmount", job.getCoupon().getCouponAmt());
        }
        if (job.getFare() != null) {
            f.addProperty("gratuityAmount", job.getFare().getGratuityAmount());
            f.addProperty("gratuityPercent", job.getFare().getGratuityPercent());
        }
        return as(f, Ws_Fare.class);
    }

    /** Kilometres along the addresses that have a position (pick-up, stops, drop-off). */
    private static double routeKm(Ws_JobObj job) {
        double total = 0;
        Ws_Address prev = null;
        for (Ws_Address a : job.getAddrList()) {
            if (a != null && (a.getLat() != 0 || a.getLon() != 0)) {
                if (prev != null) {
                    total += km(prev.getLat(), prev.getLon(), a.getLat(), a.getLon());
                }
                prev = a;
            }
        }
        return total;
    }

    private static int stopCount(Ws_JobObj job) {
        int n = 0;
        for (int i = 1; i < job.getAddrList().size() - 1; i++) {
            n += job.getAddrList().get(i) != null ? 1 : 0;
        }
        return n;
    }

    private static double extras(BookingState s, Ws_JobObj job) {
        double sum = 0;
        if (job.getMiscChargeSelectedList() != null) {
            for (Ws_MiscCharge mc : job.getMiscChargeSelectedList()) {
                JsonObject item = s.seedItem("miscChargeLkupItemList", "code", mc.getCode());
                if (item != null) {
                    sum += num(item, "price") * ("INT".equals(str(item, "type")) ? mc.getCount() : mc.getCount() == 1 ? 1 : 0);
                }
            }
        }
        return sum;
    }

    /** The extras the job may have, with their prices and the counts the job chose. */
    private static JsonArray miscCharges(BookingState s, Ws_JobObj job) {
        JsonArray res = new JsonArray();
        for (JsonElement e : s.seedArray("miscChargeLkupItemList")) {
            JsonObject item = e.getAsJsonObject();
            int count = 0;
            if (job.getMiscChargeSelectedList() != null) {
                for (Ws_MiscCharge mc : job.getMiscChargeSelectedList()) {
                    count = str(item, "code").equals(mc.getCode()) ? mc.getCount() : count;
                }
            }
            JsonObject mc = new JsonObject();
            mc.add("code", item.get("code"));
            mc.addProperty("count", count);
            mc.add("data_type", item.get("type"));
            mc.add("icon", item.get("icon"));
            mc.add("price", item.get("price"));
            mc.add("shortTitle", item.get("name"));
            mc.add("title", item.get("description"));
            res.add(mc);
        }
        return res;
    }

    // ---- rides

    private static boolean due(Ws_JobObj job) {
        return job.getDatetime() == null || job.getDatetime().getTime() - System.currentTimeMillis() <= DISPATCH_AHEAD;
    }

    private static Ride ownRide(BookingState s, JsonObject a) {
        Ride r = s.ride(integer(a, "jobId"));
        if (integer(a, "custId") > 0 && integer(a, "custId") != r.job.getCustId()) {
            throw new Refusal("Trip " + r.job.getJobId() + " not found");
        }
        return r;
    }

    /**
     * One step on: a booked ride becomes due, a due ride gets the nearest free car of its class
     * (an airport pick-up only once the customer has arrived), then the car is on location, the
     * passenger on board, and the passenger dropped off.
     */
    private static void advance(BookingState s, Ride r) {
        if (r.cancelled || r.step == DROPPED_OFF) {
            return;
        }
        if (r.step == FUTURE) {
            r.step = due(r.job) ? LOOKING : FUTURE;
            return;
        }
        if (r.step == LOOKING) {
            Ws_Address pu = r.job.getPUAddress();
            if (pu.isAirport() && !r.custArrived) {
                return;
            }
            JsonObject best = null;
            double bestKm = 0;
            long now = System.currentTimeMillis();
            BookingState.Customer c = s.customers.get(r.job.getCustId());
            for (JsonElement e : s.seedArray("cars")) {
                JsonObject car = e.getAsJsonObject();
                double[] pos = position(car, now);
                double d = km(pu.getLat(), pu.getLon(), pos[0], pos[1]);
                // An affiliate's car only for a customer who has not turned that affiliate off.
                boolean allowed = !car.has("affSysComp") || c == null
                        || c.affiliatePrefs.getOrDefault(str(car, "compId") + "_" + str(car, "affSysComp"), true);
                if (allowed && serves(car, r.job.getCarClass().getCarClassId()) && !busy(s, car) && (best == null || d < bestKm)) {
                    best = car;
                    bestKm = d;
                    r.carFrom = pos;
                }
            }
            if (best != null) {
                r.car = best;
                r.step = ASSIGNED;
            }
            return;
        }
        r.step++;
        if (r.step == ON_TRIP) {
            r.puTime = System.currentTimeMillis();
        } else if (r.step == DROPPED_OFF) {
            r.doTime = System.currentTimeMillis();
        }
    }

    /** Ws_JobInfo of the ride as it is now. */
    static JsonObject jobInfo(BookingState s, Ride r, boolean withRoute) {
        Ws_Address pu = r.job.getPUAddress();
        double[] dropOff = dropOff(r);
        JsonObject i = new JsonObject();
        i.addProperty("puLat", pu.getLat());
        i.addProperty("puLon", pu.getLon());
        if (dropOff != null) {
            i.addProperty("doLat", dropOff[0]);
            i.addProperty("doLon", dropOff[1]);
        }
        i.addProperty("lookingForACar", !r.cancelled && r.step == LOOKING);
        i.addProperty("carAssigned", !r.cancelled && r.step >= ASSIGNED);
        i.addProperty("onLocation", !r.cancelled && r.step == ON_LOCATION);
        i.addProperty("pickedUp", !r.cancelled && r.step >= ON_TRIP);
        i.addProperty("finished", !r.cancelled && r.step == DROPPED_OFF);
        i.addProperty("jobFinalized", !r.cancelled && r.step == DROPPED_OFF);
        i.addProperty("jobCancelled", r.cancelled);
        i.addProperty("custArrived", r.custArrived);
        i.addProperty("airpotPU", pu.isAirport());
        i.addProperty("rating", r.rating);
        if (r.puTime != null) {
            i.addProperty("puTime", r.puTime);
        }
        if (r.doTime != null) {
            i.addProperty("doTime", r.doTime);
        }
        if (r.car != null) {
            i.add("carInfo", carInfo(r, pu, dropOff));
        }
        if (withRoute) {
            JsonArray route = new JsonArray();
            for (Ws_Address a : r.job.getAddrList()) {
                if (a != null && (a.getLat() != 0 || a.getLon() != 0)) {
                    route.add(latLng(a.getLat(), a.getLon()));
                }
            }
            if (route.size() < 2 && dropOff != null) {
                route.add(latLng(dropOff[0], dropOff[1]));
            }
            i.add("latLngList", route);
        }
        return i;
    }

    /** Ws_CarInfoExt of the ride's car, placed where the ride is. */
    private static JsonObject carInfo(Ride r, Ws_Address pu, double[] dropOff) {
        JsonObject ci = new JsonObject();
        for (String key : new String[]{"compId", "compName", "tlcBaseNumber", "carId", "carClass", "drvrDsplId", "driverName",
                "driverCell", "driverRating", "make", "makeYear", "color", "plate"}) {
            ci.add(key, r.car.get(key));
        }
        if (r.car.has("affSysComp")) {
            ci.addProperty("affBlngId", Integer.parseInt(str(r.car, "compId")));
        }
        double[] puPoint = {pu.getLat(), pu.getLon()};
        double[] at = r.step == ASSIGNED ? BookingState.line(r.carFrom, puPoint, 2).get(1)
                : r.step == ON_LOCATION || dropOff == null ? puPoint
                : r.step == ON_TRIP ? BookingState.line(puPoint, dropOff, 2).get(1)
                : dropOff;
        ci.addProperty("ETA", r.step == ASSIGNED ? BookingState.minutes(km(at[0], at[1], pu.getLat(), pu.getLon())) : 0);
        ci.addProperty("locationSet", true);
        ci.addProperty("lat", at[0]);
        ci.addProperty("lon", at[1]);
        ci.addProperty("locationTimeStamp", System.currentTimeMillis());
        return ci;
    }

    /** Where the ride ends: its drop-off, or for an "as directed" ride that is over, where the car left the passenger. */
    private static double[] dropOff(Ride r) {
        Ws_Address d = r.job.getDOAddress();
        if (d != null && !d.isAsDirected() && (d.getLat() != 0 || d.getLon() != 0)) {
            return new double[]{d.getLat(), d.getLon()};
        }
        Ws_Address pu = r.job.getPUAddress();
        return r.step == DROPPED_OFF ? new double[]{pu.getLat() + 0.012, pu.getLon() + 0.009} : null;
    }

    /** Ws_JobObj of the ride with what the server adds: its job info, reference, final and rated flags. */
    static JsonObject jobTree(BookingState s, Ride r) {
        JsonObject t = tree(r.job).getAsJsonObject();
        t.addProperty("asap", r.asap);
        t.addProperty("refInJobId", String.valueOf(r.job.getJobId()));
        t.addProperty("jobFinalized", !r.cancelled && r.step == DROPPED_OFF);
        t.addProperty("custArrived", r.custArrived);
        t.add("jobInfo", jobInfo(s, r, false));
        return t;
    }

    // ---- cars

    /** A seed car's position now, {lat, lng, bearing}: it drives a small round about its place, one round in 10 minutes. */
    static double[] position(JsonObject car, long now) {
        double angle = now / 600000.0 * 2 * Math.PI + (str(car, "carId").hashCode() % 628) / 100.0;
        double lat = num(car, "lat") + 0.002 * Math.sin(angle);
        double lng = num(car, "lng") + 0.0026 * Math.cos(angle);
        double bearing = Math.toDegrees(Math.atan2(-Math.sin(angle) * 0.0026 * Math.cos(Math.toRadians(lat)), Math.cos(angle) * 0.002));
        return new double[]{lat, lng, (bearing + 360) % 360};
    }

    private static boolean serves(JsonObject car, String carClassId) {
        if (str(car, "carClass").equals(carClassId)) {
            return true;
        }
        if (car.has("childCarClassList")) {
            for (JsonElement e : car.getAsJsonArray("childCarClassList")) {
                if (e.getAsString().equals(carClassId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean busy(BookingState s, JsonObject car) {
        for (Ride r : s.rides.values()) {
            if (r.car == car && !r.cancelled && r.step < DROPPED_OFF) {
                return true;
            }
        }
        return false;
    }

    private static double[] point(JsonElement latLng) {
        return new double[]{num(latLng.getAsJsonObject(), "lat"), num(latLng.getAsJsonObject(), "lon")};
    }

    private static JsonObject latLng(double lat, double lon) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lon", lon);
        return o;
    }
}
