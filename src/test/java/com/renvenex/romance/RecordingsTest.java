/*
 * Tests for the recordings screen, opened directly with the extras the main screen passes, against
 * the recordings list served locally. The list loads asynchronously, so each test idles the main
 * looper until the adapter holds its five rows. Playback goes through MediaService: a row tap or a
 * button click queues a service intent. TestHost.deliverServiceIntents hands that intent to the
 * service before the state, notification and icons are checked.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.BASE;
import static com.renvenex.romance.TestHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MediumServer;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private MediumServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        // These static fields outlive a test in the same JVM, so they are cleared to keep an
        // earlier test's recording from showing as current.
        AppUtils.nowPlaying = null;
        AppUtils.pendingMediaId = null;
        // The screen binds to MediaService, so a service must exist before the screen opens.
        TestHost.createService();
    }

    private static ActivityController<ActiGrabaciones> open() {
        Intent intent = new Intent(TestHost.app(), ActiGrabaciones.class)
                .putExtra("idMedio", "romance-fm")
                .putExtra("nombreMedio", "Romance FM")
                .putExtra("grabURL", BASE + "/grabaciones.json")
                .putExtra("logoGrande", BASE + "/logo.png");
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(ActiGrabaciones.class, intent).setup();
    }

    private static ListView list(ActiGrabaciones screen) {
        return screen.findViewById(R.id.listaGrabaciones);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheEntriesUnderTheirDateHeaders() {
        ActiGrabaciones screen = open().get();
        ListView list = list(screen);
        idleUntil(() -> list.getAdapter().getCount() == 5);
        // 0 marks a date header row and 1 a recording row: two dates, with two recordings under
        // the first and one under the second.
        int[] types = {0, 1, 1, 0, 1};
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i], list.getAdapter().getItemViewType(i));
        View header = list.getAdapter().getView(0, null, list);
        // The header text comes from AppUtils.formatDate, so the expected value is formatted the
        // same way the screen formats it.
        assertEquals(AppUtils.formatDate(screen, "12/14/2026 09:00:00 AM"), text(header, R.id.titulo_categoria));
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("Mañanas románticas", text(first, R.id.tituloItem));
        assertEquals("09:00 - 11:00", text(first, R.id.subtituloItem));
        // The first row under a header hides its divider; later rows under the same header show
        // one.
        assertEquals(View.GONE, first.findViewById(R.id.divisor).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.divisor).getVisibility());
    }

    @Test
    public void failedListShowsTheCentreMessageAndRetries() {
        // The failure lasts until reset, so the first load ends in the centre message.
        server.fail("/grabaciones.json");
        ActiGrabaciones screen = open().get();
        View centre = screen.findViewById(R.id.contenidoCentro);
        idleUntil(() -> centre.getVisibility() == View.VISIBLE);
        assertTrue(((TextView) screen.findViewById(R.id.txtCentro)).getText().toString()
                .startsWith(screen.getString(R.string.error_carga_contenido)));

        // Clearing the failure lets the reload from the retry button succeed, after which the
        // centre message hides again.
        server.reset();
        screen.findViewById(R.id.btnCentro).performClick();
        idleUntil(() -> list(screen).getAdapter().getCount() == 5);
        assertEquals(View.INVISIBLE, centre.getVisibility());
    }

    @Test
    public void savedListIsKeptAcrossARecreate() {
        ActivityController<ActiGrabaciones> controller = open();
        idleUntil(() -> list(controller.get()).getAdapter().getCount() == 5);
        // Failing the request after the first load shows that the recreated screen takes its rows
        // from saved state, not from a new fetch.
        server.fail("/grabaciones.json");
        controller.recreate();
        ActiGrabaciones screen = controller.get();
        assertEquals(5, list(screen).getAdapter().getCount());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.contenidoCentro).getVisibility());
    }

    @Test
    public void recordingPlaysPausesAndResumes() {
        // The player will report this duration for the file.
        TestHost.registerStream(BASE + "/grabaciones/102.mp3", 125000);
        ActiGrabaciones screen = open().get();
        ListView list = list(screen);
        idleUntil(() -> list.getAdapter().getCount() == 5);
        // Position 2 is the second recording under the first date; the view is null because only
        // the position and id are used.
        list.performItemClick(null, 2, 2);
        TestHost.deliverServiceIntents();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.reproductor).getVisibility());
        assertEquals("Boleros de siempre", ((TextView) screen.findViewById(R.id.tituloRepro)).getText().toString());
        // 125000 ms is 125 s, which is two minutes and five seconds, shown as 02:05.
        assertEquals("02:05", ((TextView) screen.findViewById(R.id.tiempoTotalRepro)).getText().toString());
        assertEquals(PlayerState.reproduciendo, MediaService.playerState);
        // The id joins the idMedio extra with the recording's number.
        assertEquals("romance-fm-102", AppUtils.nowPlaying.id);

        // The service runs in the foreground; tapping its notification returns to this screen,
        // flagged as coming from the service.
        Notification shown = shadowOf(TestHost.service.get()).getLastForegroundNotification();
        assertEquals("Boleros de siempre", shadowOf(shown).getContentTitle().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ActiGrabaciones.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("desdeServicio", false));

        screen.findViewById(R.id.btnPlayPauseRepro).performClick();
        TestHost.deliverServiceIntents();
        assertEquals(PlayerState.pausado, MediaService.playerState);
        // The button's icon is compared pixel by pixel with the play drawable, since the paused
        // state shows play.
        Bitmap icon = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iconoPlayPauseRepro)).getDrawable()).getBitmap();
        assertTrue(icon.sameAs(((BitmapDrawable) ContextCompat.getDrawable(screen, R.drawable.ic_play)).getBitmap()));
        // A second click resumes the same recording.
        screen.findViewById(R.id.btnPlayPauseRepro).performClick();
        TestHost.deliverServiceIntents();
        assertEquals(PlayerState.reproduciendo, MediaService.playerState);
    }
}
