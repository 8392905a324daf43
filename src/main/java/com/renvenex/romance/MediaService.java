/*
 * Plays one stream at a time through a single MediaPlayer kept in static fields, so screens can
 * query state, position and duration through static methods without binding. Each start intent
 * first refreshes the title, subtitle and live flag when it carries a stream URL or the prepare
 * action, puts the service in the foreground, then acts by its action: play, stop, toggle or set
 * the auto-stop timer. Playing resets or creates the player and prepares it asynchronously; the
 * MediaPlayer callbacks then move playerState on. Every state change goes through setState, which
 * reposts notification 1, and is then reported to the one listener set through the binder.
 */
package com.renvenex.romance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

/**
 * Plays the live stream and the recordings with one MediaPlayer, in the foreground, and reports
 * each change of state to the screen bound last.
 */
public class MediaService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    /**
     * The same channel id is used to create the channel and to build every notification, so both
     * must stay in step.
     */
    private static final String CHANNEL = "com.renvenex.romance.Reproduccion";

    /**
     * Static so screens read it without binding; onDestroy puts it back to desconectado.
     */
    static PlayerState playerState = PlayerState.desconectado;

    /**
     * Null means no player: set in play, nulled only in releasePlayer.
     */
    private static MediaPlayer player;
    /**
     * True only between onPrepared and the next reset or release; the static getters and seekTo
     * check it because an unprepared MediaPlayer is outside the states where those calls are
     * valid.
     */
    private static boolean prepared = false;
    /**
     * True from onCreate until onDestroy; setState posts the notification only while it is true.
     */
    private static boolean active = false;

    /**
     * A single listener: each setPlaybackListener call replaces the previous one.
     */
    private PlaybackListener listener;
    private String title, subtitle;
    /**
     * Picks which screen the notification opens; it changes only on a start that carries a stream
     * URL or the prepare action.
     */
    private boolean live = true;
    /**
     * Bound to the main looper, so autoStop runs on the same thread as the listener's screens.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posted by the auto-stop action; it releases the player and then asks the bound screen to
     * close.
     */
    private final Runnable autoStop = new Runnable() {
        @Override
        public void run() {
            stopPlayer();
            if (listener != null) listener.onCloseRequested();
        }
    };

    // Headphones unplugged: playback stops while DETENER_AURICULAR is on (the default).
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The preference is read on each broadcast, so a change in settings takes effect
            // without registering again.
            if (AppUtils.getPrefBoolean(context, "DETENER_AURICULAR", true) && player != null)
                stopPlayer();
        }
    };

    /**
     * Each bind gets its own binder, but every one hands back this same service instance.
     */
    class MediaBinder extends Binder {
        MediaService getService() {
            return MediaService.this;
        }
    }

    static boolean isActive() {
        return active;
    }

    /**
     * Connecting and buffering count as playing; pausado, finalizado, error and desconectado do
     * not.
     */
    static boolean isPlaying() {
        return playerState == PlayerState.conectando || playerState == PlayerState.almacenando
                || playerState == PlayerState.reproduciendo;
    }

    static boolean isPreparing() {
        return playerState == PlayerState.conectando;
    }

    /**
     * After an error the player is released, so this also reports true in the error state.
     */
    static boolean isStopped() {
        return player == null || playerState == PlayerState.desconectado;
    }

    /**
     * While connecting, prepared is false, so this reports 0 rather than asking the player.
     */
    static int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    static int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    /**
     * A seek before onPrepared is dropped without notice.
     */
    static void seekTo(int ms) {
        if (player != null && prepared) player.seekTo(ms);
    }

    void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything can call setState, which checks it before posting a notification.
        active = true;
        // Notification channels exist only from API 26; the low importance keeps the notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
                manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.canal_repro), NotificationManager.IMPORTANCE_LOW));
        }
        // Unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MediaBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; then both the action and the URL are null and no branch below
        // matches.
        String action = intent != null ? intent.getAction() : null;
        String streamUrl = intent != null ? intent.getStringExtra("com.renvenex.romance.streamURL") : null;
        // Other actions keep the previous title and live flag, so the notification goes on showing
        // the last item sent.
        if (streamUrl != null || "com.renvenex.romance.accionPreparar".equals(action)) {
            title = intent.getStringExtra("com.renvenex.romance.titulo");
            subtitle = intent.getStringExtra("com.renvenex.romance.subtitulo");
            live = intent.getBooleanExtra("com.renvenex.romance.enVivo", true);
        }
        // Started with startForegroundService, so every start goes to the foreground at once.
        startForeground(1, buildNotification());
        // Play with a URL starts a new source; play without one only restarts a player that is
        // already prepared.
        if ("com.renvenex.romance.accionPlay".equals(action)) {
            if (streamUrl != null) play(streamUrl);
            else resume();
        } else if ("com.renvenex.romance.accionStop".equals(action)) {
            stopPlayer();
        } else if ("com.renvenex.romance.accionPlayStop".equals(action)) {
            // Any state but reproduciendo resumes; during conectando resume returns at once
            // because prepared is still false.
            if (playerState == PlayerState.reproduciendo) pause();
            else resume();
        } else if ("com.renvenex.romance.accionAutoStop".equals(action)) {
            // Removing first keeps at most one timer pending; a delay of 0 or a missing extra just
            // cancels it. For example, 300000 stops playback after five minutes.
            handler.removeCallbacks(autoStop);
            long delay = intent.getLongExtra("com.renvenex.romance.temporizador", 0);
            if (delay > 0) handler.postDelayed(autoStop, delay);
        }
        // The system will not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    private void play(String streamUrl) {
        // A player that already exists is reset and reused, and the screen is told first.
        if (player != null) {
            if (listener != null) listener.onReset();
            player.reset();
        } else {
            player = new MediaPlayer();
        }
        // Cleared so the static getters stop querying the player until onPrepared runs again.
        prepared = false;
        // The listeners are set every time, on a new player and on a reused one alike.
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        player.setOnInfoListener(this);
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        // The state is set before the data source, so a failure there goes from conectando
        // straight to error.
        setState(PlayerState.conectando);
        if (listener != null) listener.onConnecting();
        try {
            player.setDataSource(streamUrl);
            // Returns at once; onPrepared or onError carries on from here.
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure while setting up takes the same path as a player error: release, error
            // state, listener told.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void resume() {
        // Does nothing without a prepared player or when already playing, so repeated play
        // commands are harmless.
        if (player == null || !prepared || playerState == PlayerState.reproduciendo) return;
        player.start();
        setState(PlayerState.reproduciendo);
        if (listener != null) listener.onPlaying();
    }

    private void pause() {
        player.pause();
        setState(PlayerState.pausado);
        if (listener != null) listener.onPaused();
    }

    private void stopPlayer() {
        // Released before the state change, so the notification built in setState is no longer
        // ongoing.
        releasePlayer();
        setState(PlayerState.desconectado);
        if (listener != null) listener.onStopped();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The single place where the state changes while the service lives; each call replaces
     * notification 1 with a fresh one.
     */
    private void setState(PlayerState state) {
        playerState = state;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && active) manager.notify(1, buildNotification());
    }

    private Notification buildNotification() {
        // A live stream opens the main screen; a recording opens the recordings screen, which
        // rebuilds itself from AppUtils.
        Intent open = new Intent(this, live ? ActiPrincipal.class : ActiGrabaciones.class);
        // Lets the recordings screen tell that it was opened from the notification.
        if (!live) open.putExtra("desdeServicio", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent whose extras follow the
        // latest intent; FLAG_IMMUTABLE is required from API 31.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_be)
                .setContentTitle(title != null ? title : getString(R.string.appConfigNombre))
                .setContentText(subtitle)
                .setContentIntent(pending)
                .setOngoing(isPlaying())
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so position and duration are valid as soon as the state says
        // reproduciendo.
        prepared = true;
        mp.start();
        setState(PlayerState.reproduciendo);
        if (listener != null) listener.onPlaying();
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering swaps between almacenando and reproduciendo; returning false reports the info
        // as not handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setState(PlayerState.almacenando);
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setState(PlayerState.reproduciendo);
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The player is kept and prepared stays true, so a later resume starts it again from the
        // finished state.
        setState(PlayerState.finalizado);
        if (listener != null) listener.onFinished();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Released here, so isStopped reports true; returning true marks the error handled, so
        // MediaPlayer does not also call onCompletion.
        releasePlayer();
        setState(PlayerState.error);
        if (listener != null) listener.onError();
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels a pending auto-stop so it cannot run after the service is gone.
        handler.removeCallbacks(autoStop);
        releasePlayer();
        // Assigned directly rather than through setState, so no notification is posted while the
        // service is shutting down.
        playerState = PlayerState.desconectado;
        active = false;
        unregisterReceiver(noisyReceiver);
        super.onDestroy();
    }
}
