/*
 * Firebase messaging service that turns incoming data and notification messages into system
 * notifications. It also rotates a stored token when a data message carries a candy key.
 * onMessageReceived reads the NOTIFICACIONES_PUSH preference, which is on by default, and calls
 * showNotification for an enabled data message with a mensaje field and for an enabled
 * notification payload. A message carrying both produces two calls. showNotification builds one
 * notification on the com.renvenex.romance.NotiPush channel with a fixed id, so each new one
 * replaces the one shown before it.
 */
package com.renvenex.romance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingService extends FirebaseMessagingService {

    private void showNotification(String tit, String mensaje, String accion, boolean sonido){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.renvenex.romance.NotiPush");
        Intent intent;
        // With an accion value the tap opens that URI through ACTION_VIEW. Without one it launches
        // ActiInicio the way the app launcher does.
        if(accion != null) intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accion));
        else{
            intent = new Intent(this, ActiInicio.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        Uri sonidoAlert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder.setSmallIcon(R.drawable.ic_be);
        notificationBuilder.setContentTitle(tit);
        notificationBuilder.setContentText(mensaje);
        notificationBuilder.setTicker(tit);
        notificationBuilder.setContentIntent(pIntent);
        notificationBuilder.setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(mensaje);
        notificationBuilder.setStyle(bigTextStyle);
        // The accent color is set from Lollipop on. Android O and later take priority and sound
        // from the channel, while older versions set them on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ContextCompat.getColor(this, R.color.colorAccent));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId("com.renvenex.romance.NotiPush");
                NotificationChannel notificationChannel = new NotificationChannel("com.renvenex.romance.NotiPush", getString(R.string.tit_notifi), NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getString(R.string.des_noti_push));
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                // The first value is the delay before vibrating, and the rest alternate between on
                // and off durations in milliseconds.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setShowBadge(false);
                if (sonido)
                    notificationChannel.setSound(sonidoAlert, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
                if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
            }
            else{
                notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
                if (sonido) notificationBuilder.setSound(sonidoAlert);
            }
        }
        // The fixed id 3 means each notification replaces the one shown before it.
        if(notificationManager != null) notificationManager.notify(3, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        boolean habilitado = AppUtils.getPrefBoolean(this, "NOTIFICACIONES_PUSH", true);
        if (remoteMessage.getData().size() > 0) {
            // The candy branch runs even when push notifications are turned off, and it shows
            // nothing.
            if (remoteMessage.getData().get("candy") != null){
                try {
                    String candyup = AppUtils.generateToken();
                    AppUtils.putStringPref(this, "candy", candyup);
                    Log.d("Candy nuevo", candyup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(habilitado && remoteMessage.getData().get("mensaje") != null) {
                // A missing titulo falls back to the app name.
                String titulo = remoteMessage.getData().get("titulo") != null ? remoteMessage.getData().get("titulo") : getString(R.string.appConfigNombre);
                String accion = remoteMessage.getData().get("accion");
                // Sound is on only when sonido equals "true", ignoring case. A missing or any
                // other value turns it off.
                boolean sonido = !(remoteMessage.getData().get("sonido") == null || !remoteMessage.getData().get("sonido").equalsIgnoreCase("true"));
                showNotification(titulo, remoteMessage.getData().get("mensaje"), accion, sonido);
                Log.d("Mensaje nuevo", remoteMessage.getData().get("mensaje"));
            }
        }
        // Checked separately from the data branch, so a message with both payloads calls
        // showNotification twice.
        if(habilitado && remoteMessage.getNotification() != null){
            showNotification(remoteMessage.getNotification().getTitle() != null ? remoteMessage.getNotification().getTitle() : getString(R.string.appConfigNombre), remoteMessage.getNotification().getBody(), null, false);
            Log.d("Notificacion", String.valueOf(remoteMessage.getNotification().getBody()));
        }
    }
}
