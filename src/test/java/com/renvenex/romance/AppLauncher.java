package com.renvenex.romance;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the app in its host, Robolectric, as a launcher would, against the medium's
 * server stand-in, then prints what the main screen shows and writes it to target/pantalla.png.
 * Not part of the test suite: run it with `mvn test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        TestHost.server();
        TestHost.registerStream(TestHost.BASE + "/vivo.mp3", 3600000);
        ActiPrincipal main = TestHost.launchMain().get();
        TestHost.deliverServiceIntents();
        TestHost.idleUntil(() -> main.findViewById(R.id.contenedor_progreso_principal).getVisibility() != View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        System.out.println("Title:  " + ((Toolbar) main.findViewById(R.id.barra_herramientas)).getTitle());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("Drawer: " + menu.getItem(i).getTitle());
        System.out.println("Player: " + ((TextView) main.findViewById(R.id.titulo_repro)).getText()
                + " / " + ((TextView) main.findViewById(R.id.subtitulo_repro)).getText());

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/pantalla.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/pantalla.png");
    }
}
