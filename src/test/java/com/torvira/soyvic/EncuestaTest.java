/*
 * Robolectric tests that walk the paged survey from the home screen, against the stub survey
 * service started and stopped for each test. abre opens Main, can run Sincronizar, taps a survey
 * in the list and builds Encuesta from the intent Main started. Every step ends by finishing its
 * Encuesta and starting another, so siguiente follows that chain and skips any step that finishes
 * at once. paso and barra read the current step from the shared soyvic application and the
 * progress from the screen. The tests cover step order, the ticket and secret-number checks, the
 * employee choice, contact data, the checks of each question type and the stored answers.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvira.soyvic.Framework.DataBase;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import stubs.ServicioEncuestas;

/** Paged survey: opening, step order, operator and customer steps, question types, checks. */
@RunWith(RobolectricTestRunner.class)
public class EncuestaTest {
    private ServicioEncuestas servicio;
    private soyvic app;

    @Before
    public void inicia() throws Exception {
        servicio = ServicioEncuestas.iniciar(8765);
        app = (soyvic) RuntimeEnvironment.getApplication();
        app.supeReset();
        Sesion.entra(app);
        new UserLog(app).setNotifica("1");
    }

    @After
    public void termina() { servicio.detener(); }

    /** Home screen: optionally syncs the place catalogue, then taps the survey button named texto. */
    private Encuesta abre(String texto, boolean sincroniza) {
        // Syncing is confirmed through the dialog's TV_OK; the wait ends once UserLog.getFecha no
        // longer starts with the prefix checked, showing that the sync finished.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        if (sincroniza) {
            toca(main, "Sincronizar");
            ShadowDialog.getLatestDialog().findViewById(R.id.TV_OK).performClick();
            assertTrue(Espera.hasta(() -> !new UserLog(app).getFecha().startsWith("2016")));
        }
        toca(main, texto);
        // Encuesta is built from Main's started intent; it is ready once it has content or, for
        // surveys that ask for a ticket, shows the ticketer panel.
        Encuesta e = Robolectric.buildActivity(Encuesta.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(Espera.hasta(() -> contenido(e) > 0 || e.findViewById(R.id.ticketer).getVisibility() == View.VISIBLE));
        return e;
    }

    private void toca(Main main, String texto) {
        ListView lista = main.findViewById(R.id.LV_contenido);
        // The list fills asynchronously; more than three items is the sign that the survey entries
        // are there.
        assertTrue(Espera.hasta(() -> lista.getAdapter() != null && lista.getAdapter().getCount() > 3));
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            // Only JSON items are candidates, and the first whose texto starts with the given text
            // is clicked; if none matches, the test fails with No hay and the text.
            if (lista.getAdapter().getItem(i) instanceof JSONObject && ((JSONObject) lista.getAdapter().getItem(i)).optString("texto").startsWith(texto)) {
                lista.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("No hay " + texto);
    }

    private static int contenido(Activity e) { return ((ViewGroup) e.findViewById(R.id.LL_content)).getChildCount(); }

    /** Each step finishes the activity and starts Encuesta again; steps with nothing to show pass straight on. */
    private Encuesta siguiente(Activity a) {
        // Waits for the current activity to finish and builds the Encuesta it started. If that one
        // finishes straight away, it follows on recursively until one stays open.
        assertTrue(Espera.hasta(a::isFinishing));
        Encuesta n = Robolectric.buildActivity(Encuesta.class, shadowOf(a).getNextStartedActivity()).setup().get();
        return n.isFinishing() ? siguiente(n) : n;
    }

    private Encuesta next(Encuesta e) {
        e.findViewById(R.id.IB_next).performClick();
        return siguiente(e);
    }

    /** Next with a wrong or missing answer: the step stays and shows mensaje. */
    private void rechaza(Encuesta e, String mensaje) {
        // The refusal is read from the latest toast, and the activity must not finish.
        e.findViewById(R.id.IB_next).performClick();
        assertEquals(mensaje, ShadowToast.getTextOfLatestToast());
        assertFalse(e.isFinishing());
    }

    private static void escribe(Activity e, int id, String texto) { ((TextView) e.findViewById(id)).setText(texto); }

    private static void imagen(Activity e, int contenedor, int i) {
        ((ViewGroup) e.findViewById(contenedor)).getChildAt(i).findViewById(R.id.IV_imagen).performClick();
    }

    private static void renglon(Activity e, int i) { shadowOf((ListView) e.findViewById(R.id.LV_contenido)).performItemClick(i); }

    /**
     * Orden_pasos maps the position pasoEncuesta to a step number; for the café survey, position 1
     * holds step 10.
     */
    private int paso() { return app.Orden_pasos[app.pasoEncuesta]; }

    private static String barra(Activity e) {
        ProgressBar pb = e.findViewById(R.id.PB_progreso);
        // Returns progress/max, for example 0/17 on the employee step, or - when the bar is
        // hidden.
        return pb.getVisibility() == View.VISIBLE ? pb.getProgress() + "/" + pb.getMax() : "-";
    }

    private static String respuestas(String preguntas) throws Exception {
        StringBuilder r = new StringBuilder();
        JSONArray a = new JSONArray(preguntas);
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            // Each answer prints as idreal=valor/otrovalor/opciones, with missing fields empty;
            // for example, 1003=7/Buen café/ has a value and a comment but no options.
            r.append(p.getString("idreal")).append('=').append(p.optString("valor")).append('/').append(p.optString("otrovalor"))
                    .append('/').append(p.optString("opciones")).append(' ');
        }
        return r.toString().trim();
    }

    @Test
    public void clienteRecorreTodosLosPasos() throws Exception {
        Encuesta e = abre("Encuesta: Café", true);
        // The café survey runs step 1, then step 10, then steps 2 to 9.
        assertArrayEquals(new int[]{1, 10, 2, 3, 4, 5, 6, 7, 8, 9}, Arrays.copyOf(app.Orden_pasos, 10));
        assertEquals(1, paso());
        assertEquals("-", barra(e));
        escribe(e, R.id.ET_secreto, "1234");
        escribe(e, R.id.ET_ticket, "5001");
        escribe(e, R.id.ET_importeTicket, "120");
        e = next(e);
        // Secret number 1234 identifies employee 201, stored together with the ticket number and
        // amount.
        assertEquals("{\"idemp\":\"201\",\"nombreemp\":\"Laura Méndez\",\"importeticket\":\"120\",\"ticket\":\"5001\"}", app.JOticket.toString());
        assertEquals(10, paso());
        escribe(e, R.id.ET_texto, "12");
        e = next(e);
        assertEquals(10, paso());                              // 12 is not more than 100 (rule 407)
        // No on the yes/no question moves on without Next, so the chain is followed with
        // siguiente.
        e.findViewById(R.id.IV_no).performClick();
        e = siguiente(e);
        assertEquals(2, paso());
        assertTrue(((TextView) e.findViewById(R.id.TV_texto)).getText().toString().startsWith("Bienvenido a Café Central"));
        e = next(e);

        // paso3: the employees' photos were downloaded at load and listed in personal
        assertEquals(3, paso());
        // The photo file on external storage and the two personal rows for survey 101 show that
        // the photos were downloaded at load.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "systemvic/carlos.jpg").length() > 0);
        assertEquals(2, new DataBase(app).GetDatabyCondition("personal", "idencuesta='101'").length());
        assertEquals("0/17", barra(e));
        // Next with no employee chosen is refused.
        rechaza(e, e.getString(R.string.fallo_generico));
        imagen(e, R.id.LL_gal, 0);
        e = next(e);
        assertEquals("201", app.JOAtiende.getString("seleccionadoempleado"));
        assertEquals(4, paso());
        assertEquals("1/17", barra(e));
        // Back returns to step 3, and the progress drops from 1/17 to 0/17.
        e.findViewById(R.id.IB_back).performClick();
        e = siguiente(e);
        assertEquals(3, paso());
        assertEquals("0/17", barra(e));
        escribe(e, R.id.ET_quien, "La de caja");
        e = next(e);
        // Typing a name instead of choosing a photo records otroempleado and sets
        // seleccionadoempleado to 0.
        assertEquals("{\"otroempleado\":\"La de caja\",\"seleccionadoempleado\":\"0\"}", app.JOAtiende.toString());

        escribe(e, R.id.ET_nombre, "Ana");
        escribe(e, R.id.ET_mail, "ana@correo.example");
        e = next(e);
        assertEquals(5, paso());
        assertEquals("2/17", barra(e));
        // Steps 5 and 6 each move on after one row tap, so the bar jumps from 2/17 to 4/17.
        renglon(e, 0);
        renglon(e = siguiente(e), 0);
        e = siguiente(e);
        assertEquals(7, paso());
        assertEquals("4/17", barra(e));
        renglon(e, 1);
        e = siguiente(e);
        // The row tap on step 7 leaves the three place ids in the application.
        assertEquals("9/9015/90151", app.id_estado + "/" + app.id_municipio + "/" + app.id_colonia);

        // paso8: one question of each type; required ones refuse Next until answered
        assertEquals(8, paso());
        assertEquals("5/17", barra(e));
        // Step 8 opens with a required ranking; Next without an answer shows fallo_respuesta.
        rechaza(e, e.getString(R.string.fallo_respuesta));
        imagen(e, R.id.LL_rankin, 7);
        escribe(e, R.id.ET_observaciones, "Buen café");
        e = next(e);
        assertEquals("6/17", barra(e));
        escribe(e, R.id.ET_texto, "Más postres");
        e = next(e);
        imagen(e, R.id.LL_rankin, 3);
        // Index 3 on this question moves on by itself and is stored as 4; the next question needs
        // Next because of its comment.
        e = siguiente(e);
        imagen(e, R.id.LL_rankin, 3);
        escribe(e, R.id.ET_observaciones, "Contento");
        e = next(e);
        e.findViewById(R.id.IV_si).performClick();
        e = siguiente(e);
        renglon(e, 1);
        e = siguiente(e);
        // The multiple-choice question needs at least one row before Next; rows 0 and 1 are chosen
        // after the refusal.
        rechaza(e, "selecciona la menos 1 opciones");
        renglon(e, 0);
        renglon(e, 1);
        e = next(e);
        escribe(e, R.id.ET_texto, "30");
        // The number question refuses 30 against its maximum of 20 and accepts 3.
        rechaza(e, "Valor maximo 20");
        escribe(e, R.id.ET_texto, "3");
        // The date question after it passes with the value it shows, recorded as 01-01.
        e = next(next(e));
        // The e-mail question sets the field's input type to e-mail text and checks the format
        // before moving on.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, ((TextView) e.findViewById(R.id.ET_texto)).getInputType());
        escribe(e, R.id.ET_texto, "ana@correo");
        rechaza(e, e.getString(R.string.fallo_email_formato));
        escribe(e, R.id.ET_texto, "ana@correo.example");
        e = next(e);
        // Operator answers are kept in PREOPERADOR and customer answers in PRE, each as the text
        // of a JSON array.
        assertEquals("1001=12// 1002=1//", respuestas(app.PREOPERADOR));
        assertEquals("1003=7/Buen café/ 1004=Más postres// 1005=4// 1006=4/Contento/ 1007=2// 1008=//12, 1009=//22,21,, "
                + "1010=3// 1011=01-01// 1012=ana@correo.example// 1013=//", respuestas(app.PRE));
        e.findViewById(R.id.IB_next).performClick();
        // Next on the last question starts an Encuesta for step 9, which finishes as soon as it is
        // set up.
        assertTrue(Robolectric.buildActivity(Encuesta.class, shadowOf(e).getNextStartedActivity()).setup().get().isFinishing());
        assertEquals(9, paso());
    }

    @Test
    public void numeroSecretoYDatosDelCliente() {
        Encuesta e = abre("Encuesta: Café", false);
        // The secret-number checks run in order: empty, unknown (9999), then a known number with
        // no ticket data.
        rechaza(e, e.getString(R.string.fallo_numero_secreto));
        escribe(e, R.id.ET_secreto, "9999");
        rechaza(e, e.getString(R.string.no_id));
        escribe(e, R.id.ET_secreto, "5678");
        rechaza(e, e.getString(R.string.fallo_generico));
        escribe(e, R.id.ET_ticket, "5002");
        escribe(e, R.id.ET_importeTicket, "80");
        e = next(e);
        assertEquals("202 Carlos Ruiz", app.JOticket.optString("idemp") + " " + app.JOticket.optString("nombreemp"));
        e = next(e);                                           // the table number may stay empty
        // Back from the question left empty, where 4 is typed this time before moving on.
        e.findViewById(R.id.IB_back).performClick();
        e = siguiente(e);
        escribe(e, R.id.ET_texto, "4");
        e = next(e);
        e.findViewById(R.id.IV_no).performClick();
        // No moves on by itself, and step 2's Next then leads to the employee step.
        e = next(siguiente(e));
        rechaza(e, e.getString(R.string.fallo_generico));
        escribe(e, R.id.ET_quien, "Beto");
        e = next(e);

        // paso4: name required, at least e-mail or phone (modoemailcelest 3), e-mail format, notice without e-mail
        assertEquals(4, paso());
        // An e-mail without a name fails on the name first.
        escribe(e, R.id.ET_mail, "ana@correo.example");
        rechaza(e, e.getString(R.string.fallo_nombre));
        escribe(e, R.id.ET_nombre, "Ana");
        escribe(e, R.id.ET_mail, "");
        rechaza(e, e.getString(R.string.por_lo_menos_1));
        escribe(e, R.id.ET_mail, "ana@correo");
        rechaza(e, e.getString(R.string.fallo_email_formato));
        escribe(e, R.id.ET_mail, "");
        escribe(e, R.id.ET_cel, "5512345678");
        // A phone number alone passes the checks, but shows a notice instead of moving on; the
        // notice's OK continues.
        e.findViewById(R.id.IB_next).performClick();
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("Sin correo no podremos enviarte tu premio. ¿Continuar así?", ((TextView) aviso.findViewById(R.id.tv_avisotitulo)).getText().toString());
        assertFalse(e.isFinishing());
        aviso.findViewById(R.id.TV_OK).performClick();
        assertEquals("2/17", barra(siguiente(e)));             // step 3 and the notice's OK; refused Nexts not counted
        assertEquals(5, paso());
        // The contact object keeps the empty e-mail alongside the name and phone.
        assertEquals("{\"celularcliente\":\"5512345678\",\"emailcliente\":\"\",\"nombrecliente\":\"Ana\"}", app.JONombre.toString());
    }

    @Test
    public void empleadoSinFotoGuardadaNoImpideElegirAOtro() throws Exception {
        Encuesta e = abre("Encuesta: Café", false);
        escribe(e, R.id.ET_secreto, "1234");
        escribe(e, R.id.ET_ticket, "5001");
        escribe(e, R.id.ET_importeTicket, "120");
        e = next(e);
        escribe(e, R.id.ET_texto, "4");
        e = next(e);
        e.findViewById(R.id.IV_no).performClick();
        e = siguiente(e);
        // Waits until both employees are stored before one of them is removed.
        assertTrue(Espera.hasta(() -> new DataBase(app).GetDatabyCondition("personal", "idencuesta='101'").length() == 2));
        new DataBase(app).erase("personal", "idepleado='201'");  // Laura's photo never stored: she is left out of the strip
        e = next(e);
        imagen(e, R.id.LL_gal, 0);
        e = next(e);
        // The first photo in the strip is now employee 202.
        assertEquals("202", app.JOAtiende.getString("seleccionadoempleado"));
    }

    @Test
    public void ticketYImporteSeValidanContraElArchivo() {
        final Encuesta e = abre("Encuesta: Tienda Ticket", false);
        // Ticket 3001, with the value 1 in the second field, is searched before the survey's
        // content appears.
        escribe(e, R.id.ET_newticket, "3001");
        escribe(e, R.id.ET_newticket_rt, "1");
        e.findViewById(R.id.TV_buscarTicket).performClick();
        assertTrue(Espera.hasta(() -> contenido(e) > 0));
        assertEquals(1, paso());
        escribe(e, R.id.ET_ticket, "3001");
        // 99 does not match the amount on file for ticket 3001, so a dialog names the ticket and
        // the activity stays open.
        escribe(e, R.id.ET_importeTicket, "99");
        e.findViewById(R.id.IB_next).performClick();
        assertTrue(Espera.hasta(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog));
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals("El importe no coincide con el del ticket 3001", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
        assertFalse(e.isFinishing());
        aviso.dismiss();
        // 250.00 matches, and for this survey the step that follows the ticket check is 8.
        escribe(e, R.id.ET_importeTicket, "250.00");
        e.findViewById(R.id.IB_next).performClick();
        siguiente(e);
        assertEquals(8, paso());
    }
}
