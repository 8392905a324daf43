/*
 * Tests for the splash screen ActiInicio, which fetches the config from the local server. It then
 * either starts ActiPrincipal with the config's values as extras or shows a dialog. Each test
 * launches it as the launcher would, waits on the main looper for the network answer, and then
 * reads the started intent or the shown dialog. Dialog buttons are clicked and the looper idled,
 * so the click handlers have run before the checks.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.MediumServer;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private MediumServer server;
    private String config;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        config = TestHost.config();
    }

    private ActiInicio launch() {
        return Robolectric.buildActivity(ActiInicio.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static AlertDialog waitForDialog() {
        // Waits until a dialog exists and is showing, since the dialog appears only after the
        // network answer.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles so that work posted by the click handler runs before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void configOpensMainScreenWithItsValues() {
        ActiInicio splash = launch();
        // peek leaves the intent queued, so getNextStartedActivity can take it next.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActiPrincipal.class.getName(), next.getComponent().getClassName());
        assertEquals("romance-fm", next.getStringExtra("medio"));
        assertEquals("Romance FM", next.getStringExtra("titulo"));
        assertEquals(TestHost.BASE + "/vivo.mp3", next.getStringExtra("stream_url"));
        assertEquals(TestHost.BASE + "/grabaciones.json", next.getStringExtra("grabaciones_url"));
        assertTrue(next.getBooleanExtra("video", false));
        assertTrue(next.getBooleanExtra("grabaciones", false));
        assertTrue(next.getBooleanExtra("habilitar_menu", false));
        // The served config has no whatsapp key, so no such extra is passed.
        assertNull(next.getStringExtra("whatsapp"));
        // The splash finishes itself after handing over to the main screen.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void missingOrBlankRequiredKeyShowsError19() {
        // The regex replaces the stream_url value with two spaces, so a blank value is treated
        // like a missing one.
        server.serve("/config.json", config.replaceFirst("\"stream_url\": \"[^\"]*\",", "\"stream_url\": \"  \","));
        ActiInicio splash = launch();
        assertEquals("ERROR_FORMATO_JSON", message(waitForDialog()));
        // No screen is started while the error shows.
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void failedRequestRetriesWithAlternateUrl() {
        // The failure is not cleared before the retry, yet the retry still gets a config and goes
        // on to the main screen.
        server.fail("/config.json");
        ActiInicio splash = launch();
        AlertDialog dialog = waitForDialog();
        assertTrue(message(dialog).startsWith(splash.getString(R.string.error_json_txt)));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals("romance-fm", shadowOf(splash).getNextStartedActivity().getStringExtra("medio"));
    }

    @Test
    public void failedRequestExitFinishes() {
        server.fail("/config.json");
        ActiInicio splash = launch();
        // The negative button exits: the splash finishes and starts nothing.
        click(waitForDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void newerVersionShowsUpdatePromptAndLaterGoesOn() {
        // Raising latest_version in the served config makes the update prompt appear before
        // anything starts.
        server.serve("/config.json", config.replace("\"latest_version\": 1", "\"latest_version\": 3"));
        ActiInicio splash = launch();
        AlertDialog dialog = waitForDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.actualizacion_alerta).getVisibility());
        assertNull(shadowOf(splash).peekNextStartedActivity());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Declining still records the new version in the VERSION preference (the read defaults to
        // 1 when unset), and startup then goes on to the main screen.
        assertEquals(3L, (long) AppUtils.getPrefLong(splash, "VERSION", 1));
        assertEquals(ActiPrincipal.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateButtonOpensStoreAndFinishes() {
        server.serve("/config.json", config.replace("\"latest_version\": 1", "\"latest_version\": 3"));
        ActiInicio splash = launch();
        waitForDialog().findViewById(R.id.btnActualizacion).performClick();
        // The update button opens the store page for this package and ends the splash instead of
        // going on.
        assertEquals("market://details?id=com.renvenex.romance",
                shadowOf(splash).getNextStartedActivity().getDataString());
        assertEquals(3L, (long) AppUtils.getPrefLong(splash, "VERSION", 1));
        assertTrue(splash.isFinishing());
    }
}
