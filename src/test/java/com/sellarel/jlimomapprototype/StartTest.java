package com.sellarel.jlimomapprototype;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.fragment.reservation.ReservationMapFragmentNewUI;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Application, then LauncherActivity, against the stand-ins, up to the main screen.
 * README's start command runs this class; it prints where it got to and writes a picture of the screen.
 * The screen has a phone's density (xxhdpi): MapTargetView2 draws its pin message at a fixed 50 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class StartTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    @Test
    public void launcherOpensTheMainScreenWithTheMap() throws Exception {
        final ReservationActivity2 main = AppRun.startToMainScreen();
        AppRun.waitUntil("the map fragment", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.reservation_fragment) instanceof ReservationMapFragmentNewUI);
        AppRun.waitUntil("the pickup address", () -> AppRun.texts(main.getWindow().getDecorView()).toString().contains("Avenue"));

        View screen = main.getWindow().getDecorView();
        System.out.println("Reached " + main.getClass().getName() + " with "
                + main.getSupportFragmentManager().findFragmentById(R.id.reservation_fragment).getClass().getSimpleName());
        System.out.println("On screen: " + AppRun.texts(screen));
        File png = new File("target/start-screen.png").getAbsoluteFile();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png);

        assertTrue(AppRun.texts(screen).contains("350 5th Avenue"));
        assertTrue(png.length() > 0);
    }
}
