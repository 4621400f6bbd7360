package com.sellarel.jlimomapprototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sellarel.jlimomapprototype.service.ReservationMonitorService;
import com.sellarel.limosystestmqtt.MQTTService;

import org.acra.ACRA;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.booking.BookingServerStandIn;

/** J1: what JLimoMapPrototype.onCreate sets up before any screen. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void applicationReadsConfigReportsCrashesAndStartsTheMonitor() {
        JLimoMapPrototype app = (JLimoMapPrototype) RuntimeEnvironment.getApplication();
        // config read: the booking server of res/raw/config
        assertEquals(servers.booking.url() + "/jlimowsjson", Config.getServletUrl());
        assertEquals(servers.booking.url() + "/error", Config.getErrorServletUrl());
        // the MQTT communicator asked its service to connect (MqttJobTest runs it), then the ride monitor was started
        assertEquals(MQTTService.ACTION_CONNECT, shadowOf(app).getNextStartedService().getAction());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ReservationMonitorService.class.getName(), service.getComponent().getClassName());
        // a crash report reaches the server's /error
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("J1 bootstrap check"));
        AppRun.waitUntil("the crash report at /error", () -> servers.booking.errorReports().stream()
                .anyMatch(r -> r.contains("J1 bootstrap check")));
        String report = servers.booking.errorReports().get(0);
        assertTrue(report, report.contains("\"STACK_TRACE\"") && report.contains("\"PACKAGE_NAME\":\"com.talnodex.mobile.android\""));
    }

    /** The URL monitor's checker moves off a server that stops answering, and back when it answers again. */
    @Test
    public void urlCheckerSwitchesToTheBackupWhileTheServerIsDown() throws Exception {
        String primary = servers.booking.url();
        int port = java.net.URI.create(primary).getPort();
        BookingServerStandIn backup = BookingServerStandIn.start(0);
        try {
            servers.booking.stop();
            new Config.UrlChecker(primary, backup.url(), 4).run();
            assertEquals(backup.url() + "/jlimowsjson", Config.getServletUrl());
            // the backup answering keeps it
            new Config.UrlChecker(backup.url(), primary, 4).run();
            assertEquals(backup.url() + "/jlimowsjson", Config.getServletUrl());
        } finally {
            servers.booking = BookingServerStandIn.start(port);
            backup.stop();
        }
        // the server answers again: the next check of the server takes it back
        new Config.UrlChecker(primary, backup.url(), 4).run();
        assertEquals(primary + "/jlimowsjson", Config.getServletUrl());
    }
}
