/*
 * Checks AppUtils helpers under Robolectric against the application context that TestHost
 * provides: pattern checks, date formatting by a stored format, error messages by code, menu-title
 * translation and token building.
 */
package com.renvenex.romance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {
    private final Context context = TestHost.app();

    @Test
    public void matchesKindChecksMailPhoneAndUrl() {
        assertTrue(AppUtils.matchesKind("ana@example.com", ValidationType.correo));
        assertFalse(AppUtils.matchesKind("ana@", ValidationType.correo));
        assertTrue(AppUtils.matchesKind("+54 11 5555-0101", ValidationType.tel));
        assertFalse(AppUtils.matchesKind("llamar", ValidationType.tel));
        assertTrue(AppUtils.matchesKind("http://127.0.0.1:18080/config.json", ValidationType.url));
        assertFalse(AppUtils.matchesKind("no es una url", ValidationType.url));
    }

    @Test
    public void formatDateUsesTheStoredFormatAndKeepsWhatItCannotRead() {
        AppUtils.putStringPref(context, "FORMATO_FECHA_HORA", "dd/MM/yyyy");
        // The input is read month first, so 12/14 becomes day 14 of month 12 in the stored
        // pattern.
        assertEquals("14/12/2026", AppUtils.formatDate(context, "12/14/2026 09:00:00 am"));
        AppUtils.putStringPref(context, "FORMATO_FECHA_HORA", "dd/MM/yyyy HH:mm");
        // With hours in the stored pattern, a 12-hour PM input comes out as 21:00.
        assertEquals("14/12/2026 21:00", AppUtils.formatDate(context, "12/14/2026 09:00:00 PM"));
        // Text that cannot be read as a date is returned as it is; null becomes an empty string.
        assertEquals("ayer", AppUtils.formatDate(context, "ayer"));
        assertEquals("", AppUtils.formatDate(context, null));
    }

    @Test
    public void errorMessagesByCode() {
        assertEquals(context.getString(R.string.error_m3), AppUtils.getErrorMessage(context, 8));
        // Code 19 yields the error's key name itself; an unknown code such as 99 yields the fixed
        // fallback text.
        assertEquals("ERROR_FORMATO_JSON", AppUtils.getErrorMessage(context, 19));
        assertEquals("/:", AppUtils.getErrorMessage(context, 99));
    }

    @Test
    public void menuTitlesTranslateAccentedAndPlainForms() {
        String programacion = context.getString(R.string.menu_programacion);
        // Extra spaces, capitals, a missing accent and the HTML entity form all map to the same
        // menu title; a title that is not known passes through unchanged.
        assertEquals(programacion, AppUtils.translateMenuTitle(context, " Programación "));
        assertEquals(programacion, AppUtils.translateMenuTitle(context, "PROGRAMACION"));
        assertEquals(programacion, AppUtils.translateMenuTitle(context, "programaci&oacute;n"));
        assertEquals("Deportes", AppUtils.translateMenuTitle(context, "Deportes"));
    }

    @Test
    public void tokenIsTheHashOfTheTimeAndTheTime() throws Exception {
        // Taken in seconds before the call, so the expiry may be this second or the next.
        long before = System.currentTimeMillis() / 1000;
        String[] parts = AppUtils.generateToken().split("&exp=");
        long exp = Long.parseLong(parts[1]);
        assertTrue(exp >= before && exp <= before + 1);
        // Recomputes SHA-256 over the digits of exp * 2 + 50000 and compares it as 64 lowercase
        // hex characters.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(exp * 2 + 50000).getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, hash)), parts[0]);
    }
}
