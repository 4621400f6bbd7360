package com.sellarel.jlimomapprototype.translator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.sellarel.jlimomapprototype.AppRun;
import com.sellarel.jlimomapprototype.activity.DrawerJobs;
import com.sellarel.jlimomapprototype.R;
import com.sellarel.jlimomapprototype.activity.SettingsActivity;
import com.sellarel.jlimomapprototype.activity.launcher.LauncherActivity;
import com.sellarel.jlimomapprototype.activity.reservation.ReservationActivity2;
import com.sellarel.jlimomapprototype.translator.TranslatorFactory;
import com.sellarel.ws.obj.Ws_Language;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** A language chosen in Settings is shown by the Tr* views; phrases it lacks are reported to the server. */
@RunWith(RobolectricTestRunner.class)
public class TranslationJobTest {
    @ClassRule
    public static final AppRun.Servers servers = new AppRun.Servers();

    @Rule
    public final AppRun.NewProcess newProcess = new AppRun.NewProcess();

    /** TranslatorFactory keeps its manager, with the context of the test that made it, in a static field. */
    @Before
    public void freshTranslationManager() throws Exception {
        Field f = TranslatorFactory.class.getDeclaredField("managerInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void spanishChosenInSettingsIsShownAndUntranslatedPhrasesReported() {
        chooseSpanish(AppRun.startToMainScreen());
    }

    /**
     * A server message at the first start shows a dialog of Tr* views before the translations are
     * loaded: the translation manager exists by then, and must take them in when they arrive.
     */
    @Test
    public void translationsLoadedAfterTheManagerWasMadeAreShown() {
        servers.booking.initParam().addProperty("serverMessage", "Welcome");
        try {
            LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            AppRun.waitUntil("the server message", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.q_dlg_no_btn).performClick();
            AppRun.waitUntil("the main screen", () -> shadowOf(launcher).peekNextStartedActivity() != null);
            chooseSpanish(AppRun.follow(launcher));
        } finally {
            servers.booking.initParam().remove("serverMessage");
        }
    }

    private void chooseSpanish(ReservationActivity2 main) {
        SettingsActivity settings = DrawerJobs.openFromDrawer(main, "Settings");

        Spinner languages = (Spinner) settings.findViewById(R.id.activity_setting_lang_spinner);
        int es = -1;
        for (int i = 0; i < languages.getAdapter().getCount(); i++) {
            if ("ES".equals(((Ws_Language) languages.getAdapter().getItem(i)).getCode())) {
                es = i;
            }
        }
        assertTrue("Español offered", es > 0);
        languages.setSelection(es);

        // the main screen's drawer, behind, shows the Spanish of its menu
        ListView menu = (ListView) main.findViewById(R.id.menu_drawer_listview);
        AppRun.waitUntil("the menu in Spanish", () -> AppRun.texts(menu).containsAll(java.util.Arrays.asList("Mis viajes", "Ajustes", "Perfil")));
        // a phrase the server has no Spanish for is shown as is and reported
        assertTrue(AppRun.texts(settings.getWindow().getDecorView()).contains("Language"));
        AppRun.waitUntil("Language reported untranslated", () -> servers.booking.languageFeedback().stream()
                .anyMatch(f -> f.code.equals("ES") && f.phrase.equals("Language")));
        assertEquals(0, servers.booking.languageFeedback().stream().filter(f -> f.phrase.equals("My rides")).count());
    }
}
