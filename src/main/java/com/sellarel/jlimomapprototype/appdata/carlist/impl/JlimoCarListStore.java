/*
 * An in-memory store that keeps, per car key (company, car id and affiliate company), a short
 * track of GPS entries in time order. updateCarList drops records with no GPS time or a zero
 * coordinate, starts a new track when a record is more than one minute newer than the stored one,
 * appends newer records and ignores older ones. It fills in each record's previous-position
 * fields, trims every track to the minute before its own newest point, and then calls the
 * callback. The query methods read the newest entry of each track, either for all cars, for the
 * nearest matching cars, or for a whole track by key.
 */
package com.sellarel.jlimomapprototype.appdata.carlist.impl;

import com.sellarel.jlimomapprototype.appdata.carlist.CarListStore;
import com.sellarel.jlimomapprototype.utils.GPSUtils;
import com.sellarel.ws.obj.car.Ws_CarInfo;
import com.sellarel.ws.obj.car.Ws_CarList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JlimoCarListStore implements CarListStore {
    public final static String TAG = JlimoCarListStore.class.getCanonicalName();

    /**
     * Used so callback is never null: the constructor sets it, and setCallback(null) restores it.
     */
    private static final CarListStore.Callback DEFAULT_CALLBACK = new CarListStore.Callback() {
        @Override
        public void onStoreUpdated(CarListStore store) {
            // do nothing
        }
    };

    JlimoCarListStore() {
        callback = DEFAULT_CALLBACK;
    }

    /**
     * Car keys are only ever added, so a car that stops appearing in updates keeps its last entry.
     */
    private HashMap<CarKey, CarListData> carMap = new HashMap<>();
    private CarListStore.Callback callback;
    /**
     * Both the trimming window and the gap that starts a new track, in milliseconds: 60000.
     */
    final private long RECORD_ALIVE_TIME = 1 * 60 * 1000; // 1 minute

    @Override
    public void updateCarList(Ws_CarList carList) {
        final List<Ws_CarInfo> cars = carList.getCars();
        for (Ws_CarInfo ci : cars) {
            // A zero latitude or longitude counts as having no position.
            if (ci.getGpsDtm() != null && ci.getLat() != 0 && ci.getLng() != 0) {

                final CarKey key = new CarKey(ci.getCompId(), ci.getCarId(), ci.getAffSysComp());
                CarListData data = carMap.get(key);
                if (data == null) {
                    CarListData cld = new CarListData();
                    fixPrevCoord(ci);
                    cld.addEntry(new CarListEntry(ci));
                    carMap.put(key, cld);
                } else {
                    CarListEntry entry = data.getLastEntry();
                    if (entry == null) {
                        fixPrevCoord(ci);
                        data.addEntry(new CarListEntry(ci));
                    } else {
                        // Worked example: with the last stored point at 100000 ms, a record at
                        // 190000 (gap 90000) clears the track and starts again. A record at 130000
                        // is appended and takes its previous position from the stored point. A
                        // record at 100000 or earlier is dropped.
                        if (ci.getGpsDtm().getTime() - entry.getCarInfo().getGpsDtm().getTime() > RECORD_ALIVE_TIME) {
                            // stored entries are too old relative to the new one
                            data.clearData();
                            fixPrevCoord(ci);
                            data.addEntry(new CarListEntry(ci));
                        } else {
                            // car info that is not newer than the last entry is ignored
                            if (ci.getGpsDtm().after(entry.getCarInfo().getGpsDtm())) {
                                if (ci.getGpsDtm().getTime() - entry.getCarInfo().getGpsDtm().getTime() <= RECORD_ALIVE_TIME) {
                                    fixPrevCoord(entry.getCarInfo(), ci);
                                    data.addEntry(new CarListEntry(ci));
                                }
                            }
                        }
                    }
                } // else data == null
            }
        } //for

        // Each track is trimmed against its own newest point, not the current time, so tracks that
        // got nothing new this round are left as they were.
        for(Iterator<Map.Entry<CarKey, CarListData>> it = carMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<CarKey, CarListData> entry = it.next();
            entry.getValue().removeOldEntries(RECORD_ALIVE_TIME);
        }

        // Called on the caller's thread after every update, including one where no car changed.
        callback.onStoreUpdated(this);
    }

    // uses the current position as the previous one when the previous position is missing
    private void fixPrevCoord(Ws_CarInfo ci) {
        if (ci != null && ci.getPrevGpsDtm() == null || ci.getPrevLat() == 0 || ci.getPrevLng() == 0) {
            ci.setPrevGpsDtm(ci.getGpsDtm());
            ci.setPrevLat(ci.getLat());
            ci.setPrevLng(ci.getLng());
        }
    }

    /**
     * Copies the stored point's time and coordinates into the new record's previous-position
     * fields. Nothing is copied when either record is null, the stored point has no time or a zero
     * coordinate, or the new record is not strictly later. In those cases the new record keeps the
     * previous-position values it came with.
     */
    private void fixPrevCoord(Ws_CarInfo prevCi, Ws_CarInfo ci) {
        if (prevCi == null || ci == null
                || prevCi.getGpsDtm() == null || prevCi.getLat() == 0 || prevCi.getLng() == 0
                || ci.getGpsDtm() == null || ci.getGpsDtm().before(prevCi.getGpsDtm()) || ci.getGpsDtm().equals(prevCi.getGpsDtm())) {
            return;
        }

        ci.setPrevGpsDtm(prevCi.getGpsDtm());
        ci.setPrevLat(prevCi.getLat());
        ci.setPrevLng(prevCi.getLng());
    }

    @Override
    public List<CarListEntry> getLatestCarInfo() {
        List<CarListEntry> res = new ArrayList<>();

        for (CarKey key : carMap.keySet()) {
            CarListData data = carMap.get(key);
            CarListEntry entry = data.getLastEntry();
            if (entry != null) {
                res.add(entry);
            }
        }

        return res;
    }

    /**
     * A null carClassCd turns off the class filter. Otherwise a car matches on its own class or on
     * its child class list. Only each car's newest entry is tested against the radius and class.
     */
    @Override
    public Map<CarKey, LinkedList<CarListEntry>> getClosestCars(final String carClassCd, final double lat, final double lng, int maxCount,
                                int maxRadiusM, boolean unMarkedCarsOnly) {
        Map<CarKey, LinkedList<CarListEntry>> res = new HashMap<>();

        List<CarListEntry> lastEntries = new ArrayList<>();

        for (Iterator<CarKey> it = carMap.keySet().iterator(); it.hasNext(); ) {
            CarKey key = it.next();
            CarListData data = carMap.get(key);
            CarListEntry entry = data.getLastEntry();
            if (entry != null && entry.getCarInfo() != null
                   && GPSUtils.distFrom(entry.getCarInfo().getLat(), entry.getCarInfo().getLng(), lat, lng) <= maxRadiusM * 1609 /* meters in 1 mile */
                        && (carClassCd == null || (entry.getCarInfo().getCarClass() != null
                        && (entry.getCarInfo().getCarClass().equals(carClassCd) ||
                                (entry.getCarInfo().getChildCarClassList() != null && entry.getCarInfo().getChildCarClassList().contains(carClassCd))))))
                {

                lastEntries.add(entry);
            }
        }

        // Nearest first. The comparator returns the sign of the difference instead of casting the
        // double to int, so gaps smaller than 1 are not treated as equal.
        Collections.sort(lastEntries, new Comparator<CarListEntry>() {
            @Override
            public int compare(CarListEntry lhs, CarListEntry rhs) {
                double lhsD = GPSUtils.distFrom(lhs.getCarInfo().getLat(), lhs.getCarInfo().getLng(), lat, lng);
                double rhsD = GPSUtils.distFrom(rhs.getCarInfo().getLat(), rhs.getCarInfo().getLng(), lat, lng);

                return lhsD - rhsD < 0 ? -1 : (lhsD - rhsD > 0 ? 1 : 0);
            }
        });

        int k = 0;
        // k counts taken cars, so maxCount 3 with five candidates keeps the three nearest, and
        // maxCount 0 returns an empty map. The result is a HashMap, so callers that need
        // nearest-first order have to sort it again.
        for (Iterator<CarListEntry> it = lastEntries.iterator(); it.hasNext() && k < maxCount; k++) {
            CarListEntry entry = it.next();
            // Rebuilt from the same three fields used when the entry was stored, so it finds that
            // car's track in carMap.
            CarKey key = new CarKey(entry.getCarInfo().getCompId(), entry.getCarInfo().getCarId(), entry.getCarInfo().getAffSysComp());
            res.put(key, carMap.get(key).getEntryList(unMarkedCarsOnly));
        }

        return res;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback == null ? DEFAULT_CALLBACK : callback;
    }

    @Override
    public LinkedList<CarListEntry> getCar(CarKey carId, boolean unmarkedCarsOnly) {
        LinkedList<CarListEntry> res = null;

        if (carMap != null && carMap.containsKey(carId)) {
            final CarListData data = carMap.get(carId);
            res = data.getEntryList(unmarkedCarsOnly);
        }

        return res;
    }
}
