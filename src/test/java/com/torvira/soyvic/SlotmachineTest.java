/*
 * Drives the promotion game screen (slotmachine) under Robolectric against ServicioEncuestas on
 * port 8765. Each test signs in and gets the game intent from a survey of establishment 101
 * finished online. It then builds the activity, taps the promotion, types an e-mail and spins the
 * four reels. Views are looked up in the dialogs the activity shows, because the reels, result and
 * notices live there. Background loads are awaited with Espera.hasta, and timed UI with
 * Robolectric's main-looper clock. ServicioEncuestas.averiar and detener inject faults so the
 * tests can check the toasts, and each exit path tested must reopen the Encuesta of establishment
 * 101.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import stubs.ServicioEncuestas;

@RunWith(RobolectricTestRunner.class)
public class SlotmachineTest {
    private ServicioEncuestas servicio;

    @Before
    public void inicia() throws Exception {
        // Started before Sesion.entra, whose sign-in call needs the service answering. Each start
        // reloads the seed data, so coupons stored during one test don't carry into the next.
        servicio = ServicioEncuestas.iniciar(8765);
        // Answers every media source with an empty default MediaInfo. Robolectric's MediaPlayer
        // shadow looks that info up when an activity here sets a data source.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
        Sesion.entra(RuntimeEnvironment.getApplication());
    }

    @After
    public void detiene() {
        // Frees port 8765 for the next test's iniciar.
        servicio.detener();
    }

    /** The intent that Encuestador opens after saving a survey of establishment 101 online. */
    private static Intent juego() {
        return shadowOf(EncuestaFinTest.terminaEnLinea()).getNextStartedActivity();
    }

    /** The view with this id in the newest showing dialog of this activity that has it. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T vista(Activity act, int id) {
        // Robolectric keeps shown dialogs listed for the whole test, including those of earlier
        // slotmachine instances built from the same intent. So the loop goes newest first, keeps
        // only dialogs still showing, and matches the activity through the base context the dialog
        // wraps. It returns null when no such dialog holds the id, which the tests use to assert
        // that a view is absent.
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            Dialog d = dialogos.get(i);
            View v = d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == act ? d.findViewById(id) : null;
            if (v != null) return (T) v;
        }
        return null;
    }

    private static final int[] RODILLOS = {R.id.LV_1, R.id.LV_2, R.id.LV_3, R.id.LV_4};

    /**
     * Stays false until all four reels sit in a showing dialog of act and every adapter has items,
     * so it can be polled while the promotion's pictures are still arriving.
     */
    private static boolean rodillosLlenos(Activity act) {
        for (int id : RODILLOS) {
            ListView lv = vista(act, id);
            if (lv == null || lv.getAdapter().getCount() == 0) return false;
        }
        return true;
    }

    private static View promocion(Activity act) {
        // hsv_promos holds one container, and its first child is the first promotion tile; these
        // tests only ever use that promotion.
        return ((ViewGroup) ((ViewGroup) act.findViewById(R.id.hsv_promos)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the promotion and gives the e-mail that the survey didn't take; returns the e-mail dialog. */
    private static Dialog elige(Activity act, String correo) {
        promocion(act).performClick();
        // The tap has just opened the e-mail dialog, so it is the latest shown dialog. The dialog
        // is returned so callers can check whether the accept tap closed it.
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.et_mailEM)).setText(correo);
        email.findViewById(R.id.b_aceptarEM).performClick();
        return email;
    }

    /** Every shown row of the reel holds a loaded picture (Picasso hands over what it loaded 200 ms later). */
    private static boolean cargadas(ListView lv) {
        // Each call advances the main-looper clock before looking, so repeated polling lets the
        // image loads deliver. Only rows currently laid out are checked, and a list with no rows
        // counts as not loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int i = 0; i < lv.getChildCount(); i++) {
            Object d = ((ImageView) lv.getChildAt(i).findViewById(R.id.iv_elemento)).getDrawable();
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return false;
        }
        return lv.getChildCount() > 0;
    }

    /** Taps the promotion, waits for the reels, spins them and returns how many show the winning picture in the middle row. */
    private static int juega(slotmachine act) throws Exception {
        elige(act, "cliente@correo.example");
        assertTrue(Espera.hasta(() -> rodillosLlenos(act)));
        int ganas = 0;
        ListView[] rodillos = new ListView[RODILLOS.length];
        for (int i = 0; i < RODILLOS.length; i++) {
            rodillos[i] = vista(act, RODILLOS[i]);
            // Item 1 of each reel is counted before the spin. The spin must stop with every reel
            // back at position 0, which puts item 1 in the middle row, so this count is the number
            // of winning reels. For example, if two reels hold juego/601/premio.png at item 1,
            // juega returns 2.
            if (((JSONObject) rodillos[i].getAdapter().getItem(1)).getString("archivofoto").equals("juego/601/premio.png")) ganas++;
        }
        View boton = vista(act, R.id.button);
        boton.performClick();
        assertEquals(View.GONE, boton.getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.TV_cancela).getVisibility());
        // Twelve seconds of looper time let the spin run out. Every reel must then stand at
        // position 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        for (ListView lv : rodillos) assertEquals(0, lv.getFirstVisiblePosition());
        return ganas;
    }

    private static void reiniciaEncuesta(Activity act) {
        // Each exit must start Encuesta for the same establishment, 101, and finish the game
        // activity.
        Intent siguiente = shadowOf(act).getNextStartedActivity();
        assertEquals(Encuesta.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("101", siguiente.getStringExtra("idreal"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void eligePromocionPideEmailYLlenaRodillos() throws Exception {
        slotmachine act = Robolectric.buildActivity(slotmachine.class, juego()).setup().get();
        assertEquals("Tragamonedas de postres", ((TextView) promocion(act).findViewById(R.id.tv_nombre)).getText().toString());

        // 'cliente@correo' fails the app's e-mail format check. The dialog must stay open so a
        // second address can be typed into the same field.
        Dialog email = elige(act, "cliente@correo");
        assertEquals(act.getString(R.string.fallo_email_formato), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isShowing());

        ((EditText) email.findViewById(R.id.et_mailEM)).setText("cliente@correo.com.mx");
        email.findViewById(R.id.b_aceptarEM).performClick();
        assertFalse(email.isShowing());
        assertTrue(Espera.hasta(() -> rodillosLlenos(act)));
        // Every reel item must name a picture in the promotion's juego/601/ folder, and those
        // pictures must then load into the visible rows.
        for (int id : RODILLOS) {
            ListView lv = vista(act, id);
            assertTrue(lv.getAdapter().getCount() >= 60);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) assertTrue(((JSONObject) lv.getAdapter().getItem(i)).getString("archivofoto").startsWith("juego/601/"));
            assertTrue(Espera.hasta(() -> cargadas(lv)));
        }
    }

    @Test
    public void giraDaPremioYCuponYCadaSalidaReiniciaLaEncuesta() throws Exception {
        // The same intent is reused for three game screens, so all three refer to the one saved
        // survey response, and the service allows a single coupon per response.
        Intent intent = juego();
        slotmachine act = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        int ganas = juega(act);
        // tv_nwin shows the winning-reel count followed by ' x ', for example '2 x '. tv_gana
        // shows the prize for that count: premios[0] for no match, up to premios[4] when all four
        // reels match.
        assertEquals(ganas + " x ", ((TextView) vista(act, R.id.tv_nwin)).getText().toString());
        String[] premios = {"Sigue participando", "10% de descuento", "Postre gratis", "Bebida gratis", "Comida gratis"};
        assertEquals(premios[ganas], ((TextView) vista(act, R.id.tv_gana)).getText().toString());
        // The latest dialog is the wait shown while the coupon is requested; the coupon fields are
        // read only after it has closed.
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(Espera.hasta(() -> !espera.isShowing()));
        TextView cupon = vista(act, R.id.tv_gana2);
        // With a prize, the service returns an eight-character uppercase hex code built from four
        // random bytes, and the promotion's end date as validity. With no prize it returns an
        // empty code.
        if (ganas > 0) {
            assertTrue(cupon.getText().toString().matches("Cupón: [0-9A-F]{8}"));
            assertEquals("Vigencia: 2030-12-31", ((TextView) vista(act, R.id.tv_gana3)).getText().toString());
        } else {
            assertEquals("", cupon.getText().toString());
        }
        vista(act, R.id.b_aceptarR).performClick();
        reiniciaEncuesta(act);

        // A second game on the same response still spins, but the service refuses a second coupon.
        // So the notice dialog appears instead of the result, with no count and no spin button.
        slotmachine otra = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        juega(otra);
        assertTrue(Espera.hasta(() -> vista(otra, R.id.tv_textoG) != null));
        assertEquals("Ya se generó un cupón para esta encuesta", ((TextView) vista(otra, R.id.tv_textoG)).getText().toString());
        assertNull(vista(otra, R.id.tv_nwin));
        assertNull(vista(otra, R.id.button));
        vista(otra, R.id.b_aceptarG).performClick();
        reiniciaEncuesta(otra);

        // Cancelling before choosing a promotion must also restart the survey.
        slotmachine cancela = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        cancela.findViewById(R.id.TV_cancela).performClick();
        reiniciaEncuesta(cancela);
    }

    @Test
    public void cuponNoCreadoSeAvisa() throws Exception {
        Intent intent = juego();
        // Only the coupon call is broken, so the game still loads and spins, and the service's 500
        // message reaches the user as a toast. The failed call stores no coupon, so the next game
        // on the same response can still request one.
        servicio.averiar("cupones");
        juega(Robolectric.buildActivity(slotmachine.class, intent).setup().get());
        assertTrue(Espera.hasta(() -> "El servicio no está disponible".equals(ShadowToast.getTextOfLatestToast())));
        slotmachine otra = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        elige(otra, "cliente@correo.example");
        assertTrue(Espera.hasta(() -> rodillosLlenos(otra)));
        // Stopping the service after the reels are filled makes the coupon request fail to
        // connect. That must give the connection-error toast rather than the service's own
        // message.
        servicio.detener();
        vista(otra, R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void servicioCaidoOSinConexionAvisaYVuelveALasPromociones() throws Exception {
        slotmachine act = Robolectric.buildActivity(slotmachine.class, juego()).setup().get();
        // Breaking promociones makes leerPromocion answer 500 once the e-mail is accepted, and the
        // reels dialog must not appear.
        servicio.averiar("promociones");
        elige(act, "cliente@correo.example");
        assertTrue(Espera.hasta(() -> "El servicio no está disponible".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(vista(act, R.id.button));
        // With the service stopped, a second tap on the promotion cannot connect. No dialog may
        // stay open, there are still no reels, and the cancel link stays visible as the way out.
        servicio.detener();
        promocion(act).performClick();
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(vista(act, R.id.button));
        assertEquals(View.VISIBLE, act.findViewById(R.id.TV_cancela).getVisibility());
    }
}
