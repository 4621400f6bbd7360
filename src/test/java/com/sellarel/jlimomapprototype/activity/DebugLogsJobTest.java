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
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.utils.DeviceUtils;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * J36: the Debug screen, in the drawer when Config.ENABLE_LOGS is on: write logs to file, list,
 * view, delete, and share a log zipped through the FileProvider.
 * <p>
 * Config.ENABLE_LOGS is a plain static field, so the test turns it on before the main screen is
 * built and the drawer shows "Debug". Logger copies it into its own static final when the class
 * is first loaded, which happens while the app starts (before any test code), so Logger itself
 * writes nothing here: the log files are put into filesDir/log the way Logger names and writes them.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugLogsJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void logsAreListedViewedDeletedAndSharedZipped() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "log");
        File older = logFile(dir, "2024-05-01T09:00.log", "[09:00:01.250] LauncherActivity : onCreate was called\n", 1000);
        File newer = logFile(dir, "2024-05-01T09:15.log", "[09:15:02.500] ReservationActivity2 : onResume was called\n", 2000);
        boolean enableLogs = Config.ENABLE_LOGS;
        Config.ENABLE_LOGS = true;
        try {
            ReservationActivity2 main = AppRun.startToMainScreen();
            assertTrue(DrawerJobs.drawerItems(main).contains("Debug"));
            final DebugActivity debug = DrawerJobs.openFromDrawer(main, "Debug");

            SwitchCompat write = (SwitchCompat) debug.findViewById(R.id.debug_activity_write_logs_to_file_switchcompat);
            assertFalse(write.isChecked());
            write.performClick();
            assertTrue(DeviceUtils.isWriteLogToFile(debug));

            final ListView files = (ListView) debug.findViewById(R.id.debug_activity_files_list_view);
            AppRun.waitUntil("the log files listed", () -> files.getChildCount() == 2);
            assertEquals("2024-05-01T09:15.log", name(files, 0));
            assertEquals("2024-05-01T09:00.log", name(files, 1));

            // view
            files.getChildAt(1).performClick();
            final View card = debug.findViewById(R.id.display_log_file_card_view);
            AppRun.waitUntil("the log shown", () -> DrawerJobs.drawn(debug) && card.getVisibility() == View.VISIBLE);
            assertEquals("2024-05-01T09:00.log", ((TextView) debug.findViewById(R.id.card_view_file_name_debug_activity)).getText().toString());
            assertEquals("[09:00:01.250] LauncherActivity : onCreate was called\n",
                    ((TextView) debug.findViewById(R.id.card_view_debug_activity_text_view)).getText().toString());
            debug.findViewById(R.id.close_card_button_debug_activity).performClick();
            AppRun.waitUntil("the log closed", () -> DrawerJobs.drawn(debug) && card.getVisibility() == View.GONE);

            // delete, after the confirmation
            files.getChildAt(1).findViewById(R.id.remove_image_button_debug_activuty).performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppRun.waitUntil("the deleted log gone from the list", () -> files.getAdapter().getCount() == 1);
            assertFalse(older.exists());
            assertTrue(newer.exists());

            // share zipped
            ((SwitchCompat) debug.findViewById(R.id.debug_activity_zip_files_when_send)).setChecked(true);
            AppRun.waitUntil("the list redrawn", () -> files.getChildCount() == 1);
            files.getChildAt(0).findViewById(R.id.send_image_button_debug_activity).performClick();
            Intent chooser = shadowOf(debug).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertEquals("com.sellarel.jlimomapprototype.fileprovider", uri.getAuthority());
            assertEquals("/log/2024-05-01T09:15.zip", uri.getPath());
            // the file the provider's "log" path (files-path log/) names
            try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(new File(debug.getFilesDir(), uri.getPath())))) {
                ZipEntry entry = zip.getNextEntry();
                assertNotNull(entry);
                assertEquals("2024-05-01T09:15.log", entry.getName());
                assertEquals("[09:15:02.500] ReservationActivity2 : onResume was called\n", read(zip));
            }
        } finally {
            Config.ENABLE_LOGS = enableLogs;
        }
    }

    private static File logFile(File dir, String name, String text, long modified) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        f.setLastModified(modified);
        return f;
    }

    private static String name(ListView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.text_view_debug_activity)).getText().toString();
    }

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
