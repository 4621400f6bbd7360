/*
 * Holds one car's time-ordered list of entries, oldest first. Callers append newer entries, take
 * the last one as the current position, and trim entries older than a time window measured back
 * from that last entry.
 */
package com.sellarel.jlimomapprototype.appdata.carlist.impl;

import java.util.Iterator;
import java.util.LinkedList;

class CarListData {
    public final static String TAG = CarListData.class.getCanonicalName();

    private LinkedList<CarListEntry> entryList = new LinkedList<>();

    public synchronized void addEntry(CarListEntry entry) {
        entryList.addLast(entry);
    }

    public CarListEntry getLastEntry() {
        return entryList.peekLast();
    }

    public void clearData() {
        if (entryList != null) {
            entryList.clear();
        }
    }

    /**
     * The loop relies on oldest-first order and stops at the first entry inside the window. With
     * the last entry at 120000 ms and a 60000 ms window, an entry at 50000 is removed (gap 70000)
     * and the loop stops at one at 70000 (gap 50000). The last entry's own gap is 0, so it is
     * never removed.
     */
    public void removeOldEntries(long aliveTimeMs) {
        CarListEntry lastEntry = getLastEntry();
        if (lastEntry != null) {
            long lastEntryTimeStamp = lastEntry.getCarInfo().getGpsDtm().getTime();
            for (Iterator<CarListEntry> it = entryList.iterator(); it.hasNext(); ) {
                CarListEntry item = it.next();
                if (lastEntryTimeStamp - item.getCarInfo().getGpsDtm().getTime() > aliveTimeMs) {
                    it.remove();
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the stored entries. Only the
     * entries themselves are shared.
     */
    public LinkedList<CarListEntry> getEntryList(boolean unMarkedCarsOnly) {
        LinkedList<CarListEntry> res = new LinkedList<>();
        if (entryList != null) {
            for (Iterator<CarListEntry> it = entryList.iterator(); it.hasNext(); ) {
                CarListEntry entry = it.next();
                if (unMarkedCarsOnly && entry.isMarked()) {
                    continue;
                }

                res.add(entry);
            }
        }

        return res;
    }
}
