package com.sellarel.jlimomapprototype.fragment.reservation;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.service.ReservationMonitorService;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;

/**
 * The stand-ins and the ride monitor service for a test of a job that follows a ride. Each such
 * test class holds one test: the app keeps state in static fields, and each class runs in a fresh JVM.
 */
public abstract class RideJobBase {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    protected ReservationMonitorService monitor;

    @Before
    public void monitorService() throws Exception {
        monitor = RideRun.monitorService();
    }
}
