package com.renvenex.romance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.MediumServer;

/**
 * The host's part for the tests: the medium's server stand-in, the device's media player, and the
 * system that starts and binds MediaService.
 */
final class TestHost {
    static final String BASE = "http://127.0.0.1:" + MediumServer.PORT;
    private static MediumServer server;
    /** The MediaService that the last launch created. */
    static ServiceController<MediaService> service;

    private TestHost() { }

    /** The medium's server, started once per test JVM and reset for each test. */
    static synchronized MediumServer server() throws IOException {
        if (server == null) {
            server = MediumServer.start();
            MediumServer started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(started::stop));
        }
        server.reset();
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive there). */
    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Registers a stream with Robolectric's media player, as the device would play it. */
    static void registerStream(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** Creates MediaService and lets bindService reach it, as the system would. */
    static ServiceController<MediaService> createService() {
        // MediaService keeps its player in static fields: the last test's service goes first. Its
        // receiver was registered with that test's application, so unregistering it here fails.
        try {
            if (service != null) service.destroy();
        } catch (IllegalArgumentException staleReceiver) {
            // its player and state are already cleared
        }
        ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        service = controller;
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MediaService.class), controller.get().onBind(null));
        return controller;
    }

    /** Hands every intent that the app started MediaService with to the service. */
    static void deliverServiceIntents() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches ActiInicio against the server and returns the ActiPrincipal that it started. */
    static ActivityController<ActiPrincipal> launchMain() {
        createService();
        ActivityController<ActiInicio> splash = Robolectric.buildActivity(ActiInicio.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        return Robolectric.buildActivity(ActiPrincipal.class, next).setup();
    }

    /** The stub server's config file, to serve altered. */
    static String config() throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), StandardCharsets.UTF_8);
    }

    /** Chooses a drawer entry as a tap on it would. */
    static void choose(ActiPrincipal main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that the given one started last, consumed. */
    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
