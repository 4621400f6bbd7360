/*
 * Gives the process a single car list store, created lazily on first request. A double-checked
 * lock stops two threads from each creating one.
 */
package com.sellarel.jlimomapprototype.appdata.carlist.impl;

import com.sellarel.jlimomapprototype.appdata.carlist.CarListStore;

public class CarListStoreFactory {
    private static CarListStore instance;

    private CarListStoreFactory() {

    }

    public static CarListStore getInstance() {
        if (instance == null) {
            synchronized (CarListStoreFactory.class) {
                if (instance == null) {
                    instance = new JlimoCarListStore();
                }
            }
        }

        return instance;
    }
}
