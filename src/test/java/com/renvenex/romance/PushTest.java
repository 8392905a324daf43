/*
 * Tests that feed RemoteMessage objects straight into MessagingService.onMessageReceived and read
 * what it posts from the shadow NotificationManager. They cover data messages, a notification
 * payload, the candy key and the push preference. For a posted notification, its PendingIntent is
 * unpacked to the intent a tap would send.
 */
package com.renvenex.romance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push messages handed to MessagingService as the push server would deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private MessagingService service;

    @Before
    public void setUp() {
        // A fresh service for each test, created through Robolectric so it has a context and
        // system services.
        service = Robolectric.setupService(MessagingService.class);
    }

    /**
     * Takes alternating keys and values; an odd count would read past the end at pairs[i + 1].
     */
    private static RemoteMessage data(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("romance@push");
        for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
        return builder.build();
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 3, or null when nothing was posted under that id.
        return shadowOf(manager).getNotification(3);
    }

    @Test
    public void dataMessagePostsANotification() {
        service.onMessageReceived(data("mensaje", "Hoy, concierto en vivo", "titulo", "Romance FM", "accion", "https://example.com/evento"));
        Notification shown = posted();
        assertEquals("Romance FM", shadowOf(shown).getContentTitle().toString());
        assertEquals("Hoy, concierto en vivo", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/evento", tap.getDataString());
    }

    @Test
    public void dataMessageWithoutTitleOrActionOpensTheLauncher() {
        service.onMessageReceived(data("mensaje", "Hola"));
        Notification shown = posted();
        // Without a titulo key, the title falls back to the app name string.
        assertEquals(service.getString(R.string.appConfigNombre), shadowOf(shown).getContentTitle().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // With no accion key, a tap reopens the launcher activity with the launcher category.
        assertEquals(ActiInicio.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void candyStoresANewTokenAndPostsNothing() {
        service.onMessageReceived(data("candy", "1", "mensaje", "Hola"));
        // A candy key makes the service store a token of 64 lowercase hex digits followed by an
        // exp field, instead of posting the message sent with it.
        assertTrue(AppUtils.getStringPref(service, "candy", "").matches("[0-9a-f]{64}&exp=[0-9]+"));
        assertNull(posted());
    }

    @Test
    public void notificationPayloadPostsOne() {
        Bundle payload = new Bundle();
        // The gcm.n keys build a notification payload rather than data pairs; its title and body
        // are what get posted.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "Aviso");
        payload.putString("gcm.n.body", "Cambio de programación");
        service.onMessageReceived(new RemoteMessage(payload));
        assertEquals("Aviso", shadowOf(posted()).getContentTitle().toString());
        assertEquals("Cambio de programación", shadowOf(posted()).getContentText().toString());
    }

    @Test
    public void disabledPushPostsNothing() {
        // With this preference off, even a plain data message posts nothing.
        AppUtils.putBooleanPref(service, "NOTIFICACIONES_PUSH", false);
        service.onMessageReceived(data("mensaje", "Hola"));
        assertNull(posted());
    }
}
