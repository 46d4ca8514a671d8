/*
 * Robolectric tests that drive the paged Encuesta activity against a stub survey service: jumps by
 * rule and going back, ending online or offline, cancelling, and the video shown when nobody
 * touches the screen. Each test starts the service in inicia and stops it in termina. A survey
 * step finishes its activity and starts a new Encuesta. So abre loads the survey, enPregunta
 * writes the step indexes into the shared soyvic application and restarts, and sigue builds the
 * next activity from the intent the last one started. Results are read from views, Robolectric's
 * queue of started intents, toasts, dialogs, the local database and the service's report
 * endpoints.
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
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.torvira.soyvic.Framework.Constants;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.DataBaseHelper;
import com.torvira.soyvic.Framework.UserLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.ServicioEncuestas;

/** Paged survey, continued from EncuestaTest: rules and back, end and save, cancel, idle video. */
@RunWith(RobolectricTestRunner.class)
public class EncuestaFinTest {
    /**
     * Restarted for every test; averiar on it is how a test makes one part of the service answer
     * with a failure.
     */
    private ServicioEncuestas servicio;
    /**
     * The application object whose fields carry the current step and the answers from one Encuesta
     * instance to the next.
     */
    private soyvic app;

    @Before
    public void inicia() throws Exception {
        // Every test uses the same port, so the service has to be stopped in termina before the
        // next test can start it again.
        servicio = ServicioEncuestas.iniciar(8765);
        app = (soyvic) RuntimeEnvironment.getApplication();
        Sesion.entra(app);
        // The offline tests read back the encuestas and encuestas_existentes tables, so the local
        // database is created before each test.
        new DataBaseHelper(app).createDataBase();
    }

    @After
    public void termina() {
        servicio.detener();
    }

    /**
     * Reads a whole response body as UTF-8 text; try-with-resources closes the stream even when
     * reading throws.
     */
    private static String lee(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The survey then arrives
     * asynchronously, so the helper waits until app.EST is filled and fails the test if
     * Espera.hasta gives up.
     */
    private static ActivityController<Encuesta> abre(String idreal) {
        soyvic app = (soyvic) RuntimeEnvironment.getApplication();
        ActivityController<Encuesta> c = Robolectric.buildActivity(Encuesta.class,
                new Intent(app, Encuesta.class).putExtra("idreal", idreal)).setup();
        assertTrue(Espera.hasta(() -> !app.EST.isEmpty()));
        return c;
    }

    /** The next Encuesta the app started; the one that finished is torn down as Android would. */
    private static ActivityController<Encuesta> sigue(ActivityController<? extends Activity> c) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // Encuesta is used once and a later call sees the next intent.
        Intent n = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Encuesta.class.getName(), n.getComponent().getClassName());
        // An activity that called finish is paused, stopped and destroyed before its successor is
        // built; one still running is left as it is.
        if (c.get().isFinishing()) c.pause().stop().destroy();
        return Robolectric.buildActivity(Encuesta.class, n).setup();
    }

    /** From the loaded survey, the customer's question n, as the operator steps leave the state. */
    private static ActivityController<Encuesta> enPregunta(ActivityController<Encuesta> c, int n) {
        soyvic app = (soyvic) RuntimeEnvironment.getApplication();
        // The step index is set to the position of the customer step and pasopregunta to n, so the
        // Encuesta started next shows question n of that step.
        app.pasoEncuesta = app.id_posicionEncuesta_usuario;
        app.pasopregunta = n;
        // Restarting the way a step does, with a new Encuesta and then finish on the current one,
        // lets sigue tear down the old activity and build the new one.
        c.get().startActivity(new Intent(c.get(), Encuesta.class).putExtra("idreal", "0"));
        c.get().finish();
        return sigue(c);
    }

    private static String titulo(Activity a) {
        return ((TextView) a.findViewById(R.id.TV_titulo)).getText().toString();
    }

    private static ImageView opcion(Activity a, int i) {
        // Option i is the IV_imagen inside the i-th child of LL_rankin, counting from 0; for
        // example, index 3 on the star question is the fourth star.
        return ((LinearLayout) a.findViewById(R.id.LL_rankin)).getChildAt(i).findViewById(R.id.IV_imagen);
    }

    private static void click(Activity a, int id) {
        // Idling the main looper after the click runs the work the click posted, such as dialogs
        // and activity starts, before the test looks for them.
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialogo(String mensaje) {
        // Idles first so that a dialog shown by posted work is among ShadowDialog's shown dialogs.
        // Returns the first one whose message text equals mensaje exactly, or null when none does.
        shadowOf(Looper.getMainLooper()).idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView texto = d.findViewById(android.R.id.message);
            if (texto != null && texto.getText().toString().equals(mensaje)) return d;
        }
        return null;
    }

    @Test
    public void reglaLlevaASuDestinoYAtrasRegresaConLaCaraElegida() {
        ActivityController<Encuesta> c = enPregunta(abre("101"), 0);
        assertEquals("¿Qué tan probable es que nos recomiendes?", titulo(c.get()));
        // Index 10 is the eleventh option; with it, Next lands on the food rating question.
        opcion(c.get(), 10).performClick();
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        assertEquals("Califica la comida", titulo(c.get()));   // rule 402 (>= 9), not 406's destination
        click(c.get(), R.id.IB_back);
        c = sigue(c);
        assertEquals("¿Qué tan probable es que nos recomiendes?", titulo(c.get()));
        // Going back restores the earlier answer: the chosen option is drawn at full alpha again.
        assertEquals(1f, opcion(c.get(), 10).getAlpha(), 0f);

        click(c.get(), R.id.IB_next);
        c = sigue(c);
        opcion(c.get(), 3).performClick();                     // 4 stars: moves on by itself
        c = sigue(c);
        assertEquals("¿Cómo te sentiste?", titulo(c.get()));
        opcion(c.get(), 2).performClick();                     // the third face
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        click(c.get(), R.id.IB_back);
        c = sigue(c);
        assertEquals("¿Cómo te sentiste?", titulo(c.get()));
        // After coming back, the chosen third face is drawn from ic_caras1_2, while the fourth
        // face beside it still uses ic_caras0_3.
        assertEquals(R.drawable.ic_caras1_2, shadowOf(opcion(c.get(), 2).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_caras0_3, shadowOf(opcion(c.get(), 3).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void reglasPorValorYCorreoDeDominioCompuesto() {
        // Starts at question 3, answered with a face; each later screen is reached through a rule
        // on the value, as the comments beside the titles trace.
        ActivityController<Encuesta> c = enPregunta(abre("101"), 3);
        opcion(c.get(), 1).performClick();                     // the second face: value 2
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        assertEquals("¿Cuántas personas te acompañaron?", titulo(c.get()));   // rule 409 (<= 2)
        ((EditText) c.get().findViewById(R.id.ET_texto)).setText("0.5");
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        assertEquals("Correo para recibir promociones", titulo(c.get()));   // rule 408 (< 1)
        ((EditText) c.get().findViewById(R.id.ET_texto)).setText("Ana.Ruiz@Mi-Correo2.com.mx");
        // The address mixes capitals, a hyphen, a digit and a two-part domain ending; reaching the
        // closing screen shows that the e-mail check accepts it.
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        assertEquals("¡Listo! Toca siguiente para terminar.", titulo(c.get()));
    }

    /** Ends establishment 101's survey online (SlotmachineTest's game starts here): the activity that saved it, once it opened what follows. */
    static Activity terminaEnLinea() {
        // Question 10 is the closing screen of 101's customer step, as the next assertion
        // confirms.
        ActivityController<Encuesta> c = enPregunta(abre("101"), 10);
        assertEquals("¡Listo! Toca siguiente para terminar.", titulo(c.get()));
        click(c.get(), R.id.IB_next);
        Activity fin = sigue(sigue(c)).get();                  // no more questions: step 9 saves
        // Saving is asynchronous, so the helper waits until the saving activity has started
        // something; peekNextStartedActivity leaves that intent queued for the caller to take.
        assertTrue(Espera.hasta(() -> shadowOf(fin).peekNextStartedActivity() != null));
        return fin;
    }

    @Test
    public void alTerminarEnLineaGuardaYAbreLaPromocion() throws Exception {
        Activity fin = terminaEnLinea();
        Intent juego = shadowOf(fin).getNextStartedActivity();
        assertEquals(slotmachine.class.getName(), juego.getComponent().getClassName());
        // The game receives the promotions as JSON text, checked here only for an entry with
        // idreal 501. It also receives the establishment and the id of the stored answer.
        assertTrue(juego.getStringExtra("promos").contains("\"idreal\":\"501\""));
        assertEquals("101", juego.getStringExtra("idreal"));
        // Asks the stub service for the detail of that answer id with the user's token; a meta
        // code of 200 shows that the answer reached the service.
        String detalle = lee(Constants.API_URL + "reportesEncuesta.php?modo=detalle&id=" + juego.getStringExtra("idrespuesta")
                + "&token=" + new UserLog(app).GetToken());
        assertEquals("200", new JSONObject(detalle).getJSONObject("meta").getString("code"));
        assertTrue(fin.isFinishing());
        assertEquals(0, app.pasoEncuesta);                     // reiniti: ready for the next customer
    }

    @Test
    public void conUrlDeRespuestaAbreLaPaginaQuePreguntaAntesDeCerrar() {
        // For establishment 105 the Encuesta built by abre already starts another one, so sigue is
        // applied before the question is set.
        ActivityController<Encuesta> c = enPregunta(sigue(abre("105")), 1);
        click(c.get(), R.id.IB_next);
        // Two hops: from the question to the step after it, and from there to the activity that
        // finishes and starts the pages.
        c = sigue(sigue(c));
        Activity fin = c.get();
        // Finishing comes after asynchronous work, so the test waits for it rather than checking
        // once.
        assertTrue(Espera.hasta(fin::isFinishing));
        Intent web = shadowOf(fin).getNextStartedActivity();   // the latest first
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The second intent taken from the queue is the other one started: an Encuesta that
        // carries idreal 105.
        assertEquals("105", shadowOf(fin).getNextStartedActivity().getStringExtra("idreal"));   // kiosk restarted
        // The page address carries the establishment and the answer id as query parameters.
        assertTrue(web.getStringExtra("url").startsWith("https://www.sitio.example/puntos?est=105&idrespuesta="));
        WebViewActivity pagina = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // button8 does not close the page at once; it asks for confirmation first, and only the
        // positive button makes the page finish.
        click(pagina, R.id.button8);
        assertFalse(pagina.isFinishing());
        ((AlertDialog) dialogo("¿Desea cerrar la ventana?. Perderás los puntos obtenidos."))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that the work posted by the positive button, which finishes the page, runs
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pagina.isFinishing());
    }

    /** At 103's ticket screen: the ticket found, then question 1 answered "yes", which moves on by itself to the end. */
    private ActivityController<Encuesta> conTicket(ActivityController<Encuesta> c, String ticket) {
        Activity a = c.get();
        // The ticket panel appears only after the survey loads, so the helper waits for it before
        // typing the ticket and the value 1 into the second field.
        assertTrue(Espera.hasta(() -> a.findViewById(R.id.ticketer).getVisibility() == View.VISIBLE));
        ((EditText) a.findViewById(R.id.ET_newticket)).setText(ticket);
        ((EditText) a.findViewById(R.id.ET_newticket_rt)).setText("1");
        click(a, R.id.TV_buscarTicket);
        // IB_next becomes visible once the ticket search succeeds; only then does the helper jump
        // to question 1.
        assertTrue(Espera.hasta(() -> a.findViewById(R.id.IB_next).getVisibility() == View.VISIBLE));
        c = enPregunta(c, 1);
        // With no active network reported, the answer finished next is the one the offline test
        // expects to find in the local tables.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(c.get(), R.id.IV_si);
        // Two hops after Yes: to the step after the question, then on to the thanks screen, where
        // the save has already happened.
        return sigue(sigue(c));
    }

    @Test
    public void sinConexionGuardaLocalYQuedaListoParaOtroCliente() throws Exception {
        ActivityController<Encuesta> c = conTicket(abre("103"), "3001");
        assertEquals("Encuesta guardada localmente", ShadowToast.getTextOfLatestToast());
        // After the first customer each table holds one row: the answer, with establishment 103
        // and its JSON, and an entry whose sucursal is Tienda Ticket.
        JSONArray encuestas = new DataBase(app).GetData("encuestas"), existentes = new DataBase(app).GetData("encuestas_existentes");
        assertEquals(1, encuestas.length());
        assertEquals("103", encuestas.getJSONObject(0).getString("idestablecimiento"));
        assertTrue(encuestas.getJSONObject(0).getString("jsonencuesta").contains("3102"));
        assertEquals(1, existentes.length());
        assertEquals("Tienda Ticket", existentes.getJSONObject(0).getString("sucursal"));
        click(c.get(), R.id.IB_next);                          // Next on the thanks screen: the next customer
        c = sigue(c);
        // The new Encuesta is for the same establishment, and the step index is back to 0.
        assertEquals("103", c.get().getIntent().getStringExtra("idreal"));
        assertEquals(0, app.pasoEncuesta);
        // The second customer's answer goes in as row 1 with its own ticket, so the ticket is
        // asked for again rather than reused.
        conTicket(c, "3002");                                  // asks for the new ticket and stores it
        assertTrue(new DataBase(app).GetData("encuestas").getJSONObject(1).getString("jsonencuesta").contains("ticketProceso=3002&"));
    }

    @Test
    public void cancelarPideClaveAlInicioYDespuesGuardaLoContestado() throws Exception {
        ActivityController<Encuesta> c = abre("101");
        // Cancel on the first screen, before any answer, opens the password dialog rather than a
        // confirmation.
        click(c.get(), R.id.TV_cancela);
        Dialog clave = ShadowDialog.getLatestDialog();
        ((EditText) clave.findViewById(R.id.ET_pass)).setText("otra");
        clave.findViewById(R.id.TV_OK).performClick();
        // A wrong password shows the toast and leaves the survey open; the same dialog is reused
        // for the second try.
        assertTrue(Espera.hasta(() -> "Datos incorrectos".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(c.get().isFinishing());
        ((EditText) clave.findViewById(R.id.ET_pass)).setText("salida101");
        // Establishment 101's exit password finishes the activity; the check is asynchronous,
        // hence the wait.
        clave.findViewById(R.id.TV_OK).performClick();
        assertTrue(Espera.hasta(c.get()::isFinishing));

        // Second part: once one answer has been given, cancel asks whether to lose the progress
        // instead of asking for the password.
        c = enPregunta(abre("101"), 0);
        opcion(c.get(), 7).performClick();
        click(c.get(), R.id.IB_next);
        c = sigue(c);
        click(c.get(), R.id.TV_cancela);
        ((AlertDialog) dialogo("¿Desea cancelar esta encuesta? Perderá su avance."))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Espera.hasta(c.get()::isFinishing));
        // The service's report filtered by validadas=2 is where the cancelled answer is expected
        // to show up.
        JSONObject incompletas = new JSONObject(lee(Constants.API_URL + "reportesGrafica.php?validadas=2&token=" + new UserLog(app).GetToken()));
        assertEquals(2, incompletas.getJSONObject("response").getJSONArray("timeline").length());   // the seed's one and this
    }

    @Test
    public void claveDeSalidaConElServicioCaidoQuitaLaEspera() {
        ActivityController<Encuesta> c = abre("101");
        // From here on the service fails on the survey part, so the password check cannot
        // complete.
        servicio.averiar("encuesta");
        click(c.get(), R.id.TV_cancela);
        Dialog clave = ShadowDialog.getLatestDialog();
        ((EditText) clave.findViewById(R.id.ET_pass)).setText("salida101");
        clave.findViewById(R.id.TV_OK).performClick();
        // The dialog shown right after OK is the waiting dialog; once the error toast appears, it
        // must be gone and the survey must still be open.
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(espera.isShowing());
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void descargaElVideoPorHttpsYSinTocarDiezSegundosLoPasa() {
        // Opening 105 asks to download the survey's video, and the positive button starts the
        // download.
        ActivityController<Encuesta> c = abre("105");
        ((AlertDialog) dialogo("La encuesta tiene un video que necesita descargar."))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // app.initivideo turns true once the download ends, and by then the progress dialog must
        // no longer be showing. dialogo returns null, which fails the test, if that dialog was
        // never shown.
        assertTrue(Espera.hasta(() -> app.initivideo));
        assertFalse(dialogo("El video se está descargando ...").isShowing());
        // The file lands under systemvic/video.mp4 on external storage, and its length must equal
        // that of the stub's copy.
        File video = new File(Environment.getExternalStorageDirectory(), "systemvic/video.mp4");
        assertEquals(new File("stubs/files/video.mp4").length(), video.length());
        c = sigue(c);
        // Nine seconds of idle time on the paused clock start nothing. One more second, ten in all
        // without a touch, starts the videoo player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(null, shadowOf(c.get()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent v = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(videoo.class.getName(), v.getComponent().getClassName());
        videoo reproductor = Robolectric.buildActivity(videoo.class, v).setup().get();
        // The VideoView is the first child of the first child of the content view, so it is
        // reached by position.
        VideoView vista = (VideoView) ((ViewGroup) ((ViewGroup) reproductor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(video.getPath(), shadowOf(vista).getVideoPath());
        // The player points the view at the downloaded file and starts playback straight away.
        assertEquals(ShadowVideoView.START, shadowOf(vista).getCurrentVideoState());
    }
}
