package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent abre(Intent inicio) {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, inicio).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing()); // back from the next screen leaves the app
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void sinSesionAbreLoginNormalConSesionAbreMain() {
        Intent login = abre(new Intent());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("normal", login.getStringExtra("TipoStart"));

        // A user id in the soyvicUser preferences is all Splash needs to treat the user as signed
        // in. Robolectric gives each test empty preferences, which produces the first case above.
        RuntimeEnvironment.getApplication().getSharedPreferences("soyvicUser", Context.MODE_PRIVATE).edit().putString("id_us", "7").commit();
        assertEquals(Main.class.getName(), abre(new Intent()).getComponent().getClassName());
    }

    @Test
    public void enlaceAbreLoginExternoConTokenYModo() {
        Intent login = abre(new Intent(Intent.ACTION_VIEW, Uri.parse("soyvic://app?token=abc&modo=validaUsuario")));
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("externo", login.getStringExtra("TipoStart"));
        assertEquals("abc", login.getStringExtra("Token"));
        assertEquals("validaUsuario", login.getStringExtra("Modo"));
    }
}
