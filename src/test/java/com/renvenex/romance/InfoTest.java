/*
 * Opens the info screen of the main activity against the test server and checks its text, the
 * version line, and its menu items: licences and legal notice, which fill a WebView inside the
 * popup, and the store item, which falls back to a web address. webAlertHtml waits until the
 * popup's WebView has received data, because the legal page arrives from the server.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.idleUntil;
import static com.renvenex.romance.TestHost.launchMain;
import static com.renvenex.romance.TestHost.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private ActiPrincipal main;

    @Before
    public void setUp() throws Exception {
        TestHost.server();
        main = launchMain().get();
        TestHost.choose(main, R.id.nav_info);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The HTML that the web alert's WebView got, once it got some. */
    private String webAlertHtml() {
        // Finds the popup by the same fragment tag the contact screen uses.
        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("com.renvenex.romance.FragPopUp");
        WebView web = alert.getDialog().findViewById(R.id.webview_alerta);
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        return loaded.data;
    }

    @Test
    public void textListsTheMediumsDetails() {
        // The medium's name is shown in upper case.
        assertEquals("ROMANCE FM", text(R.id.titInfoMedio));
        assertEquals("La radio de las canciones de amor, las 24 horas.\n\n"
                + "\u00bb Dirección: Av. Central 1234, Ciudad\n"
                + "\u00bb Teléfono: +54 11 5555-0101\n"
                + "\u00bb Correo: contacto@example.com\n"
                + "\u00bb Sitio web: " + TestHost.BASE + "/", text(R.id.txtInfoMedio));

        // With empty arguments the screen shows the not-available text instead of details.
        InfoFragment empty = new InfoFragment();
        empty.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contenedor_fragmento, empty).commitNow();
        assertEquals(main.getString(R.string.nodisponible_txt), text(R.id.txtInfoMedio));
    }

    @Test
    public void versionLineOpensMailToCredito() {
        main.findViewById(R.id.txtLaApp).performClick();
        Intent mail = nextStarted(main);
        // The mail goes to the address held in the credito string resource.
        assertEquals("mailto:" + main.getString(R.string.credito), mail.getDataString());
    }

    @Test
    public void licencesShowTheBundledHtml() {
        shadowOf(main).clickMenuItem(R.id.item_menu_licencias);
        shadowOf(Looper.getMainLooper()).idle();
        // The licences page is bundled with the app, so no server is involved.
        assertTrue(webAlertHtml().contains("Ion y AndroidAsync"));
    }

    @Test
    public void legalShowsTheServersPage() {
        shadowOf(main).clickMenuItem(R.id.item_menu_legal);
        shadowOf(Looper.getMainLooper()).idle();
        // The legal notice is the page served by the test server.
        assertTrue(webAlertHtml().contains("<h1>Aviso legal</h1>"));
    }

    @Test
    public void storeOpensMarketOrElseTheWebStore() {
        // Robolectric does not check activities by default, so the market intent starts as it is.
        shadowOf(main).clickMenuItem(R.id.item_menu_tienda);
        assertEquals("market://details?id=com.renvenex.romance", nextStarted(main).getDataString());

        // From here an intent starts only if something resolves it; only the web address does, so
        // the market attempt fails.
        shadowOf(main.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "navegador";
        browser.activityInfo.name = "Navegador";
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.renvenex.romance"));
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(main).clickMenuItem(R.id.item_menu_tienda);
        // After the failure the item sends the web store address instead.
        assertEquals(web.getDataString(), nextStarted(main).getDataString());
    }
}
