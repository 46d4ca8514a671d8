/*
 * Robolectric tests for the one-page form of establishment 102, run against the stub survey
 * service that is started and stopped around each test. abre builds Encuesta for 102, takes the
 * intent it starts and builds EncuestaLinealActivity from that intent; pre finds a question's view
 * by its position in LL_contenido. Tests fill the form with llena and press enviar. They then
 * check the answer the service stores, the local tables when there is no network, the error
 * dialogs, the thanks screen, leaving with the password, and a link in a question title.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvira.soyvic.Framework.Constants;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.DataBaseHelper;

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
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ServicioEncuestas;

/** Establishment 102's one-page survey: fill and send, thanks screen, exit password, links. */
@RunWith(RobolectricTestRunner.class)
public class EncuestaLinealTest {
    private ServicioEncuestas servicio;
    /**
     * The signed-in user's token, read once after Sesion.entra and used for the report queries.
     */
    private String token;

    @Before
    public void inicia() throws Exception {
        servicio = ServicioEncuestas.iniciar(8765);
        Sesion.entra(RuntimeEnvironment.getApplication());
        token = new UserLog(RuntimeEnvironment.getApplication()).GetToken();
    }

    @After
    public void detiene() {
        servicio.detener();
    }

    /**
     * Fetches a path under Constants.API_URL and returns the body as UTF-8 text;
     * try-with-resources closes the stream.
     */
    private static String get(String ruta) throws Exception {
        try (InputStream in = new URL(Constants.API_URL + ruta).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Encuesta for 102 reads the survey and hands over to the one-page form, which is built from that intent. */
    private EncuestaLinealActivity abre(Intent inicio) {
        // Encuesta reads the survey asynchronously and only then starts the form, so the helper
        // waits for a started intent before taking it off the queue.
        Encuesta encuesta = Robolectric.buildActivity(Encuesta.class, inicio).setup().get();
        Espera.hasta(() -> shadowOf(encuesta).peekNextStartedActivity() != null);
        Intent sig = shadowOf(encuesta).getNextStartedActivity();
        assertEquals(EncuestaLinealActivity.class.getName(), sig.getComponent().getClassName());
        return Robolectric.buildActivity(EncuestaLinealActivity.class, sig).setup().get();
    }

    /**
     * The default start: an intent that carries only idreal 102.
     */
    private EncuestaLinealActivity abre() {
        return abre(new Intent().putExtra("idreal", "102"));
    }

    /** The view of question 20NN (LL_contenido holds the contact block first, then one view per question). */
    private static View pre(Activity a, int idreal) {
        // Child 0 is the contact block, so 2001 is child 1 and 2013 is child 13.
        return ((ViewGroup) a.findViewById(R.id.LL_contenido)).getChildAt(idreal - 2000);
    }

    private static void elige(Activity a, int idreal, int posicion) {
        ((ViewGroup) pre(a, idreal).findViewById(R.id.LL_rankin)).getChildAt(posicion).findViewById(R.id.IV_imagen).performClick();
    }

    private static void escribe(Activity a, int idreal, String texto) {
        ((EditText) pre(a, idreal).findViewById(R.id.ET_texto)).setText(texto);
    }

    /** Contact fields and a valid answer for every question but 2007 (optional); 2009 ends with options 1 and 3. */
    private static void llena(Activity a) {
        ((EditText) a.findViewById(R.id.ET_nombre)).setText("Sofía Ramos");
        ((EditText) a.findViewById(R.id.ET_mail)).setText("sofia@correo.example");
        ((EditText) a.findViewById(R.id.ET_cel)).setText("5512345678");
        // Option positions in LL_rankin count from 0; in the send test, position 3 of 2002 is
        // saved as 4 de 5 and position 2 of 2004 as 3 de 5.
        elige(a, 2001, 9);
        elige(a, 2002, 3);
        pre(a, 2003).findViewById(R.id.IV_si).performClick();
        elige(a, 2004, 2);
        pre(a, 2005).findViewById(R.id.IV_icono3).performClick();
        pre(a, 2006).findViewById(R.id.IV_icono4).performClick();
        pre(a, 2008).findViewById(R.id.IV_icono2).performClick();
        // The second tap on IV_icono2 turns that choice off again, so the saved value is Novela,
        // Ciencia.
        for (int id : new int[] {R.id.IV_icono1, R.id.IV_icono2, R.id.IV_icono3, R.id.IV_icono2}) pre(a, 2009).findViewById(id).performClick();
        escribe(a, 2010, "Faltan títulos");
        escribe(a, 2011, "06700");
        ((DatePicker) pre(a, 2012).findViewById(R.id.DP_fecha)).updateDate(2000, 2, 9);
        // The date above used month 2, which DatePicker counts from zero, so it is saved as
        // 2000-03-09.
        escribe(a, 2013, "3");
    }

    private static Dialog ultimoDialogo() {
        // Idles the main looper first, so a dialog posted by the last click is already shown
        // before the latest one is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** What the service shows for answer 9004 (the first one saved after the seed), one entry per question. */
    private List<String> guardadas() {
        List<String> valores = new ArrayList<>();
        try {
            JSONArray t = new JSONObject(get("reportesEncuesta.php?id=9004&token=" + token)).getJSONObject("response").getJSONArray("timeline");
            // The loop skips the first two timeline entries, so the list lines up with questions
            // 2001 to 2013.
            for (int i = 2; i < t.length(); i++) valores.add(t.getJSONObject(i).getString("valor"));
        } catch (Exception e) {
            // not saved yet
        }
        // A failed request or parse leaves the list empty, so the polling in the send test simply
        // tries again.
        return valores;
    }

    @Test
    public void llenaYEnviaGuardaEnElServicioYDaLasGracias() {
        EncuestaLinealActivity a = abre();
        llena(a);
        // After the four taps on 2009, its first icon shows ic_paloma1, the image of a marked
        // option.
        assertEquals(R.drawable.ic_paloma1, shadowOf(((ImageView) pre(a, 2009).findViewById(R.id.IV_icono1)).getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.enviar).performClick();
        // Sending starts the thanks screen at once; the answer reaches the service asynchronously,
        // hence the wait on guardadas.
        Intent gracias = shadowOf(a).getNextStartedActivity();
        assertEquals(graciasActivity.class.getName(), gracias.getComponent().getClassName());
        assertTrue(Espera.hasta(() -> !guardadas().isEmpty()));
        // One value per question from 2001 to 2013: 2007 was left unanswered and stays empty, and
        // 2012's date is written year-month-day.
        assertEquals(Arrays.asList("9 de 10", "4 de 5", "Sí", "3 de 5", "Buena", "Excelente", "", "Un amigo", "Novela, Ciencia",
                "Faltan títulos", "06700", "2000-03-09", "3"), guardadas());

        graciasActivity g = Robolectric.buildActivity(graciasActivity.class, gracias).setup().get();
        assertEquals("¡Gracias por tu opinión!", ((TextView) g.findViewById(R.id.TV_texto)).getText().toString());
        // Picasso hands a decoded image to the main thread after a 200 ms batch delay on the paused clock
        assertTrue(Espera.hasta(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return ((ImageView) g.findViewById(R.id.IV_logo)).getDrawable() != null && ((ImageView) g.findViewById(R.id.IV_background)).getDrawable() != null;
        }));
        // Next on the thanks screen starts the form again, and the new form opens with empty
        // contact fields.
        g.findViewById(R.id.IB_next).performClick();
        EncuestaLinealActivity otra = abre(shadowOf(g).getNextStartedActivity());
        assertEquals("", ((EditText) otra.findViewById(R.id.ET_nombre)).getText().toString());
    }

    @Test
    public void enviarMarcaLoQueFalta() {
        EncuestaLinealActivity a = abre();
        // An empty form fails first on the e-mail format, before the required answers are checked.
        a.findViewById(R.id.enviar).performClick();
        AlertDialog error = (AlertDialog) ultimoDialogo();
        assertEquals(a.getString(R.string.fallo_email_formato), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) a.findViewById(R.id.ET_nombre)).setText("Sofía Ramos");
        ((EditText) a.findViewById(R.id.ET_mail)).setText("sofia@correo.example");
        // With the name, a valid e-mail and question 2013 filled in, the next failure is the
        // missing required answers.
        escribe(a, 2013, "3");
        a.findViewById(R.id.enviar).performClick();
        AlertDialog faltan = (AlertDialog) ultimoDialogo();
        assertEquals("Algunas respuestas son necesarias!", ((TextView) faltan.findViewById(android.R.id.message)).getText().toString());
        // Each missing required question, 2001 to 2006, gets a translucent red background; 2007 is
        // optional and gets no background at all.
        for (int id = 2001; id <= 2006; id++) assertEquals(0x90ff0000, ((ColorDrawable) pre(a, id).getBackground()).getColor());
        assertEquals(null, pre(a, 2007).getBackground());

        llena(a);
        // A value over the limit of 20 is refused with its own message, and the red marks from the
        // previous attempt are reset to transparent.
        escribe(a, 2013, "25");
        a.findViewById(R.id.enviar).performClick();
        assertEquals("Valor maximo 20", ((TextView) ultimoDialogo().findViewById(android.R.id.message)).getText().toString());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) pre(a, 2001).getBackground()).getColor());
        // None of the three refused sends started an activity.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void sinConexionGuardaEnLasTablasLocales() throws Exception {
        // Only this test stores answers locally, so only it creates the local database first.
        new DataBaseHelper(RuntimeEnvironment.getApplication()).createDataBase();
        EncuestaLinealActivity a = abre();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network removed, enviar keeps the answer on the device and still shows
        // the thanks screen.
        shadowOf(cm).setActiveNetworkInfo(null);
        llena(a);
        a.findViewById(R.id.enviar).performClick();
        assertEquals("Encuesta guardada localmente", ShadowToast.getTextOfLatestToast());
        assertEquals(graciasActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        DataBase db = new DataBase(a);
        // A single send adds one row to each local table.
        assertEquals(1, db.Getnrows("encuestas"));
        assertEquals(1, db.Getnrows("encuestas_existentes"));
        String json = db.GetData("encuestas").getJSONObject(0).getString("jsonencuesta");
        // The stored JSON keeps the contact name and the date in the form's format; if the check
        // fails, the message shows the JSON.
        assertTrue(json, json.contains("\"valor\":\"2000-03-09\"") && json.contains("\"nombrecliente\":\"Sofía Ramos\""));
    }

    /**
     * Taps cancel, waits for the password dialog, types clave and confirms.
     */
    private void salida(Activity a, String clave) {
        a.findViewById(R.id.TV_cancela).performClick();
        Dialog d = ultimoDialogo();
        ((EditText) d.findViewById(R.id.ET_pass)).setText(clave);
        d.findViewById(R.id.TV_OK).performClick();
    }

    @Test
    public void salirConContrasena() {
        EncuestaLinealActivity a = abre();
        ((EditText) a.findViewById(R.id.ET_nombre)).setText("Sofía Ramos");
        // A name is typed first, so the last assertion can show that it was dropped after leaving.
        salida(a, "otra");
        assertTrue(Espera.hasta(() -> "Datos incorrectos".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(a.isFinishing());
        assertEquals(null, shadowOf(a).getNextStartedActivity());

        // The right exit password finishes the form and starts a new one, which opens empty and
        // with the application's JONombre emptied as well.
        salida(a, "salida102");
        assertTrue(Espera.hasta(() -> shadowOf(a).peekNextStartedActivity() != null));
        assertTrue(a.isFinishing());
        EncuestaLinealActivity otra = abre(shadowOf(a).getNextStartedActivity());
        assertEquals("", ((EditText) otra.findViewById(R.id.ET_nombre)).getText().toString());
        assertEquals(0, ((soyvic) otra.getApplication()).JONombre.length());
    }

    @Test
    public void salirConElServicioCaidoQuitaLaEspera() {
        EncuestaLinealActivity a = abre();
        // With the survey part of the service failing, the password cannot be checked: the waiting
        // dialog must be dismissed and the error toast shown.
        servicio.averiar("encuesta");
        salida(a, "salida102");
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(espera.isShowing());
    }

    @Test
    public void enlaceDeLaPreguntaAbreWebViewActivity2() {
        EncuestaLinealActivity a = abre();
        // Question 2010's title carries a clickable span; the closing text lives in 2014, the
        // child after the last answered question.
        TextView titulo = pre(a, 2010).findViewById(R.id.TV_titulo);
        assertEquals("Comentarios (lee nuestras reglas)", titulo.getText().toString());
        assertEquals("¡Gracias! Toca enviar para terminar.", ((TextView) pre(a, 2014).findViewById(R.id.TV_titulo)).getText().toString());
        ((Spanned) titulo.getText()).getSpans(0, titulo.length(), ClickableSpan.class)[0].onClick(titulo);
        // Clicking the first ClickableSpan in the title starts WebViewActivity2, which loads the
        // rules page in its WebView.
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity2.class.getName(), web.getComponent().getClassName());
        WebViewActivity2 w = Robolectric.buildActivity(WebViewActivity2.class, web).setup().get();
        assertEquals("https://www.sitio.example/reglas-comentarios", shadowOf((android.webkit.WebView) w.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
