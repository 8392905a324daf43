/*
 * Drives the settings screen of the main activity and checks that each row and switch writes its
 * preference and that the auto-stop row both stores its period and sends it to MediaService. setUp
 * turns animations off before launching, opens settings, and drains the service intents already
 * queued so that each test sees only the ones it causes. openSettings can be called again to
 * rebuild the screen from what was stored.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private ActiPrincipal main;

    @Before
    public void setUp() throws Exception {
        TestHost.server();
        // Without animations the auto-stop text changes at once.
        AppUtils.putBooleanPref(TestHost.app(), "ANIMACIONES", false);
        main = launchMain().get();
        openSettings();
        // Empties the queue of started services, so the auto-stop test below can count exactly one
        // intent per click.
        while (shadowOf(main.getApplication()).getNextStartedService() != null) { }
    }

    /**
     * Going through home first makes the settings screen build again; the second call in the
     * switches test relies on this to show stored values.
     */
    private void openSettings() {
        TestHost.choose(main, R.id.nav_home);
        TestHost.choose(main, R.id.nav_config);
    }

    private boolean pref(String key) {
        // Defaults to true, so a false result means the row really stored false.
        return AppUtils.getPrefBoolean(main, key, true);
    }

    @Test
    public void switchesAndRowsStoreTheirPreferences() {
        // These preferences start on, so one click on each row turns it off.
        main.findViewById(R.id.contenedor_config_autoplay).performClick();
        main.findViewById(R.id.contenedor_config_auricular).performClick();
        ((SwitchCompat) main.findViewById(R.id.switch_config_notiPush)).setChecked(false);
        // ANIMACIONES starts off here (setUp), so its row turns it on.
        main.findViewById(R.id.contenedor_config_anim).performClick();
        assertFalse(pref("AUTOPLAY"));
        assertFalse(pref("DETENER_AURICULAR"));
        assertFalse(pref("NOTIFICACIONES_PUSH"));
        assertTrue(pref("ANIMACIONES"));

        // Reopening shows that the switches are read back from the stored preferences, not kept
        // from the earlier screen.
        openSettings();
        assertFalse(((SwitchCompat) main.findViewById(R.id.switch_config_autoplay)).isChecked());
        assertFalse(((SwitchCompat) main.findViewById(R.id.switch_config_notiPush)).isChecked());
        assertTrue(((SwitchCompat) main.findViewById(R.id.switch_config_anim)).isChecked());
    }

    @Test
    public void autoStopStepsThroughItsPeriodsAndTellsTheService() {
        TextView label = main.findViewById(R.id.descripcion_config_autostop);
        assertEquals("Nunca", label.getText().toString());
        // Each click moves one step; after one hour it wraps to Nunca, stored as 0.
        String[] shown = {"Después de 5 min", "Después de 10 min", "Después de 15 min", "Después de 20 min",
                "Después de 30 min", "Después de 1 h", "Nunca"};
        long[] periods = {5, 10, 15, 20, 30, 60, 0};
        for (int i = 0; i < shown.length; i++) {
            main.findViewById(R.id.contenedor_config_autostop).performClick();
            assertEquals(shown[i], label.getText().toString());
            // Stored in milliseconds: 5 minutes is 300000, Nunca is 0.
            assertEquals(periods[i] * 60000, (long) AppUtils.getPrefLong(main, "AUTOSTOP", -1));
            Intent sent = shadowOf(main.getApplication()).getNextStartedService();
            assertEquals("com.renvenex.romance.accionAutoStop", sent.getAction());
            assertEquals(periods[i] * 60000, sent.getLongExtra("com.renvenex.romance.temporizador", -1));
        }
        // Seven clicks sent exactly seven intents, with none left over.
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
    }

    @Test
    public void leavingDuringTheFadeKeepsTheAppRunning() {
        // With animations on, the click starts the fade of the label; choosing home leaves in the
        // middle of it.
        AppUtils.putBooleanPref(main, "ANIMACIONES", true);
        main.findViewById(R.id.contenedor_config_autostop).performClick();
        TestHost.choose(main, R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first step, 5 minutes, is still stored after the fade's time has passed.
        assertEquals(5 * 60000L, (long) AppUtils.getPrefLong(main, "AUTOSTOP", -1));
    }

    @Test
    public void longPressResetsAutoStop() {
        // A click first sets 5 minutes, so the long press has a value to reset.
        main.findViewById(R.id.contenedor_config_autostop).performClick();
        main.findViewById(R.id.contenedor_config_autostop).performLongClick();
        assertEquals("Nunca", ((TextView) main.findViewById(R.id.descripcion_config_autostop)).getText().toString());
        assertEquals(0L, (long) AppUtils.getPrefLong(main, "AUTOSTOP", -1));
    }
}
