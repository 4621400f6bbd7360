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

/** What JLimoMapPrototype.onCreate sets up before any screen. */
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
        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("bootstrap check"));
        AppRun.waitUntil("the crash report at /error", () -> servers.booking.errorReports().stream()
                .anyMatch(r -> r.contains("bootstrap check")));
        String report = servers.booking.errorReports().get(0);
        assertTrue(report, report.contains("\"STACK_TRACE\"") && report.contains("\"PACKAGE_NAME\":\"com.talnodex.mobile.android\""));
    }

    /**
     * The app's own URL monitor (it probes every 15 s while the main screen is started): the backup
     * of res/raw/config takes over while the server does not answer, and the server again once only
     * it answers.
     */
    @Test
    public void urlMonitorMovesToTheUrlThatAnswers() throws Exception {
        String primary = servers.booking.url();
        AppRun.startToMainScreen();
        BookingServerStandIn backup = BookingServerStandIn.start(AppRun.Servers.port("SERVER_URL_BACKUP"));
        try {
            servers.booking.stop();
            AppRun.waitUntil("the backup probed and selected", () -> backup.monitorProbes() > 0
                    && Config.getServletUrl().equals(backup.url() + "/jlimowsjson"));
        } finally {
            servers.booking = BookingServerStandIn.start(AppRun.Servers.port("SERVER_URL"));
            backup.stop();
        }
        AppRun.waitUntil("the server probed and selected again", () -> servers.booking.monitorProbes() > 0
                && Config.getServletUrl().equals(primary + "/jlimowsjson"));
    }
}
