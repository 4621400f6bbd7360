/*
 * Checks that the drawer's Support, About and Terms entries each open the web view screen on the
 * matching page of the booking server, with JavaScript on and the entry's title shown. For each
 * row of the pages table, the test opens the entry from the main screen and compares the loaded
 * URL with the server's base URL plus the row's path. It then fetches that URL itself to check
 * that the served page holds the row's phrase, and finishes the screen before the next row.
 */
package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The Support, About and Terms pages, from the drawer, in WebViewActivity. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void supportAboutAndTermsOpenTheServersPages() throws Exception {
        // The Terms entry depends on this init parameter, so it is set before the app starts and
        // reads its settings.
        servers.booking.initParam().addProperty("showTermsAndConditionsInMobileAppMenu", true);
        ReservationActivity2 main = AppRun.startToMainScreen();
        // Each row holds the title tapped in the drawer and shown on the screen, the path expected
        // on the server, and a phrase the served page contains.
        String[][] pages = {{"Support", "/support.html", "Call the dispatcher"},
                {"About", "/about.html", "Midtown Car Service"},
                {"Terms and Conditions", "/terms.html", "By booking a ride"}};
        for (String[] page : pages) {
            WebViewActivity web = DrawerJobs.openFromDrawer(main, page[0]);
            WebView view = (WebView) web.findViewById(R.id.ww_webview);
            String url = shadowOf(view).getLastLoadedUrl();
            assertEquals(servers.booking.url() + page[1], url);
            assertTrue(view.getSettings().getJavaScriptEnabled());
            assertTrue(AppRun.texts(web.getWindow().getDecorView()).toString(), AppRun.texts(web.getWindow().getDecorView()).contains(page[0]));
            // what the WebView would show: the stand-in serves the page at that address
            try (InputStream in = new URL(url).openStream()) {
                // The "\\A" delimiter makes the Scanner return the whole stream as a single token,
                // so the check covers the full page.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(page[2]));
            }
            // Closes this screen so that the next row starts again from the main screen.
            web.finish();
        }
    }
}
