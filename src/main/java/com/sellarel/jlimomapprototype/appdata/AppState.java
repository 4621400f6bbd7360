/*
 * Process-wide static state with no instances. It holds a per-version cache of reservation
 * monitors, the current customer profile (stored through DeviceUtils and DbProvider), the current
 * reservation draft, init parameters persisted as JSON in SharedPreferences, the app version name,
 * and the set of booking ids whose dispatch message has been shown. Profile and init-parameter
 * access is synchronized on the class, and values are loaded lazily on first read. The current
 * reservation is tied to the current profile's customer id, so switching profiles yields a fresh
 * reservation on the next read.
 */
package com.sellarel.jlimomapprototype.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.sellarel.jlimomapprototype.appdata.reservation.Reservation;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;
import com.sellarel.jlimomapprototype.utils.GsonUtils;
import com.sellarel.jlimomapprototype.utils.database.DbProvider;
import com.sellarel.jlimomapprototype.utils.reservation.IMonitorBinderHelper;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitor;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitorImpl;
import com.sellarel.jlimomapprototype.utils.reservation.ReservationMonitorImpl2;
import com.sellarel.ws.obj.Ws_InitParam;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AppState {
    private static final String PARAM_PREF_FILE = "init.param.pref.file";
    private static final String INIT_PARAM = PARAM_PREF_FILE+".init.param";

    private static Reservation currentReservation;
    @SuppressWarnings("all")
    private static Ws_Profile profile;
    private static String versionName = "";

    /**
     * Kept only in memory, so it starts empty each time the process starts. Adding an id twice has
     * no effect.
     */
    private static final Set<Integer> dispatchMsgShown = new HashSet<>();

    public static synchronized boolean isMsgShown(int bookingId) {
        return dispatchMsgShown.contains(bookingId);
    }

    public static synchronized void setMsgShown(int bookingId) {
        dispatchMsgShown.add(bookingId);
    }

    /**
     * Holds at most one monitor per version. The map is synchronized for single calls, and the
     * check-then-create in getReservationMonitor is guarded separately.
     */
    private static Map<ReservationMonitor.MonitorVersion, ReservationMonitor> reservationMonitorMap = Collections
            .synchronizedMap(new HashMap<ReservationMonitor.MonitorVersion, ReservationMonitor>());

    public static ReservationMonitor getReservationMonitor(Context context) {
        return getReservationMonitor(context, ReservationMonitor.MonitorVersion.V1, null);
    }

    /**
     * The outer null check skips the lock once a monitor exists, and the inner check stops two
     * threads from both creating one. binderHelper is only used when the V2 monitor is first
     * built, and later calls get the cached instance whatever helper they pass. Any version other
     * than V1 or V2 throws IllegalArgumentException.
     */
    public static ReservationMonitor getReservationMonitor(Context context, ReservationMonitor.MonitorVersion version, IMonitorBinderHelper binderHelper) {
        if (reservationMonitorMap.get(version) == null) {
            synchronized (AppState.class) {
                if (reservationMonitorMap.get(version) == null) {
                    switch (version) {
                        case V1:
                            reservationMonitorMap.put(ReservationMonitor.MonitorVersion.V1, new ReservationMonitorImpl(context));
                            break;
                        case V2:
                            reservationMonitorMap.put(ReservationMonitor.MonitorVersion.V2, new ReservationMonitorImpl2(context, binderHelper));
                            break;
                        default:
                            throw new IllegalArgumentException();
                    }
                }
            }
        }
        return reservationMonitorMap.get(version);
    }

    private AppState() {
    }

    public static String getCurrentLangCode(Context context) {
        String res = DeviceUtils.getCurrentLangCode(context);
        // An empty or missing stored code falls back to EN, so callers never get null.
        if (res == null || res.isEmpty()) {
            res = "EN";
        }
        return res;
    }

    public static void setCurrentLangCode(Context context, String langCode) {
        DeviceUtils.setCurrentLangCode(context, langCode);
    }

    /**
     * A positive customer id loads the saved profile from the database. Zero or a negative id,
     * such as -1 after logging out of the last profile, gives a fresh Ws_Profile carrying that id.
     * If the database lookup yields null, the field stays null and the next call looks again.
     */
    public static synchronized Ws_Profile getCurrentProfile(Context context) {
        if (profile == null) {
            int custId = DeviceUtils.getCurrentCustId(context);
            if (custId > 0) {
                DbProvider db = new DbProvider(context);
                profile = db.getProfile(custId);
            } else {
                profile = new Ws_Profile(custId);
            }
        }
        return profile;
    }

    public static synchronized void setCurrentProfile(Context context, Ws_Profile profile) {
        // A null profile is ignored entirely: the stored id, the cached field and the database are
        // all left unchanged.
        if (profile != null) {
            DeviceUtils.setCurrentCustId(context, profile.getCustId());
            AppState.profile = profile;

            DbProvider db = new DbProvider(context);
            db.saveProfile(profile);
        }
    }

    /**
     * The given profile is deleted whether or not it is the current one, and the current profile
     * then switches to the first one left in the database. With none left, the stored customer id
     * becomes -1 and the cache is cleared, so the next getCurrentProfile returns a new profile
     * with id -1.
     */
    public static synchronized void logoutFromProfile(Context context, Ws_Profile profile) {
        if (profile != null) {
            DbProvider db = new DbProvider(context);
            db.deleteProfile(profile.getCustId());

            Ws_Profile newProfile = db.getFirstAvailableProfile();

            if (newProfile != null) {
                AppState.profile = newProfile;
                DeviceUtils.setCurrentCustId(context, newProfile.getCustId());
            } else {
                DeviceUtils.setCurrentCustId(context, -1);
                AppState.profile = null;
            }
        }
    }

    @Deprecated
    public static Reservation getCurrentReservation(Context context) {
        // A cached draft belonging to another customer id is replaced. For example, a draft for
        // customer 5 read after switching to customer 7 yields a new reservation.
        if (currentReservation == null || currentReservation.getCustId() != getCurrentProfile(context).getCustId()) {
            currentReservation = Reservation.createNewReservation(context);
        }

        return currentReservation;
    }

    public static void resetCurrentReservation() {
        currentReservation = null;
    }

    public static void setCurrentReservation(Reservation r) {
        currentReservation = r;
    }


    private static Ws_InitParam initParam;

    /**
     * The memory copy is set before the write, and apply() saves in the background, so reads in
     * this process see the new value at once.
     */
    public static synchronized void setInitParameters(Context context, Ws_InitParam result) {
        initParam = result;

        SharedPreferences pref = context.getSharedPreferences(PARAM_PREF_FILE, Context.MODE_PRIVATE);
        pref.edit().putString(INIT_PARAM, GsonUtils.toJson(result)).apply();
    }

    public static synchronized Ws_InitParam getInitParameters(Context context) {
        // Used after a process restart. If the stored JSON fails to parse, the error is printed
        // and the field stays null, so the next call tries to parse again.
        if (initParam == null) {
            SharedPreferences pref = context.getSharedPreferences(PARAM_PREF_FILE, Context.MODE_PRIVATE);
            String val = pref.getString(INIT_PARAM, null);
            if (val != null) {
                try {
                    initParam = GsonUtils.fromJson(val, Ws_InitParam.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return initParam;
    }

    public static String getVersionName() {
        return versionName;
    }

    public static void setVersionName(String versionName) {
        AppState.versionName = versionName;
    }
}
