package com.torvira.soyvic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until the app's network replies (real threads) make the condition true. */
public final class Espera {
    private Espera() {
    }

    public static boolean hasta(BooleanSupplier listo) {
        long fin = System.currentTimeMillis() + 15000;
        while (!listo.getAsBoolean() && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return listo.getAsBoolean();
    }
}
