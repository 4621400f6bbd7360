/*
 * Drives the Debug screen through one shared log file, so the steps must run in order. The app
 * starts with logging on, and the test turns on writing to file. It then reopens Debug to find the
 * file, opens and closes its contents, shares it zipped and deletes it. The list must be empty
 * before the switch is turned on. The zip check and the deletion reuse the name and text captured
 * earlier. DrawerJobs opens each screen from the drawer and draws frames so that the drawer and
 * the log card can change what is shown.
 */
package com.sellarel.jlimomapprototype.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.Config;
import com.sellarel.jlimomapprototype.JLimoMapPrototype;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Debug screen, in the drawer when Config.ENABLE_LOGS is on: write logs to file, list,
 * view, delete, and share a log zipped through the FileProvider.
 * <p>
 * Config.ENABLE_LOGS is the developer's switch, and Logger reads it once when it loads, while the
 * app starts: the test runs the app built with it on (AppWithLogs).
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = DebugLogsJobTest.AppWithLogs.class)
public class DebugLogsJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** The app with Config.ENABLE_LOGS on before anything logs. */
    public static class AppWithLogs extends JLimoMapPrototype {
        static {
            // Set in a static initializer so the value is already true when the application class
            // loads and Logger reads it. Setting it inside the test would come after the app has
            // started.
            Config.ENABLE_LOGS = true;
        }
    }

    @Test
    public void theAppsLogIsWrittenListedViewedSharedZippedAndDeleted() throws Exception {
        ReservationActivity2 main = AppRun.startToMainScreen();
        // The Debug item appears only while the switch is on, so this line also confirms that
        // AppWithLogs took effect.
        assertTrue(DrawerJobs.drawerItems(main).contains("Debug"));
        DebugActivity debug = DrawerJobs.openFromDrawer(main, "Debug");
        SwitchCompat write = (SwitchCompat) debug.findViewById(R.id.debug_activity_write_logs_to_file_switchcompat);
        // A fresh process starts with writing off and no log files, and the later wait for exactly
        // one row relies on that.
        assertFalse(write.isChecked());
        assertEquals(0, ((ListView) debug.findViewById(R.id.debug_activity_files_list_view)).getAdapter().getCount());
        // The click toggles the switch, and DeviceUtils then reports the stored setting, read with
        // the activity as context.
        write.performClick();
        assertTrue(DeviceUtils.isWriteLogToFile(debug));

        // back to the main screen, then Debug again: it lists the log the app has written since
        debug.onBackPressed();
        final DebugActivity again = DrawerJobs.openFromDrawer(main, "Debug");
        final ListView files = (ListView) again.findViewById(R.id.debug_activity_files_list_view);
        // The rows may appear only after the screen opens, so the test waits for exactly one
        // instead of reading the list at once.
        AppRun.waitUntil("the log file listed", () -> files.getChildCount() == 1);
        String log = name(files, 0);
        // The name is a date, a T, hours and minutes, then .log, with no seconds.
        assertTrue(log, log.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d\\.log"));

        // view
        files.getChildAt(0).performClick();
        final View card = again.findViewById(R.id.display_log_file_card_view);
        // On each poll drawn() draws one frame, as a device would, before the card's visibility is
        // read; it always returns true.
        AppRun.waitUntil("the log shown", () -> DrawerJobs.drawn(again) && card.getVisibility() == View.VISIBLE);
        assertEquals(log, ((TextView) again.findViewById(R.id.card_view_file_name_debug_activity)).getText().toString());
        String shown = ((TextView) again.findViewById(R.id.card_view_debug_activity_text_view)).getText().toString();
        // Logger's lines: "[HH:mm:ss.SSS] Label : text"
        assertTrue(shown, shown.matches("(?s)\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\w+ : .*\n"));
        again.findViewById(R.id.close_card_button_debug_activity).performClick();
        AppRun.waitUntil("the log closed", () -> DrawerJobs.drawn(again) && card.getVisibility() == View.GONE);

        // share zipped
        ((SwitchCompat) again.findViewById(R.id.debug_activity_zip_files_when_send)).setChecked(true);
        // With the zip switch on, the row's send button shares a zip of the log instead of the raw
        // file.
        files.getChildAt(0).findViewById(R.id.send_image_button_debug_activity).performClick();
        // The share arrives as a chooser that wraps an ACTION_SEND, whose stream is a content URI
        // from the app's FileProvider with .zip in place of .log.
        Intent chooser = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.sellarel.jlimomapprototype.fileprovider", uri.getAuthority());
        assertEquals("/log/" + log.replace(".log", ".zip"), uri.getPath());
        // the file the provider's "log" path (files-path log/) names
        try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(new File(again.getFilesDir(), uri.getPath())))) {
            ZipEntry entry = zip.getNextEntry();
            assertNotNull(entry);
            assertEquals(log, entry.getName());
            // The zip holds one entry named after the log. startsWith allows for lines logged
            // after the card was read.
            assertTrue(read(zip).startsWith(shown));
        }

        // delete, after the confirmation
        files.getChildAt(0).findViewById(R.id.remove_image_button_debug_activuty).performClick();
        // Removing asks for confirmation first, and only the positive button goes on to delete the
        // file.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The test waits for the adapter to empty, then checks that the file itself is gone from
        // files/log.
        AppRun.waitUntil("the deleted log gone from the list", () -> files.getAdapter().getCount() == 0);
        assertFalse(new File(again.getFilesDir(), "log/" + log).exists());
    }

    /**
     * Reads a row's file name from its text view; getChildAt returns only rows that are laid out.
     */
    private static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.text_view_debug_activity)).getText().toString();
    }

    /**
     * Reads the stream into memory in 4 KB chunks and decodes it as UTF-8. On a ZipInputStream,
     * reading stops at the end of the current entry.
     */
    private static String read(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
