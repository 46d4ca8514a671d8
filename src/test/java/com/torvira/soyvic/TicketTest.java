/*
 * Exercises the SqlServer settings screen and the ticket step of Encuesta under Robolectric, with
 * ServicioEncuestas on 8765 and ServidorSqlServer on a free port, signing in before each test.
 * Settings tests type values, tap b_test and read the coloured result. Ticket tests open an
 * establishment's survey, enter a ticket and read the toasts, then check that the questions open
 * and which ticket data the app kept for saving. Establishment 104 checks tickets against the
 * local server saved through UserLog, 103 against the service. The QR test feeds the scanner a
 * built camera frame.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torvira.soyvic.Framework.UserLog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.ServicioEncuestas;
import stubs.ServidorSqlServer;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {
    private ServicioEncuestas servicio;
    private ServidorSqlServer sql;

    @Before
    public void inicia() throws Exception {
        servicio = ServicioEncuestas.iniciar(8765);
        // Port 0 here; the actual port is read back through sql.puerto() wherever a test needs it.
        sql = ServidorSqlServer.iniciar(0, "sa", "sa", "tiendas");
        Sesion.entra(RuntimeEnvironment.getApplication());
    }

    @After
    public void detiene() {
        servicio.detener();
        sql.detener();
    }

    private static void escribe(Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    private static void pulsa(Activity a, int id) {
        a.findViewById(id).performClick();
        // Three seconds of looper time let the tap's posted work and short delays run. Work on
        // other threads still has to be awaited separately.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Opens the survey of an establishment and waits for its ticket screen. */
    private Encuesta pantallaTicket(String est) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Encuesta.class).putExtra("idreal", est);
        Encuesta e = Robolectric.buildActivity(Encuesta.class, i).setup().get();
        assertTrue(Espera.hasta(() -> visible(e, R.id.ticketer)));
        return e;
    }

    private static String peticion(Encuesta e) {
        // The app keeps the ticket part of the save request's query string in its soyvic
        // application object. Reading it shows which ticket fields would be sent with the answers.
        return ((soyvic) e.getApplication()).Saveticket;
    }

    private static boolean encuestaAbierta(Encuesta e) {
        // The survey counts as open when its next button shows and the ticket panel has gone.
        return Espera.hasta(() -> visible(e, R.id.IB_next)) && !visible(e, R.id.ticketer);
    }

    /** Taps the connection test and waits for its result. */
    private static void prueba(Activity a) {
        pulsa(a, R.id.b_test);
        // The connection test runs off the main thread behind a wait dialog, so the result is read
        // only after that dialog closes.
        assertTrue(Espera.hasta(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void ajustesSqlServerPruebanYGuardan() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // b_con on Main opens the SqlServer settings screen, and the intent it starts is used to
        // build that screen.
        main.findViewById(R.id.b_con).performClick();
        Intent abre = shadowOf(main).getNextStartedActivity();
        assertEquals(SqlServer.class.getName(), abre.getComponent().getClassName());
        SqlServer s = Robolectric.buildActivity(SqlServer.class, abre).setup().get();

        escribe(s, R.id.et_servidor, "127.0.0.1");
        escribe(s, R.id.et_usuario, "sa");
        escribe(s, R.id.et_contra, "otra");
        escribe(s, R.id.et_base, "tiendas");
        // The port field is still empty, so the test is refused with an alert instead of
        // connecting.
        pulsa(s, R.id.b_test);
        assertEquals("Todos los campos son necesarios!!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // With the real port but a wrong password, the server's login error appears on a red
        // result. Only the test button remains, so there is nothing to save.
        escribe(s, R.id.et_puerto, String.valueOf(sql.puerto()));
        prueba(s);
        TextView resultado = s.findViewById(R.id.tv_resultado);
        assertTrue(resultado.getText().toString(), resultado.getText().toString().contains("Login failed for user 'sa'"));
        assertEquals(Color.parseColor("#DF013A"), ((ColorDrawable) resultado.getBackground()).getColor());
        assertTrue(visible(s, R.id.b_test) && !visible(s, R.id.b_save));

        escribe(s, R.id.et_contra, "sa");
        prueba(s);
        // A successful test turns the result green and swaps the test button for save and retest.
        // Saving closes the screen.
        assertEquals("Conexión correcta\n", resultado.getText().toString());
        assertEquals(Color.parseColor("#04B431"), ((ColorDrawable) resultado.getBackground()).getColor());
        assertTrue(visible(s, R.id.b_save) && visible(s, R.id.b_test_nuevo) && !visible(s, R.id.b_test));
        pulsa(s, R.id.b_save);
        assertTrue(s.isFinishing());

        // A new settings screen, built with no intent, must show the five values just saved, port
        // included.
        SqlServer otra = Robolectric.buildActivity(SqlServer.class).setup().get();
        String[] guardado = {"127.0.0.1", "sa", "sa", "tiendas", String.valueOf(sql.puerto())};
        int[] campos = {R.id.et_servidor, R.id.et_usuario, R.id.et_contra, R.id.et_base, R.id.et_puerto};
        for (int k = 0; k < campos.length; k++)
            assertEquals(guardado[k], ((EditText) otra.findViewById(campos[k])).getText().toString());
    }

    @Test
    public void mientrasElServidorNoContestaSeVeLaEspera() throws Exception {
        // This socket is bound but never reads or writes, so the connection is made but the login
        // never gets an answer, and after three seconds the wait dialog must still be up. Closing
        // the socket ends the attempt. It must then end as a red failure with save still hidden.
        ServerSocket mudo = new ServerSocket(0);
        SqlServer s = Robolectric.buildActivity(SqlServer.class).setup().get();
        escribe(s, R.id.et_servidor, "127.0.0.1");
        escribe(s, R.id.et_usuario, "sa");
        escribe(s, R.id.et_contra, "sa");
        escribe(s, R.id.et_base, "tiendas");
        escribe(s, R.id.et_puerto, String.valueOf(mudo.getLocalPort()));
        pulsa(s, R.id.b_test);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        mudo.close();
        assertTrue(Espera.hasta(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(Color.parseColor("#DF013A"), ((ColorDrawable) s.findViewById(R.id.tv_resultado).getBackground()).getColor());
        assertTrue(visible(s, R.id.b_test) && !visible(s, R.id.b_save));
    }

    private void guardaServidor(String contra) {
        // Writes the local server settings directly through UserLog, skipping the settings screen;
        // between calls only the password changes.
        new UserLog(RuntimeEnvironment.getApplication()).setServer("127.0.0.1", "sa", contra, "tiendas", String.valueOf(sql.puerto()));
    }

    @Test
    public void ticketDelServidorLocalAbreLaEncuestaConSusDatos() {
        guardaServidor("mala");
        Encuesta e = pantallaTicket("104");
        escribe(e, R.id.ET_newticket, "2500");
        escribe(e, R.id.ET_newticket_rt, "7");
        pulsa(e, R.id.TV_buscarTicket);
        // With the wrong password, the server's login error becomes a toast and the ticket panel
        // stays, so the same ticket can be retried after the settings change.
        assertEquals(" Login failed for user 'sa'.", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(e, R.id.ticketer));

        guardaServidor("sa");
        escribe(e, R.id.ET_newticket, "9999");
        escribe(e, R.id.ET_newticket_rt, "12");
        pulsa(e, R.id.TV_buscarTicket);
        // Once connected, a ticket number with no match in the store database gives the not-found
        // toast and keeps the panel.
        assertEquals("No se encontro el ticket", ShadowToast.getTextOfLatestToast());
        assertTrue(visible(e, R.id.ticketer));

        escribe(e, R.id.ET_newticket, "2500");
        escribe(e, R.id.ET_newticket_rt, "7");
        pulsa(e, R.id.TV_buscarTicket);
        assertTrue(encuestaAbierta(e));
        // ticketProceso, importe, sala, codVendedor and nomVendedor come from the matching row.
        // nomVendedor is form-encoded: spaces become + and non-ASCII letters become UTF-8 percent
        // escapes.
        assertEquals("&ticketProceso=2500&importe=1320.00&sala=205&codVendedor=87992&nomVendedor=JOS%C3%89+MU%C3%91OZ+D%C3%8DAZ+%283041%29", peticion(e));
    }

    @Test
    public void ticketSinServidorLocalAbreLaEncuesta() {
        Encuesta e = pantallaTicket("103");
        escribe(e, R.id.ET_newticket, "9999");
        escribe(e, R.id.ET_newticket_rt, "1");
        pulsa(e, R.id.TV_buscarTicket);
        // Here the service checks the ticket, and its reply says 9999 is not in the store's file;
        // that message comes back as a toast.
        assertTrue(Espera.hasta(() -> "El ticket 9999 no aparece en el archivo de la tienda".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(visible(e, R.id.ticketer));

        escribe(e, R.id.ET_newticket, "3001");
        escribe(e, R.id.ET_newticket_rt, "1");
        pulsa(e, R.id.TV_buscarTicket);
        assertTrue(encuestaAbierta(e));
        // When the service did the check, only the ticket number is kept, with no amount or vendor
        // fields.
        assertEquals("&ticketProceso=3001", peticion(e));
    }

    @Test
    public void codigoQrLlenaYBuscaElTicket() throws Exception {
        Encuesta e = pantallaTicket("103");
        assertTrue(visible(e, R.id.TV_lectorqr));
        escribe(e, R.id.ET_newticket_rt, "1");
        e.findViewById(R.id.TV_lectorqr).performClick();
        // The QR reader is a separate qr activity started for a result.
        Intent pide = shadowOf(e).getNextStartedActivity();
        assertEquals(qr.class.getName(), pide.getComponent().getClassName());

        qr lector = Robolectric.buildActivity(qr.class, pide).setup().get();
        ZXingScannerView vista = (ZXingScannerView) ((android.view.ViewGroup) lector.findViewById(android.R.id.content)).getChildAt(0);
        Field campo = BarcodeScannerView.class.getDeclaredField("mCamera"); // set by the library's camera thread
        campo.setAccessible(true);
        // Polled every 10 ms for up to 5 s, idling the main looper in between so anything the
        // camera setup posts there can run. If the field never gets set, the following
        // getParameters call fails.
        for (long fin = System.currentTimeMillis() + 5000; campo.get(vista) == null && System.currentTimeMillis() < fin; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        Camera camara = (Camera) campo.get(vista);
        Camera.Parameters p = camara.getParameters();
        // Setting 640 x 480 makes the size the scanner reads from the camera match the frame built
        // below.
        p.setPreviewSize(640, 480);
        camara.setParameters(p);
        // The framing rect is asked for with 480 and 640, the portrait sizes, matching the
        // portrait picture that cuadroConQr draws the code into.
        vista.onPreviewFrame(cuadroConQr("3002", 640, 480, vista.getFramingRectInPreview(480, 640)), camara);
        shadowOf(Looper.getMainLooper()).idle();
        // Decoding a code makes the reader finish with RESULT_OK. Its result intent is then handed
        // back to Encuesta as if the system had delivered it.
        assertTrue(lector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lector).getResultCode());

        shadowOf(e).receiveResult(pide, Activity.RESULT_OK, shadowOf(lector).getResultIntent());
        assertTrue(encuestaAbierta(e));
        assertEquals("&ticketProceso=3002", peticion(e));
    }

    /** An NV21 landscape preview frame (w x h) whose portrait view shows a QR code of texto inside the framing rect. */
    private static byte[] cuadroConQr(String texto, int w, int h, Rect marco) throws Exception {
        // The code is drawn as a square as wide as the rect's shorter side, so it fits inside the
        // rect.
        int lado = Math.min(marco.width(), marco.height());
        BitMatrix m = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado);
        // rot is the portrait picture, h pixels wide and w high, indexed row * h + column. It is
        // white everywhere except the code's black modules, whose top-left corner sits at the
        // rect's top-left corner.
        byte[] rot = new byte[w * h];
        Arrays.fill(rot, (byte) 255);
        for (int y = 0; y < lado; y++)
            for (int x = 0; x < lado; x++)
                if (m.get(x, y)) rot[(marco.top + y) * h + marco.left + x] = 0;
        // NV21 holds a full-size luminance plane followed by half as many interleaved chroma
        // bytes: for 640 x 480 that is 307200 + 153600 = 460800 bytes. Chroma is set to 128, the
        // neutral value, so only luminance carries the picture.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        // Landscape pixel (x, y) takes the portrait pixel at row x, column h - 1 - y, a quarter
        // turn between the two layouts. For example, with h = 480, landscape (0, 0) reads
        // rot[479], the last pixel of portrait row 0.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                nv21[x + y * w] = rot[x * h + h - y - 1];
        return nv21;
    }
}
