/*
 * Starts the survey service on 8765 and ServidorSqlServer on 14330 (sa, sa, tiendas), then lets
 * SplashActivity run for a second. It builds whatever activity Splash started, using that intent's
 * class name, and prints its name and visible texts. Both servers are stopped in finally, whether
 * or not the screen comes up.
 */
package com.torvira.soyvic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.ServicioEncuestas;
import stubs.ServidorSqlServer;

/**
 * The README's start command (mvn -B test -Dtest=StartApp), left out of the test run: starts the
 * stand-ins, launches SplashActivity under Robolectric and prints the screen that it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void inicia() {
        ServicioEncuestas servicio = ServicioEncuestas.iniciar(8765);
        ServidorSqlServer sql = ServidorSqlServer.iniciar(14330, "sa", "sa", "tiendas");
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent siguiente = shadowOf(splash).getNextStartedActivity();
            Activity pantalla = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(siguiente.getComponent().getClassName()), siguiente).setup().get();
            // A second of looper time lets the new screen's posted and delayed work run before its
            // views are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("Pantalla: " + pantalla.getClass().getSimpleName());
            imprime(pantalla.getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } finally {
            sql.detener();
            servicio.detener();
        }
    }

    private void imprime(View vista) {
        // A view that isn't VISIBLE is skipped along with its whole subtree. Any TextView
        // subclass, buttons and edit fields included, prints its text when non-empty. Groups are
        // walked depth first in child order.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
            System.out.println("  [" + vista.getClass().getSimpleName() + "] " + ((TextView) vista).getText());
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprime(((ViewGroup) vista).getChildAt(i));
        }
    }
}
