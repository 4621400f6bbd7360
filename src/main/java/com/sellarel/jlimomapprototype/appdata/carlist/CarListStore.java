/*
 * A contract for a store of car positions built from server car lists. It answers queries for each
 * car's latest entry, for cars near a point filtered by class, and for one car's stored entries,
 * and it notifies a callback after each update.
 */
package com.sellarel.jlimomapprototype.appdata.carlist;

import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarKey;
import com.sellarel.jlimomapprototype.appdata.carlist.impl.CarListEntry;
import com.sellarel.ws.obj.car.Ws_CarList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public interface CarListStore {
    interface Callback {
        void onStoreUpdated(CarListStore store);
    }

    void updateCarList(Ws_CarList carList);

    List<CarListEntry> getLatestCarInfo();

    Map<CarKey, LinkedList<CarListEntry>> getClosestCars(String carClassCd, double lat, double lng, int maxCount, int maxRadiusM,
                                                         boolean unMarkedCarsOnly);

    LinkedList<CarListEntry> getCar(CarKey carId, boolean unmarkedCarsOnly);

    void setCallback(Callback callback);
}
