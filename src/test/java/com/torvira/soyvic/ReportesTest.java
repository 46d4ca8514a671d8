/*
 * Exercises the report filter form, the paged report list and one answer's detail under
 * Robolectric, with a service on port 8765 and a session entered before each test. The form's
 * controls come from a service reply, so each test waits for the form container to fill, then
 * finds controls by their visible text and clicks the nearest clickable ancestor. Tapping "Ver
 * reporte" yields the Listareportes intent, which tests build into an activity themselves; list
 * tests then wait until the survey row ids match. Other tests cover token renewal, a closed
 * session and failing endpoints.
 */
package com.torvira.soyvic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.torvira.soyvic.ListViewPro.XListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.ServicioEncuestas;

/** The report filter form, the paged list and one answer's detail, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportesTest {
    private ServicioEncuestas servicio;

    @Before
    public void inicia() throws Exception {
        servicio = ServicioEncuestas.iniciar(8765);
        Sesion.entra(RuntimeEnvironment.getApplication());
    }

    @After
    public void termina() {
        servicio.detener();
    }

    @Test
    public void formularioMuestraLaSeccionDelPeriodoYAbreLaListaConElFiltro() {
        Reportes reportes = formulario();
        LinearLayout form = reportes.findViewById(R.id.LL_contenedor);
        // controles del servicio: periodo, estado, día, mes, año, rango, 5 selectores, botón
        assertEquals(12, form.getChildCount());
        // The digits are the day, month, year and range sections in that order, so "0100" means
        // only the month section shows at first, with periodo 1.
        assertEquals("0100", secciones(form));
        assertEquals("1", pide(reportes).getStringExtra("periodo"));
        toca(reportes, "Rango");
        assertEquals("0001", secciones(form));
        toca(reportes, "Año");
        assertEquals("0010", secciones(form));
        toca(reportes, "Día");
        assertEquals("1000", secciones(form));
        toca(reportes, "Completas");
        ((DatePicker) form.getChildAt(2).findViewById(R.id.dp_1)).updateDate(2025, 1, 10);
        NumberPicker establecimiento = form.getChildAt(6).findViewById(R.id.numberPicker);
        // setValue does not fire the change listener, so the listener is called by hand with old
        // value 0 and new value 1; the filter then carries establecimientos 101.
        establecimiento.setValue(1); // gira el selector a Café Central
        shadowOf(establecimiento).getOnValueChangeListener().onValueChange(establecimiento, 0, 1);
        Intent lista = pide(reportes);
        assertEquals(Listareportes.class.getName(), lista.getComponent().getClassName());
        List<String> filtro = new ArrayList<>();
        // Reads the extras in a fixed order so the whole filter compares as one string; periodo is
        // 0 because Día was the last section chosen.
        for (String k : new String[]{"modo", "periodo", "dia", "status", "encuesta", "establecimientos"}) filtro.add(lista.getStringExtra(k));
        assertEquals("[encuestas, 0, 2025-02-10, 1, 0, 101]", filtro.toString());
    }

    @Test
    public void listaPaginadaCargaMasYRefrescaDesdeLaPrimeraPagina() {
        Listareportes lista = lista();
        XListView lv = lista.findViewById(R.id.LV_contenido);
        // The first page holds two survey rows, newest id first.
        assertTrue(Espera.hasta(() -> ids(lv).equals("[9003, 9002]")));
        // Scrolls to the last position so the "Ver más" footer is on screen for the text search.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        toca(lista, "Ver más");
        // The 500 ms idle runs the list's delayed callbacks before the wait for the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Espera.hasta(() -> ids(lv).equals("[9003, 9002, 9001]")));
        lv.setSelection(0);
        // Pulling from the top reloads from page one, so the third row from the extra page is
        // gone.
        jala(lv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Espera.hasta(() -> ids(lv).equals("[9003, 9002]")));
        // The header has collapsed back to zero height once the refresh ends.
        assertEquals(0, lv.getChildAt(0).getHeight());

        // Positions include the header: after a refresh 9003 sits at 1 and 9002 at 2, which is why
        // position 2 opens id 9002.
        lv.performItemClick(null, 2, 0);
        Intent detalle = shadowOf(lista).getNextStartedActivity();
        assertEquals("detalle", detalle.getStringExtra("modo"));
        assertEquals("9002", detalle.getStringExtra("id"));
        lista.findViewById(R.id.iv_home).performClick();
        Intent inicio = shadowOf(lista).getNextStartedActivity();
        assertEquals(Main.class.getName(), inicio.getComponent().getClassName());
        // Home goes back to Main with FLAG_ACTIVITY_CLEAR_TOP set.
        assertTrue((inicio.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        lista.findViewById(R.id.iv_back).performClick();
        assertTrue(lista.isFinishing());
    }

    @Test
    public void filaGuardadaDelInicioMuestraSusPreguntasYRespuestas() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        XListView inicio = main.findViewById(R.id.LV_contenido);
        // Waits until Main's timeline holds any survey row, then opens the one with id 9003.
        assertTrue(Espera.hasta(() -> !ids(inicio).equals("[]")));
        inicio.performItemClick(null, posicion(inicio, "9003"), 0);
        Intent abre = shadowOf(main).getNextStartedActivity();
        assertEquals("detalle", abre.getStringExtra("modo"));
        Listareportes detalle = Robolectric.buildActivity(Listareportes.class, abre).setup().get();
        XListView lv = detalle.findViewById(R.id.LV_contenido);
        // More than two items means answer rows arrived in addition to the header and footer.
        assertTrue(Espera.hasta(() -> lv.getAdapter().getCount() > 2));
        List<String> filas = filas(lv);
        assertTrue(filas.toString(), filas.contains("¿Qué tan probable es que nos recomiendes? | 4 de 10"));
        assertTrue(filas.toString(), filas.contains("¿El pedido es para llevar? | No"));
        assertTrue(filas.toString(), filas.contains("Califica la comida | Sin respuesta"));
    }

    @Test
    public void tokenVencidoSeRenuevaYSesionCerradaLlevaAlLogin() {
        servicio.expirarTokens();
        Reportes reportes = formulario();
        shadowOf(Looper.getMainLooper()).idle();
        // After the token renewal the form still builds all 12 controls and its progress dialog
        // closes.
        assertEquals(12, ((LinearLayout) reportes.findViewById(R.id.LL_contenedor)).getChildCount());
        assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());

        // With sessions closed, opening a detail makes Listareportes finish and start
        // LoginActivity.
        servicio.cerrarSesiones();
        Intent detalle = new Intent(reportes, Listareportes.class).putExtra("modo", "detalle").putExtra("id", "9001");
        Listareportes lista = Robolectric.buildActivity(Listareportes.class, detalle).setup().get();
        assertTrue(Espera.hasta(lista::isFinishing));
        assertEquals(LoginActivity.class.getName(), shadowOf(lista).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void servicioCaidoQuitaLaEsperaYAvisa() {
        // Both endpoints fail, so each screen closes its waiting dialog and shows its own toast,
        // two in all.
        servicio.averiar("reportes");
        servicio.averiar("reportesEncuesta");
        Robolectric.buildActivity(Reportes.class).setup();
        assertTrue(Espera.hasta(() -> !ShadowProgressDialog.getLatestDialog().isShowing()));
        assertEquals("El servicio no está disponible", ShadowToast.getTextOfLatestToast());
        Intent detalle = new Intent(RuntimeEnvironment.getApplication(), Listareportes.class).putExtra("modo", "detalle").putExtra("id", "9001");
        Robolectric.buildActivity(Listareportes.class, detalle).setup();
        assertTrue(Espera.hasta(() -> !ShadowProgressDialog.getLatestDialog().isShowing()));
        assertEquals(2, ShadowToast.shownToastCount());
    }

    // ---------------------------------------------------------------- pasos de la app

    private Reportes formulario() {
        // Waits only for the first control; tests that need the full form check the count
        // themselves.
        Reportes reportes = Robolectric.buildActivity(Reportes.class).setup().get();
        LinearLayout form = reportes.findViewById(R.id.LL_contenedor);
        assertTrue(Espera.hasta(() -> form.getChildCount() > 0));
        return reportes;
    }

    private Intent pide(Reportes reportes) {
        toca(reportes, "Ver reporte");
        return shadowOf(reportes).getNextStartedActivity();
    }

    /** El rango del 1 de enero al 28 de febrero de 2025, todas las encuestas. */
    private Listareportes lista() {
        Reportes reportes = formulario();
        LinearLayout form = reportes.findViewById(R.id.LL_contenedor);
        // The range section is child 5, and months start at 0, so the dates give 1 January to 28
        // February 2025.
        toca(reportes, "Rango");
        ((DatePicker) form.getChildAt(5).findViewById(R.id.dp_1)).updateDate(2025, 0, 1);
        ((DatePicker) form.getChildAt(5).findViewById(R.id.dp_2)).updateDate(2025, 1, 28);
        return Robolectric.buildActivity(Listareportes.class, pide(reportes)).setup().get();
    }

    /** Visibilidad de las secciones día, mes, año y rango (1 = visible). */
    private static String secciones(LinearLayout form) {
        StringBuilder s = new StringBuilder();
        // Children 2 to 5 are the day, month, year and range sections.
        for (int i = 2; i <= 5; i++) s.append(form.getChildAt(i).getVisibility() == View.VISIBLE ? "1" : "0");
        return s.toString();
    }

    private static void toca(android.app.Activity a, String texto) {
        // The idle first lets pending replies and layout land before the search; the text may sit
        // inside a container, so the loop climbs to the first ancestor that has a click listener.
        shadowOf(Looper.getMainLooper()).idle();
        View v = busca(a.getWindow().getDecorView(), texto);
        if (v == null) throw new AssertionError("No hay \"" + texto + "\" en pantalla");
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first in child order, so the first exact text match wins, even when another view
     * further on has the same text.
     */
    private static View busca(View v, String texto) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(texto)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View h = busca(((ViewGroup) v).getChildAt(i), texto);
                if (h != null) return h;
            }
        }
        return null;
    }

    /** Arrastra la lista hacia abajo desde arriba y la suelta. */
    private static void jala(XListView lv) {
        // Touches go straight to onTouchEvent: down at y 50, moves from 100 to 500 in steps of
        // 100, then up at 500.
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 500; y += 100) lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    /** Los id de las filas de encuesta; con posicion, la posición en la lista de la fila de ese id. */
    private static String ids(XListView lv) {
        // LinkedHashMap keeps adapter order, so the result reads like "[9003, 9002]".
        return filasDeEncuesta(lv).keySet().toString();
    }

    private static int posicion(XListView lv, String id) {
        return filasDeEncuesta(lv).get(id);
    }

    private static Map<String, Integer> filasDeEncuesta(XListView lv) {
        Map<String, Integer> m = new LinkedHashMap<>();
        // The adapter can still be null while a wait polls, and header and footer positions yield
        // null items that are skipped.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            JSONObject o = (JSONObject) lv.getAdapter().getItem(i);
            if (o != null && o.optString("tipotimeline").equals("encuesta")) m.put(o.optString("id"), i);
        }
        return m;
    }

    /** Título y respuesta de cada fila de respuesta, como las pinta la lista. */
    private static List<String> filas(XListView lv) {
        // Builds each row fresh and keeps only rows that have both a title and an answer view, as
        // "title | answer".
        List<String> l = new ArrayList<>();
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View fila = a.getView(i, null, lv);
            TextView titulo = fila.findViewById(R.id.TV_titulo), respuesta = fila.findViewById(R.id.TV_respuesta);
            if (titulo != null && respuesta != null) l.add(titulo.getText() + " | " + respuesta.getText());
        }
        return l;
    }
}
