package com.sellarel.jlimomapprototype.utils.reservation;

import android.os.IBinder;

/**
 * Binds and unbinds the reservation monitor service for a ReservationMonitor; the connection
 * events go to the IServiceConnectionHelper set here.
 */
public interface IMonitorBinderHelper {

    interface IServiceConnectionHelper {
        void onServiceConnected(IBinder service);

        void onServiceDisconnected();
    }

    void bindMonitorService();

    void unbindMonitorService();

    void setServiceConnectionHelper(IServiceConnectionHelper connectionHelper);
}
