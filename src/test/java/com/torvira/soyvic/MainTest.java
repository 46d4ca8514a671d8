/*
 * Drives the Main screen under Robolectric against a local survey service on port 8765, which is
 * started and given a logged-in session before each test and stopped after it. Helpers open Main
 * and wait until the timeline shows 13 data rows, tap a row chosen by a JSON field, and read the
 * next intent Main started. Espera.hasta pumps the main looper while the app's real network
 * threads reply, so every assertion about a reply goes through it. Tests that stop the service
 * start a new one on the same port before returning, so sale() still has a running instance to
 * stop.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.onesignal.OneSignal;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.UserLog;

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

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import stubs.ServicioEncuestas;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * Reassigned by tests that restart the service, so sale() stops whichever instance is current.
     */
    private ServicioEncuestas servicio;
    private Application app;

    @Before
    public void entra() throws Exception {
        // Every test gets a fresh service; restarts inside a test reuse port 8765.
        servicio = ServicioEncuestas.iniciar(8765);
        app = RuntimeEnvironment.getApplication();
        // Entered before any activity is built, so Main starts with a session; tests repeat it
        // after a logout sends the app to login.
        Sesion.entra(app);
        OneSignal.provideUserConsent(true);
    }

    @After
    public void sale() {
        servicio.detener();
    }

    private static ListView lista(Main main) {
        return main.findViewById(R.id.LV_contenido);
    }

    /**
     * Counts data rows only: the adapter count includes header and footer views, so 15 items with
     * one header and one footer give 13.
     */
    private static int filas(Main main) {
        ListView lv = lista(main);
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /**
     * Unwraps the HeaderViewListAdapter the ListView puts around the app's adapter; the cast needs
     * a header or footer on the list. Tests compare the result by identity to tell whether a
     * reload installed a new adapter.
     */
    private static Adapter adaptador(Main main) {
        return ((HeaderViewListAdapter) lista(main).getAdapter()).getWrappedAdapter();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so successive calls read
     * successive launches.
     */
    private static String abierta(Main main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * 13 is the data row count every test expects from the service's timeline; nothing else waits
     * for the first load.
     */
    private Main abre() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(Espera.hasta(() -> filas(main) == 13));
        return main;
    }

    /** Taps the first row whose campo is valor; gives the row. */
    private static JSONObject toca(Main main, String campo, String valor) {
        // Scans every adapter position, headers included; items that are not JSONObject are
        // skipped, and getView with a null convertView builds a fresh row to click. The idle after
        // the click runs posted work so the click's effects are visible. Throws when no row
        // matches.
        ListView lv = lista(main);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            Object o = lv.getAdapter().getItem(i);
            if (o instanceof JSONObject && valor.equals(((JSONObject) o).optString(campo))) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (JSONObject) o;
            }
        }
        throw new AssertionError("sin fila " + campo + "=" + valor);
    }

    /**
     * A new Volley RequestQueue starts its own NetworkDispatcher threads, so an unchanged count
     * shows the app reused one queue.
     */
    private static long hilosDeVolley() {
        return Thread.getAllStackTraces().keySet().stream().filter(h -> h instanceof NetworkDispatcher).count();
    }

    @Test
    public void lineaDeTiempoSeRecargaConBotonYAlTirar() throws Exception {
        Main main = abre();
        long hilos = hilosDeVolley();
        // Position 1 is counted in the full list, headers included.
        assertEquals("Encuesta: Café Central", ((JSONObject) lista(main).getItemAtPosition(1)).getString("texto"));
        Adapter antes = adaptador(main);
        main.findViewById(R.id.IB_refresca).performClick();
        // The refresh button empties the list at once, before the reply arrives.
        assertEquals(0, filas(main));
        assertTrue(Espera.hasta(() -> filas(main) == 13));
        Adapter tras = adaptador(main);
        assertTrue(tras != antes);
        ListView lv = lista(main);
        long t = SystemClock.uptimeMillis();
        // A downward drag from y 10 to 400 with the same timestamps; the 500 ms idle then runs the
        // list's delayed callbacks before the wait for the reload.
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 400, 0));
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Espera.hasta(() -> adaptador(main) != tras && filas(main) == 13));
        assertEquals(hilos, hilosDeVolley()); // the reloads use the app's one queue

        servicio.averiar("homeAndroid2"); // a reply other than 200 closes the spinner too
        main.findViewById(R.id.IB_refresca).performClick();
        // The refresh shows a progress dialog; the wait passes only once the failed reply
        // dismisses it.
        assertTrue(Espera.hasta(() -> !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void codigo100RenuevaElTokenY101OUnRefrescoFallidoVuelvenAlLogin() throws Exception {
        Main main = abre();
        UserLog ul = new UserLog(app);
        String viejo = ul.GetToken();
        // Following the test's name, expired tokens make the service answer code 100, which the
        // app meets by renewing the token and loading again; success needs both a full list and a
        // new stored token.
        servicio.expirarTokens();
        main.findViewById(R.id.IB_refresca).performClick();
        assertTrue(Espera.hasta(() -> filas(main) == 13 && !ul.GetToken().equals(viejo)));

        // Closed sessions give code 101: Main finishes and starts LoginActivity.
        servicio.cerrarSesiones();
        main.findViewById(R.id.IB_refresca).performClick();
        assertTrue(Espera.hasta(main::isFinishing));
        assertEquals(LoginActivity.class.getName(), abierta(main));

        // The first Main has finished, so the test logs in again and opens a second one.
        Sesion.entra(app);
        Main otro = abre();
        servicio.expirarTokens();
        // With the token expired and the stored refresh token replaced, renewal fails and the app
        // goes back to login as well.
        ul.setTokenrefresh("vencido");
        otro.findViewById(R.id.IB_refresca).performClick();
        assertTrue(Espera.hasta(otro::isFinishing));
        assertEquals(LoginActivity.class.getName(), abierta(otro));
    }

    @Test
    public void accionesDeFila() {
        Main main = abre();
        // Each tap launches exactly one activity, and the intents are read back in tap order.
        toca(main, "tipoBoton", "encuesta");
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Encuesta.class.getName(), i.getComponent().getClassName());
        assertEquals("101", i.getStringExtra("idreal"));
        toca(main, "tipoBoton", "directo");
        assertEquals(Reportes.class.getName(), abierta(main));
        toca(main, "tipoBoton", "email");
        // The email row starts a chooser; the ACTION_SEND intent travels inside its EXTRA_INTENT.
        Intent correo = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, correo.getAction());
        assertArrayEquals(new String[]{"soporte@encuestas.example"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        toca(main, "tipoBoton", "telefono");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, i.getAction());
        assertEquals("tel:5550102030", i.getDataString());
        toca(main, "tipoBoton", "compartir");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("https://www.sitio.example/descarga/soyvic", i.getStringExtra(Intent.EXTRA_TEXT));
        // tipotimeline is a different field from tipoBoton: a timeline survey row opens
        // Listareportes in detail mode, carrying the row's own id.
        JSONObject fila = toca(main, "tipotimeline", "encuesta");
        i = shadowOf(main).getNextStartedActivity();
        assertEquals(Listareportes.class.getName(), i.getComponent().getClassName());
        assertEquals("detalle", i.getStringExtra("modo"));
        assertEquals(fila.optString("id"), i.getStringExtra("id"));
    }

    /**
     * Taps the sync row, confirms with the dialog's TV_OK and waits until the stored sync date
     * changes and the dialog closes; the date must end up different from its value before the
     * call, or the wait times out.
     */
    private void sincroniza(Main main) {
        UserLog ul = new UserLog(app);
        String antes = ul.getFecha();
        toca(main, "tipoBoton", "sincronizar");
        ShadowDialog.getLatestDialog().findViewById(R.id.TV_OK).performClick();
        assertTrue(Espera.hasta(() -> !ul.getFecha().equals(antes) && !ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void sincronizaElCatalogoYLuegoSoloLoCambiado() throws Exception {
        Main main = abre();
        long hilos = hilosDeVolley();
        DataBase db = new DataBase(app);
        sincroniza(main);
        // The first sync has no earlier date to filter by, so these counts are the whole catalogue
        // the service returns.
        assertEquals(3, db.Getnrows("estados"));
        assertEquals(4, db.Getnrows("municipios"));
        assertEquals(8, db.Getnrows("colonias"));
        assertEquals("Obispado", db.GetDatabyCondition("colonias", "id=190391").getJSONObject(0).getString("nombrecolonia"));
        // After a sync the stored date becomes the newest catalogue timestamp, not the current
        // time.
        assertEquals("2025-02-01 08:30:00", new UserLog(app).getFecha());
        // a second sync on the same screen, as if the catalogue had changed since mid 2024: only those states, municipalities and colonias come
        new UserLog(app).setFecha("2024-06-01 00:00:00");
        // Emptying the tables first means the counts after the second sync show only what that
        // sync brought.
        db.erase("estados", "1=1");
        db.erase("municipios", "1=1");
        db.erase("colonias", "1=1");
        sincroniza(main);
        assertEquals(1, db.Getnrows("estados"));
        assertEquals(1, db.Getnrows("municipios"));
        assertEquals(3, db.Getnrows("colonias"));
        assertEquals("2025-02-01 08:30:00", new UserLog(app).getFecha());
        // the pages of both syncs go through the app's one queue, not a new one each
        assertTrue(hilosDeVolley() - hilos <= 4);
    }

    /** A survey stored for later, as Encuestador keeps it when it can't send it. */
    private void guarda(String idest, String idenc, String idpre) {
        // Builds the INSERT values by plain string concatenation, so the ids must contain no
        // quotes; subida is stored as 1.
        new DataBase(app).Add("encuestas", "idestablecimiento,jsonencuesta,subida", "'" + idest + "','{\"data\":{\"idest\":" + idest
                + ",\"rt\":0,\"masget\":\"&rtProceso=0\",\"ticket\":{},\"atendio\":{},\"nombre\":{\"nombrecliente\":\"Eva\"},\"enc\":{\"idreal\":\""
                + idenc + "\"},\"pre\":[{\"idreal\":\"" + idpre + "\",\"valor\":\"5\",\"otrovalor\":\"\"}],\"dicCPest\":{}}}',1");
    }

    /**
     * The first idle shows the confirmation AlertDialog; its positive button starts the upload,
     * and the second idle runs what that posts.
     */
    private void sube(Main main) {
        main.findViewById(R.id.IV_sube).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subeLasEncuestasGuardadasYSinConexionLasConserva() throws Exception {
        // Built without abre(), since this test needs no timeline rows.
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main main = c.get();
        guarda("102", "302", "2001");
        guarda("101", "301", "1003");
        // The surveys were stored after setup, so a pause and resume is what makes Main count them
        // again.
        c.pause().resume();
        TextView cuenta = main.findViewById(R.id.TV_nencuetas);
        assertEquals("2 encuestas", cuenta.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.LL_sube).getVisibility());
        // With the service down the upload fails with a connection toast, and both stored surveys
        // stay in the table.
        servicio.detener();
        sube(main);
        assertTrue(Espera.hasta(() -> "Ocurrio un error en la conexión".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(2, new DataBase(app).Getnrows("encuestas"));

        // Same port as before, and the session is entered again before the retry.
        servicio = ServicioEncuestas.iniciar(8765);
        Sesion.entra(app);
        sube(main);
        // The counter reaching 0 means both surveys were sent and removed, and the final notice
        // dialog is left open.
        assertTrue(Espera.hasta(() -> cuenta.getText().toString().equals("0 encuestas")));
        assertEquals(0, new DataBase(app).Getnrows("encuestas"));
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertTrue(aviso.isShowing());
        assertEquals("Finalizó la subida de encuestas", ((TextView) aviso.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void historialDeEsteEquipo() {
        Main main = abre();
        new DataBase(app).Add("encuestas_existentes", "fecha,idsuc,sucursal,ticket,rt", "'1 ene 2025','1','Café Central','{}','0'");
        main.findViewById(R.id.IV_123).performClick();
        // Robolectric does not start activities, so the intent Main fired is built into
        // rastroActivity by hand.
        rastroActivity rastro = Robolectric.buildActivity(rastroActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = rastro.findViewById(R.id.LV_contenido);
        assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
        // Position 1 is the first data row, after one header.
        TextView sucursal = lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_sucursal);
        assertEquals("Café Central", sucursal.getText().toString());
    }

    @Test
    public void descargaElVideoYSiFallaCierraElAviso() throws Exception {
        Main main = abre();
        main.findViewById(R.id.descarga).performClick();
        File video = new File(Environment.getExternalStorageDirectory(), "systemvic/video.mp4");
        // The saved file must match stubs/files/video.mp4 byte for byte, and the wait also needs
        // the progress dialog closed.
        byte[] esperado = Files.readAllBytes(Paths.get("stubs/files/video.mp4"));
        assertTrue(Espera.hasta(() -> video.length() == esperado.length && !ShadowDialog.getLatestDialog().isShowing()));
        assertArrayEquals(esperado, Files.readAllBytes(video.toPath()));

        // A second download with the service stopped must still close its waiting dialog.
        servicio.detener();
        main.findViewById(R.id.descarga).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog espera = ShadowDialog.getLatestDialog();
        assertTrue(Espera.hasta(() -> !espera.isShowing()));
        servicio = ServicioEncuestas.iniciar(8765);
    }

    /**
     * ShadowDialog keeps every dialog shown during the test, so this count never goes down inside
     * a test.
     */
    private static int avisosDePermisos() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof AlertDialog) n++;
        return n;
    }

    @Test
    public void pidePermisosFaltantesUnaVez() {
        // Only the camera is granted, so Main shows one explanation dialog; accepting it requests
        // the three missing permissions, in this order.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(1, avisosDePermisos());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // With all of them granted the second Main adds no dialog, so the count stays 1, and it
        // makes no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE);
        Main otro = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(1, avisosDePermisos());
        assertNull(shadowOf(otro).getLastRequestedPermission());
    }
}
