/*
 * Tests of MediaService's auto-stop timer, headphone handling and error reporting, each starting
 * from a launch whose stream is already playing. Commands go straight to the service controller
 * that TestHost.createService built. Virtual time on the main looper drives the delayed work.
 */
package com.renvenex.romance;

import static com.renvenex.romance.TestHost.BASE;
import static com.renvenex.romance.TestHost.launchMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/** The playback service as the main screen drives it (the stream auto-plays on launch). */
@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {

    @Before
    public void setUp() throws Exception {
        // Only resets the server; its return value is not needed here.
        TestHost.server();
        // A live stream has no end within these tests.
        TestHost.registerStream(BASE + "/vivo.mp3", 3600000);
    }

    /**
     * Fails early if autoplay did not start playback, so each test begins from a playing state.
     */
    private static ActiPrincipal playing() {
        ActiPrincipal main = launchMain().get();
        TestHost.deliverServiceIntents();
        assertTrue(MediaService.isPlaying());
        return main;
    }

    @Test
    public void autoStopStopsAndClosesTheScreens() {
        ActiPrincipal main = playing();
        Intent autoStop = new Intent(main, MediaService.class).setAction("com.renvenex.romance.accionAutoStop")
                .putExtra("com.renvenex.romance.temporizador", 5 * 60000L);
        // The arguments are the flags and the start id; the ids here just differ between commands
        // within a test.
        TestHost.service.withIntent(autoStop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(MediaService.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(MediaService.isPlaying());
        assertTrue(MediaService.isStopped());
        // The auto-stop also finishes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void autoStopZeroCancelsThePendingOne() {
        ActiPrincipal main = playing();
        Intent autoStop = new Intent(main, MediaService.class).setAction("com.renvenex.romance.accionAutoStop");
        // The same intent is reused: putExtra overwrites the timer value, and the first command
        // has already run before the value changes. A value of 0 cancels the pending one-minute
        // stop, so two minutes later playback continues.
        TestHost.service.withIntent(autoStop.putExtra("com.renvenex.romance.temporizador", 60000L)).startCommand(0, 2);
        TestHost.service.withIntent(autoStop.putExtra("com.renvenex.romance.temporizador", 0L)).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(MediaService.isPlaying());
        assertFalse(main.isFinishing());
    }

    @Test
    public void unpluggingHeadphonesStopsOnlyWhileTheSettingIsOn() {
        ActiPrincipal main = playing();
        // The setting is read when the broadcast arrives, so changing it while playing takes
        // effect without a restart.
        AppUtils.putBooleanPref(main, "DETENER_AURICULAR", false);
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MediaService.isPlaying());

        AppUtils.putBooleanPref(main, "DETENER_AURICULAR", true);
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MediaService.isPlaying());
        assertEquals(PlayerState.desconectado, MediaService.playerState);
    }

    @Test
    public void playerErrorReachesTheScreen() {
        // Makes Robolectric's player throw for this URL, while the live stream stays playable.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "/roto.mp3"), new IOException("no stream"));
        ActiPrincipal main = playing();
        AppUtils.startMediaService(main, BASE + "/roto.mp3", "Romance FM", null, null, true, true);
        TestHost.deliverServiceIntents();
        assertEquals(PlayerState.error, MediaService.playerState);
        // The toast joins the app name, the connection error text and a full stop.
        assertEquals(main.getString(R.string.appConfigNombre) + ": " + main.getString(R.string.error_conexion) + ".",
                ShadowToast.getTextOfLatestToast());
    }
}
