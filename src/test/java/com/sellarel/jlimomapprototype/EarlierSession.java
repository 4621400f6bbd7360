package com.sellarel.jlimomapprototype;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellarel.jlimomapprototype.appdata.AppState;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.ws.obj.profile.Ws_Profile;

import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingServerStandIn;

/**
 * What an earlier session of the app left behind: a customer signed in on this device, and a ride
 * booked for a few minutes from now at 350 5th Avenue (made on the stand-in through its JSON-RPC, as
 * the app does). The ride has a time: ReservationMonitorService reads the time of every unfinished
 * ride, and a ride without one (ASAP, as the stand-in keeps it) stops its poller with a
 * NullPointerException.
 */
public final class EarlierSession {
    public final Ws_Profile profile;
    public final int jobId;

    private EarlierSession(Ws_Profile profile, int jobId) {
        this.profile = profile;
        this.jobId = jobId;
    }

    /** A customer the booking server knows (SaveProfile), not signed in on this device. */
    public static Ws_Profile newCustomer(BookingServerStandIn server, String phone) throws Exception {
        return AppRun.customer(server, "Ann", "Rider", phone, "ann" + phone + "@example.com");
    }

    public static EarlierSession signedInWithARide(BookingServerStandIn server, String phone) throws Exception {
        Ws_Profile profile = newCustomer(server, phone);
        int jobId = ride(server, profile);

        Context app = RuntimeEnvironment.getApplication();
        AppState.setCurrentProfile(app, profile);
        return new EarlierSession(profile, jobId);
    }

    /** One more ride of the customer, booked the same way; its id. */
    public int anotherRide(BookingServerStandIn server) {
        return ride(server, profile);
    }

    private static int ride(BookingServerStandIn server, Ws_Profile profile) {
        JsonObject pu = new JsonObject();
        pu.addProperty("address", "350 5th Avenue, New York, NY");
        pu.addProperty("lat", AppRun.HERE_LAT);
        pu.addProperty("lon", AppRun.HERE_LNG);
        JsonObject carClass = new JsonObject();
        carClass.addProperty("carClassId", "SEDAN");
        JsonObject job = new JsonObject();
        job.addProperty("custId", profile.getCustId());
        job.add("addrList", new com.google.gson.JsonArray());
        job.getAsJsonArray("addrList").add(pu);
        job.add("carClass", carClass);
        job.addProperty("passengers", 1);
        job.add("datetime", JsonParser.parseString(GsonUtils.toJson(new java.util.Date(System.currentTimeMillis() + 5 * 60 * 1000))));
        return AppRun.rpc(server, "SaveReservation", job).get("jobId").getAsInt();
    }

    /** Signs the customer out again: AppState keeps the profile in a static field across tests. */
    public void signOut() {
        AppState.logoutFromProfile(RuntimeEnvironment.getApplication(), profile);
    }
}
