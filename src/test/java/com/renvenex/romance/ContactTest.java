/*
 * Fills and sends the contact form of the main activity against the test server, then reads the
 * result from the popup that the form shows under its fragment tag. fill sets all four fields,
 * presses the send menu item and runs the main looper, so validation alerts show at once; a send
 * that passes validation completes later and is waited for with idleUntil. The tests cover one
 * alert per invalid field, a posted message, a rejected one, and a form that has no medium.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.idleUntil;
import static com.renvenex.romance.TestHost.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.MediumServer;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private MediumServer server;
    private ActiPrincipal main;

    @Before
    public void setUp() throws Exception {
        server = TestHost.server();
        main = launchMain().get();
        TestHost.choose(main, R.id.nav_contacto);
    }

    /**
     * Sets every field on each call, so successive calls in one test do not keep earlier values.
     */
    private void fill(String name, String mail, String place, String message) {
        ((EditText) main.findViewById(R.id.nombre)).setText(name);
        ((EditText) main.findViewById(R.id.correo)).setText(mail);
        ((EditText) main.findViewById(R.id.lugar)).setText(place);
        ((EditText) main.findViewById(R.id.mensaje)).setText(message);
        shadowOf(main).clickMenuItem(R.id.menu_enviar);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Null when no popup is showing; alertText expects one to be showing.
     */
    private Dialog alert() {
        DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("com.renvenex.romance.FragPopUp");
        return alert == null ? null : alert.getDialog();
    }

    private String alertText() {
        return ((TextView) alert().findViewById(R.id.texto_alerta)).getText().toString();
    }

    @Test
    public void eachInvalidFieldShowsItsAlert() {
        // Only one field is wrong in each call: an empty mail gives m1, a one-letter name m2, a
        // mail without a domain m3, and a short message m4.
        fill("Ana", "", "Lima", "Un mensaje bastante largo");
        assertEquals(main.getString(R.string.error_m1), alertText());
        fill("A", "ana@example.com", "Lima", "Un mensaje bastante largo");
        assertEquals(main.getString(R.string.error_m2), alertText());
        fill("Ana", "ana@", "Lima", "Un mensaje bastante largo");
        assertEquals(main.getString(R.string.error_m3), alertText());
        fill("Ana", "ana@example.com", "Lima", "Corto");
        assertEquals(main.getString(R.string.error_m4), alertText());
        // None of the invalid forms reached the server.
        assertTrue(server.messages().isEmpty());
    }

    @Test
    public void validMessageIsPostedAndConfirmed() {
        fill("Ana", "ana@example.com", "Lima", "Un saludo para toda la radio");
        // The post finishes asynchronously, so the test waits for both the stored message and the
        // confirmation alert.
        idleUntil(() -> !server.messages().isEmpty() && alertText().equals(main.getString(R.string.mensaje_enviado)));
        Map<String, String> sent = server.messages().get(0);
        // The id is the medium taken from the served configuration.
        assertEquals("romance-fm", sent.get("id"));
        assertEquals("ana@example.com", sent.get("email"));
        assertEquals("Un saludo para toda la radio", sent.get("message"));
        // A successful send empties the form.
        assertEquals("", ((EditText) main.findViewById(R.id.nombre)).getText().toString());
    }

    @Test
    public void rejectedMessageShowsTitledFailure() throws Exception {
        // The configuration now names another medium, so the post is rejected.
        server.serve("/config.json", "[{\"medio\": \"otro-medio\"}]");
        fill("Ana", "ana@example.com", "Lima", "Un saludo para toda la radio");
        idleUntil(() -> alertText().equals(main.getString(R.string.mensaje_noenviado)));
        TextView title = alert().findViewById(R.id.titulo_alerta);
        assertEquals(View.VISIBLE, title.getVisibility());
        // On failure the alert shows its title, in upper case, above the message.
        assertEquals(main.getString(R.string.error).toUpperCase(), title.getText().toString());
        assertTrue(server.messages().isEmpty());
    }

    @Test
    public void missingMedioDisablesTheForm() {
        // Empty arguments show the ERROR_VALOR_MEDIO toast and disable the message field.
        ContactFragment form = new ContactFragment();
        form.setArguments(new Bundle());
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contenedor_fragmento, form).commitNow();
        assertEquals("ERROR_VALOR_MEDIO", ShadowToast.getTextOfLatestToast());
        assertFalse(form.getView().findViewById(R.id.mensaje).isEnabled());

        // With no arguments at all, the message field is disabled as well.
        ContactFragment unset = new ContactFragment();
        main.getSupportFragmentManager().beginTransaction().replace(R.id.contenedor_fragmento, unset).commitNow();
        assertFalse(unset.getView().findViewById(R.id.mensaje).isEnabled());
    }
}
