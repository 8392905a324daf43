/*
 * Launches the main activity against the test server and checks the home screen: the medium's
 * logo, its placeholder when the logo fails, the button that opens the recordings screen with the
 * medium's data, and the share menu item.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.BASE;
import static com.renvenex.romance.TestHost.idleUntil;
import static com.renvenex.romance.TestHost.launchMain;
import static com.renvenex.romance.TestHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.MediumServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private MediumServer server;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
    }

    /**
     * Both the placeholder and a loaded logo are bitmaps, so the width tells them apart: 64 for
     * the server's logo, 128 for the placeholder.
     */
    private static int logoWidth(ActiPrincipal main) {
        Drawable logo = ((ImageView) main.findViewById(R.id.logo_medio)).getDrawable();
        return ((BitmapDrawable) logo).getBitmap().getWidth();
    }

    @Test
    public void logoArrivesFromTheServer() {
        ActiPrincipal main = launchMain().get();
        // The logo loads asynchronously, so the test waits until the 64-pixel bitmap has replaced
        // the placeholder.
        idleUntil(() -> logoWidth(main) == 64);
    }

    @Test
    public void failingLogoLeavesThePlaceholder() throws Exception {
        // Ion keeps a failed image in its cache, so the failing logo has a URL of its own.
        server.serve("/config.json", TestHost.config().replace("/logo.png", "/sin-logo.png"));
        ActiPrincipal main = launchMain().get();
        // Also waits for the progress view to hide, so the load has finished and the placeholder
        // is what stays.
        idleUntil(() -> logoWidth(main) == 128
                && main.findViewById(R.id.contenedor_progreso_principal).getVisibility() != View.VISIBLE);
    }

    @Test
    public void recordingsButtonOpensTheMediumsRecordings() {
        ActiPrincipal main = launchMain().get();
        Button button = main.findViewById(R.id.btn_grabados);
        // Compared by prefix, since the button text starts with the string resource and may carry
        // more after it.
        assertTrue(button.getText().toString().startsWith(main.getString(R.string.menu_escuchar_grabados)));
        button.performClick();
        Intent opened = nextStarted(main);
        assertEquals(ActiGrabaciones.class.getName(), opened.getComponent().getClassName());
        assertEquals("romance-fm", opened.getStringExtra("idMedio"));
        assertEquals("Romance FM", opened.getStringExtra("nombreMedio"));
        // The recordings and logo addresses come from the served configuration, built on BASE.
        assertEquals(BASE + "/grabaciones.json", opened.getStringExtra("grabURL"));
        assertEquals(BASE + "/logo.png", opened.getStringExtra("logoGrande"));
    }

    @Test
    public void shareItemSendsTheShareText() {
        ActiPrincipal main = launchMain().get();
        shadowOf(main).clickMenuItem(R.id.boton_compartir);
        Intent chooser = nextStarted(main);
        // The share action opens a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.renvenex.romance"));
    }
}
