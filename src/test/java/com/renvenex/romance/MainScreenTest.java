/*
 * Tests for the main screen, each launched through TestHost.launchMain. That helper creates and
 * binds MediaService, runs the splash against the local server and builds the ActiPrincipal from
 * the intent the splash started. Drawer entries are picked with TestHost.choose, and then the
 * fragment in the content container and the toolbar title are checked. Several tests first serve
 * an edited copy of the config file so the launch reads other values; the edits are plain string
 * replacements and only take effect while the config text matches them exactly. Playback tests
 * hand over the queued service intents before reading MediaService state.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.BASE;
import static com.renvenex.romance.TestHost.choose;
import static com.renvenex.romance.TestHost.launchMain;
import static com.renvenex.romance.TestHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.MediumServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Reset by TestHost.server before each test, so a config served with changes does not carry
     * into the next test.
     */
    private MediumServer server;
    /**
     * The unaltered config text; tests edit a copy and serve it under the config path.
     */
    private String config;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        config = TestHost.config();
    }

    private static Menu menu(ActiPrincipal main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    private static String title(ActiPrincipal main) {
        return ((Toolbar) main.findViewById(R.id.barra_herramientas)).getTitle().toString();
    }

    /**
     * The fragment currently in the content container, or null when none has been attached.
     */
    private static Fragment shown(ActiPrincipal main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.contenedor_fragmento);
    }

    @Test
    public void drawerListsSectionsAndEachOpensItsScreen() {
        ActiPrincipal main = launchMain().get();
        Menu menu = menu(main);
        // Order matters: each title is compared with the menu item at the same position, and the
        // size check first rules out extra entries.
        String[] expected = {"ESCUCHAR", "CONTACTO", "PROGRAMAS GRABADOS", "NOTICIAS", "PROGRAMACIÓN", "EVENTOS", "AJUSTES", "INFORMACIÓN"};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], menu.getItem(i).getTitle().toString());
        assertEquals("ROMANCE FM", title(main));
        assertTrue(shown(main) instanceof HomeFragment);

        choose(main, R.id.nav_contacto);
        assertTrue(shown(main) instanceof ContactFragment);
        assertEquals("CONTACTO", title(main));
        choose(main, R.id.nav_config);
        assertTrue(shown(main) instanceof ConfigFragment);
        assertEquals("AJUSTES", title(main));
        choose(main, R.id.nav_info);
        assertTrue(shown(main) instanceof InfoFragment);
        choose(main, R.id.nav_home);
        assertTrue(shown(main) instanceof HomeFragment);
        assertEquals("ROMANCE FM", title(main));

        // The recordings entry starts a separate activity rather than swapping the fragment, so
        // its intent is read from the started queue; nextStarted also removes it from that queue.
        choose(main, R.id.nav_grabaciones);
        Intent recordings = nextStarted(main);
        assertEquals(ActiGrabaciones.class.getName(), recordings.getComponent().getClassName());
        assertEquals("romance-fm", recordings.getStringExtra("idMedio"));
        assertEquals(BASE + "/grabaciones.json", recordings.getStringExtra("grabURL"));
    }

    @Test
    public void socialButtonsShowForValidUrlsAndOpenThem() {
        ActiPrincipal main = launchMain().get();
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        // The served config decides which social buttons show; a button without a usable link
        // stays GONE.
        assertEquals(View.VISIBLE, header.findViewById(R.id.btn_facebook).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.btn_twitter).getVisibility());
        header.findViewById(R.id.btn_instagram).performClick();
        Intent opened = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(BASE + "/instagram", opened.getDataString());
    }

    @Test
    public void disabledMenuLocksTheDrawer() {
        // If the config text does not contain this exact key and value, replace changes nothing
        // and the lock-mode assertion fails.
        server.serve("/config.json", config.replace("\"habilitar_menu\": \"true\"", "\"habilitar_menu\": \"false\""));
        ActiPrincipal main = launchMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
        assertEquals(0, menu(main).size());
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void drawerOpensOnFirstLaunchOnly() {
        // Preferences persist between the two launches within this test, so the second launch sees
        // that the drawer was already shown.
        AppUtils.putBooleanPref(TestHost.app(), "ANIMACIONES", false);
        ActiPrincipal first = launchMain().get();
        // The drawer opens after a delay, so the looper is advanced by one second of virtual time
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((DrawerLayout) first.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        ActiPrincipal second = launchMain().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
    }

    @Test
    public void whatsappContactOpensWaMeInsteadOfTheForm() {
        // Inserts a whatsapp key just before habilitar_menu, which keeps the JSON valid.
        server.serve("/config.json", config.replace("\"habilitar_menu\"", "\"whatsapp\": \"+54 9 11-2345\", \"habilitar_menu\""));
        ActiPrincipal main = launchMain().get();
        // With a number configured, the second drawer entry is retitled for WhatsApp.
        assertEquals("CONTACTO POR WHATSAPP", menu(main).getItem(1).getTitle().toString());
        choose(main, R.id.nav_contacto);
        Intent opened = nextStarted(main);
        // Only the digits of the number are kept: the plus sign, spaces and dash are dropped
        // before it goes into the wa.me link, which is followed by a prefilled text.
        assertEquals("https://wa.me/549112345?text=V\u00eda App: ", opened.getData().toString());
        // The contact form is not shown; the home fragment stays in place.
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void webSectionLoadsItsUrlAndBadUrlReportsError() {
        ActiPrincipal main = launchMain().get();
        choose(main, R.id.nav_iframe);
        Fragment section = shown(main);
        assertTrue(section instanceof WebPageFragment);
        assertEquals("NOTICIAS", title(main));
        assertEquals(BASE + "/noticias.html", shadowOf((WebView) section.getView()).getLastLoadedUrl());
        // The progress wheel stays visible while the page is loading.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rueda_progreso_principal).getVisibility());

        // A fragment built by hand with a non-URL argument and committed with commitNow, so its
        // view exists before the checks.
        WebPageFragment bad = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString("URL_PAGINA", "no es una url");
        bad.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contenedor_fragmento, bad).commitNow();
        assertNull(shadowOf(bad.getView() == null ? null : (WebView) bad.getView()).getLastLoadedUrl());
        // When the URL is rejected, nothing is loaded and the wheel is hidden.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rueda_progreso_principal).getVisibility());
    }

    @Test
    public void webSectionKeepsItsPageAcrossRotationWithoutTheOldScreen() {
        ActivityController<ActiPrincipal> controller = launchMain();
        ActiPrincipal first = controller.get();
        choose(first, R.id.nav_iframe);
        View page = shown(first).getView();
        // recreate runs a configuration change: it destroys the first activity and builds a new
        // one.
        controller.recreate();
        // The same WebView instance is reattached, so the page is not reloaded.
        assertSame(page, shown(controller.get()).getView());
        Context context = page.getContext();
        // Walks the chain of wrapped contexts and stops at the first activity if that activity
        // appears anywhere in it; reaching it would mean the kept view still holds the destroyed
        // screen.
        while (context instanceof ContextWrapper && context != first)
            context = ((ContextWrapper) context).getBaseContext();
        assertNotSame(first, context);
    }

    @Test
    public void videoButtonOpensTheStreamFullScreen() {
        ActiPrincipal main = launchMain().get();
        View video = main.findViewById(R.id.btn_video_repro);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.performClick();
        Intent opened = nextStarted(main);
        assertEquals(ActiVideo.class.getName(), opened.getComponent().getClassName());
        // The video screen receives the same stream URL that the splash passed on as stream_url.
        assertEquals(BASE + "/vivo.mp3", opened.getStringExtra("URL_VIDEO"));
    }

    @Test
    public void playerBarPlaysAndStopsTheLiveStream() {
        // Autoplay is turned off so playback starts only from the button; the stream is registered
        // so that Robolectric's player has media info for that URL.
        AppUtils.putBooleanPref(TestHost.app(), "AUTOPLAY", false);
        TestHost.registerStream(BASE + "/vivo.mp3", 60000);
        ActiPrincipal main = launchMain().get();
        TestHost.deliverServiceIntents();
        TextView subtitle = main.findViewById(R.id.subtitulo_repro);
        assertFalse(MediaService.isPlaying());

        main.findViewById(R.id.play_pause_repro).performClick();
        TestHost.deliverServiceIntents();
        assertEquals(main.getString(R.string.reproduciendo_msj), subtitle.getText().toString());
        assertTrue(MediaService.isPlaying());

        // While the stream plays, pressing back does not finish the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.findViewById(R.id.play_pause_repro).performClick();
        TestHost.deliverServiceIntents();
        assertEquals(main.getString(R.string.desconectado_msj), subtitle.getText().toString());
        assertFalse(MediaService.isPlaying());
    }

    @Test
    public void autoplayStartsTheStreamOnLaunch() {
        // AUTOPLAY is left at its default, which these assertions show starts playback on launch.
        TestHost.registerStream(BASE + "/vivo.mp3", 60000);
        ActiPrincipal main = launchMain().get();
        TestHost.deliverServiceIntents();
        assertTrue(MediaService.isPlaying());
        assertEquals(main.getString(R.string.reproduciendo_msj),
                ((TextView) main.findViewById(R.id.subtitulo_repro)).getText().toString());
    }
}
