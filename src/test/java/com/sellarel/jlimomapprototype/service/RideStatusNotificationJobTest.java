/*
 * Checks, under Robolectric, that ReservationMonitorService turns ride status changes on the
 * booking server into notifications posted under each ride's job id, and that tapping one opens
 * ReservationActivity2 on that ride. Each test signs in with a ride through EarlierSession, starts
 * the main screen on it, and then pauses and stops that screen. Only after that does it create and
 * start the service. Notifications are awaited by job id and text, their content intent is sent,
 * and the started activity is built from that intent. tearDown shuts down the service's executor,
 * destroys the service and signs out.
 */
package com.sellarel.jlimomapprototype.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.EarlierSession;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.ScheduledExecutorService;

/** ReservationMonitorService posts a notification per new ride status; tapping it opens the ride. */
@RunWith(RobolectricTestRunner.class)
public class RideStatusNotificationJobTest {
    /**
     * Shared by every test of the class; the tests read and change the booking server's rides
     * through it.
     */
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    /**
     * Applied around every test, unlike the class-wide servers.
     */
    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /**
     * Set by each test; tearDown signs it out when present.
     */
    private EarlierSession session;
    /**
     * Null until a test builds the service; tearDown uses it to reach the service's executor.
     */
    private ServiceController<ReservationMonitorService> service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            // the service's own poller lives on after onDestroy: stop it so that it polls no later test
            Field f = ReservationMonitorService.class.getDeclaredField("executor");
            // The field is private, so access must be lifted before it is read.
            f.setAccessible(true);
            ((ScheduledExecutorService) f.get(service.get())).shutdownNow();
            service.destroy();
        }
        if (session != null) {
            session.signOut();
        }
    }

    /** The app started on the active ride, then the user left it: the monitor runs in the background. */
    private void rideInTheBackground(String phone) throws Exception {
        // Puts one ride on the booking server for this customer; session.jobId holds its id for
        // the waits and checks below.
        session = EarlierSession.signedInWithARide(servers.booking, phone);
        leftAfterStartingOn(session.jobId);
        // Created and started with flags 0 and start id 1 only once the activity is stopped, so
        // the service runs while the app is in the background.
        service = Robolectric.buildService(ReservationMonitorService.class).create().startCommand(0, 1);
    }

    /** The app started (the launcher keeps the active ride on the device) on that ride, then left. */
    private void leftAfterStartingOn(int jobId) {
        ReservationActivity2 main = AppRun.startToMainScreen();
        // Fails early if the app did not open on the expected ride.
        assertEquals(jobId, main.getReservation().getJobId());
        // Pause and then stop, in the order Android uses, leave the activity in the background
        // without finishing it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
    }

    private Notification waitForNotification(String text) {
        return waitForNotification(session.jobId, text);
    }

    /**
     * The notification is looked up by the job id as its id, so two rides are expected to give two
     * separate notifications.
     */
    private Notification waitForNotification(int jobId, String text) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppRun.waitUntil("the notification \"" + text + "\" of ride " + jobId, () -> {
            Notification n = shadowOf(nm).getNotification(jobId);
            // A prefix match, since the text may go on, as with the car number after "Car #".
            return n != null && String.valueOf(shadowOf(n).getContentText()).startsWith(text);
        });
        // Read again after the wait, which returns the notification under that id at that moment.
        return shadowOf(nm).getNotification(jobId);
    }

    /** Taps the notification and builds the screen it starts. */
    private ReservationActivity2 tap(Notification n) throws Exception {
        // Robolectric records the activity this pending intent starts instead of launching it.
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(ReservationActivity2.class.getName(), started.getComponent().getClassName());
        // Built from the very intent that was started, so the extras the notification carried
        // decide which ride the screen shows.
        return Robolectric.buildActivity(ReservationActivity2.class, started).setup().get();
    }

    @Test
    public void carAssignedIsNotifiedAndTheNotificationOpensTheRide() throws Exception {
        rideInTheBackground("2125550301");
        Notification n = waitForNotification("Your driver is on the way - Car #");
        assertEquals("Ride #" + session.jobId + " ", String.valueOf(shadowOf(n).getContentTitle()));
        // The ride's status on the booking server must agree with the text just shown.
        assertEquals("CAR_ASSIGNED", servers.booking.rides().stream().filter(r -> r.job.getJobId() == session.jobId)
                .findFirst().get().status());
        ReservationActivity2 opened = tap(n);
        assertEquals(session.jobId, opened.getReservation().getJobId());
    }

    /** Two rides: the app started on the first, later on the second; each ride's notification opens that ride. */
    @Test
    public void eachRidesNotificationOpensItsOwnRide() throws Exception {
        session = EarlierSession.signedInWithARide(servers.booking, "2125550303");
        leftAfterStartingOn(session.jobId);
        // A second ride in the same session; the app is started on it as well, so both rides have
        // been on the device.
        int second = session.anotherRide(servers.booking);
        leftAfterStartingOn(second);
        // A single service is started after both rides, and the test expects a notification for
        // each.
        service = Robolectric.buildService(ReservationMonitorService.class).create().startCommand(0, 1);
        Notification first = waitForNotification(session.jobId, "Your driver is on the way");
        Notification other = waitForNotification(second, "Your driver is on the way");
        // Each tap must open the ride whose id the notification was posted under, not only the
        // latest ride.
        assertEquals(session.jobId, tap(first).getReservation().getJobId());
        assertEquals(second, tap(other).getReservation().getJobId());
    }

    /** A cancelled ride's notification carried its job id under ReservationActivity's key. */
    @Test
    public void cancelledRideNotificationOpensThatRide() throws Exception {
        rideInTheBackground("2125550302");
        // The first status is awaited before the ride is cancelled, so the cancellation is a later
        // change for the service to see.
        waitForNotification("Your driver is on the way");
        // The cancel is set directly in the booking server's state, and the service picks it up on
        // its next poll.
        servers.booking.rides().stream().filter(r -> r.job.getJobId() == session.jobId).findFirst().get().cancelled = true;
        // Posted under the same job id, so this notification replaces the earlier one in the
        // NotificationManager.
        Notification n = waitForNotification("Ride is canceled");
        ReservationActivity2 opened = tap(n);
        assertEquals(session.jobId, opened.getReservation().getJobId());
    }
}
