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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import org.json.JSONArray;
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

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import stubs.ServicioEncuestas;

@RunWith(RobolectricTestRunner.class)
public class SlotmachineTest {
    private ServicioEncuestas servicio;
    private soyvic app;
    private String enc;

    @Before
    public void inicia() throws Exception {
        servicio = ServicioEncuestas.iniciar(8765);
        app = (soyvic) RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo());
        Sesion.entra(app);
        interprete leer = new interprete(new JSONObject(http(new Api(TypeMode.Debug).getURL(app, "encuesta", HTTPMethod.Get, "operacion=leer&idreal=101"), null)));
        app.EST = leer.getResult("response", "est");
        enc = leer.getResult("response", "enc");
    }

    @After
    public void detiene() {
        servicio.detener();
    }

    /** Saves a survey of establishment 101 as Encuestador does and builds the intent it opens with the reply. */
    private Intent juego(String email) throws Exception {
        JSONObject data = new JSONObject().put("idest", 101).put("ticket", new JSONObject()).put("atendio", new JSONObject())
                .put("nombre", new JSONObject().put("emailcliente", email)).put("enc", new JSONObject(enc))
                .put("pre", new JSONArray()).put("dicCPest", new JSONObject());
        String url = new Api(TypeMode.Debug).getURL(app, "encuesta", HTTPMethod.Post, "operacion=guardaEncuesta&tiemporealres=1&plataforma=android&idreal=101&rtProceso=");
        interprete MP = new interprete(new JSONObject(http(url, new JSONObject().put("data", data).toString())));
        Intent m = new Intent(app, slotmachine.class);
        m.putExtra("promos", MP.getResult("response", "pro"));
        m.putExtra("datos", MP.getResult("response", "datos"));
        m.putExtra("idreal", "101");
        m.putExtra("aleatoriores", MP.getResult("response", "aleatoriores"));
        m.putExtra("idrespuesta", MP.getResult("response", "idrespuesta"));
        return m;
    }

    private static String http(String url, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (json != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = c.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The view with this id in the newest showing dialog of this activity that has it. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T vista(Activity act, int id) {
        List<Dialog> dialogos = ShadowDialog.getShownDialogs();
        for (int i = dialogos.size() - 1; i >= 0; i--) {
            Dialog d = dialogos.get(i);
            View v = d.isShowing() && ((ContextWrapper) d.getContext()).getBaseContext() == act ? d.findViewById(id) : null;
            if (v != null) return (T) v;
        }
        return null;
    }

    private static final int[] RODILLOS = {R.id.LV_1, R.id.LV_2, R.id.LV_3, R.id.LV_4};

    private static boolean rodillosLlenos(Activity act) {
        for (int id : RODILLOS) {
            ListView lv = vista(act, id);
            if (lv == null || lv.getAdapter().getCount() == 0) return false;
        }
        return true;
    }

    private static View promocion(Activity act) {
        return ((ViewGroup) ((ViewGroup) act.findViewById(R.id.hsv_promos)).getChildAt(0)).getChildAt(0);
    }

    /** Taps the promotion, waits for the reels, spins them and returns how many show the winning picture in the middle row. */
    private static int juega(slotmachine act) throws Exception {
        promocion(act).performClick();
        assertTrue(Espera.hasta(() -> rodillosLlenos(act)));
        int ganas = 0;
        ListView[] rodillos = new ListView[4];
        for (int i = 0; i < 4; i++) {
            rodillos[i] = vista(act, RODILLOS[i]);
            if (((JSONObject) rodillos[i].getAdapter().getItem(1)).getString("archivofoto").equals("juego/601/premio.png")) ganas++;
        }
        View boton = vista(act, R.id.button);
        boton.performClick();
        assertEquals(View.GONE, boton.getVisibility());
        assertEquals(View.GONE, act.findViewById(R.id.TV_cancela).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        for (ListView lv : rodillos) assertEquals(0, lv.getFirstVisiblePosition());
        return ganas;
    }

    private static void reiniciaEncuesta(Activity act) {
        Intent siguiente = shadowOf(act).getNextStartedActivity();
        assertEquals(Encuesta.class.getName(), siguiente.getComponent().getClassName());
        assertEquals("101", siguiente.getStringExtra("idreal"));
        assertTrue(act.isFinishing());
    }

    @Test
    public void eligePromocionPideEmailYLlenaRodillos() throws Exception {
        slotmachine act = Robolectric.buildActivity(slotmachine.class, juego("")).setup().get();
        View promo = promocion(act);
        assertEquals("Tragamonedas de postres", ((TextView) promo.findViewById(R.id.tv_nombre)).getText().toString());

        promo.performClick();
        Dialog email = ShadowDialog.getLatestDialog();
        assertTrue(email.isShowing());
        ((EditText) email.findViewById(R.id.et_mailEM)).setText("cliente@correo");
        email.findViewById(R.id.b_aceptarEM).performClick();
        assertEquals(act.getString(R.string.fallo_email_formato), ShadowToast.getTextOfLatestToast());
        assertTrue(email.isShowing());

        ((EditText) email.findViewById(R.id.et_mailEM)).setText("cliente@correo.example");
        email.findViewById(R.id.b_aceptarEM).performClick();
        assertFalse(email.isShowing());
        assertTrue(Espera.hasta(() -> rodillosLlenos(act)));
        for (int id : RODILLOS) {
            ListView lv = vista(act, id);
            assertTrue(lv.getAdapter().getCount() >= 60);
            for (int i = 0; i < lv.getAdapter().getCount(); i++) assertTrue(((JSONObject) lv.getAdapter().getItem(i)).getString("archivofoto").startsWith("juego/601/"));
        }
    }

    @Test
    public void giraDaPremioYCuponYLuegoElMensajeDelServicio() throws Exception {
        Intent intent = juego("cliente@correo.example");
        slotmachine act = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        int ganas = juega(act);
        assertEquals(ganas + " x ", ((TextView) vista(act, R.id.tv_nwin)).getText().toString());
        String[] premios = {"Sigue participando", "10% de descuento", "Postre gratis", "Bebida gratis", "Comida gratis"};
        assertEquals(premios[ganas], ((TextView) vista(act, R.id.tv_gana)).getText().toString());
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(Espera.hasta(() -> !espera.isShowing()));
        TextView cupon = vista(act, R.id.tv_gana2);
        if (ganas > 0) {
            assertTrue(cupon.getText().toString().matches("Cupón: [0-9A-F]{8}"));
            assertEquals("Vigencia: 2030-12-31", ((TextView) vista(act, R.id.tv_gana3)).getText().toString());
        } else {
            assertEquals("", cupon.getText().toString());
        }
        vista(act, R.id.b_aceptarR).performClick();
        reiniciaEncuesta(act);

        slotmachine otra = Robolectric.buildActivity(slotmachine.class, intent).setup().get();
        juega(otra);
        assertTrue(Espera.hasta(() -> vista(otra, R.id.tv_textoG) != null));
        assertEquals("Ya se generó un cupón para esta encuesta", ((TextView) vista(otra, R.id.tv_textoG)).getText().toString());
        assertNull(vista(otra, R.id.tv_nwin));
        assertNull(vista(otra, R.id.button));
        vista(otra, R.id.b_aceptarG).performClick();
        reiniciaEncuesta(otra);
    }

    @Test
    public void cancelarReiniciaLaEncuesta() throws Exception {
        slotmachine act = Robolectric.buildActivity(slotmachine.class, juego("cliente@correo.example")).setup().get();
        act.findViewById(R.id.TV_cancela).performClick();
        reiniciaEncuesta(act);
    }

    @Test
    public void sinConexionAvisaYVuelveALasPromociones() throws Exception {
        slotmachine act = Robolectric.buildActivity(slotmachine.class, juego("cliente@correo.example")).setup().get();
        servicio.detener();
        promocion(act).performClick();
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(vista(act, R.id.button));
        assertEquals(View.VISIBLE, act.findViewById(R.id.TV_cancela).getVisibility());
    }
}
