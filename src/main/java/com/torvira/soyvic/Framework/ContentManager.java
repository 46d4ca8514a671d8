package com.torvira.soyvic.Framework;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;

import com.torvira.soyvic.controladores.SuperControlador;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * Fills a list from JSON array text through a SuperControlador, which becomes the list's adapter
 * as soon as the manager is built. Every Run appends rows and notifies at once, so callers can read
 * Scontrolador.mData on the next line.
 */
public class ContentManager {
    public SuperControlador Scontrolador;
    public boolean insertespace_entre_elementos_lug = false;
    public int elemento_selecionado = 0;
    private String opciones;
    private String datos = "";

    public ContentManager(ListView lista, Context contexto, String opciones, Activity actividad) {
        this.opciones = opciones;
        Scontrolador = new SuperControlador(contexto, actividad);
        lista.setAdapter(Scontrolador);
    }

    public void setData(String datos) {
        this.datos = datos;
    }

    /**
     * Appends each object of the data by its tipotimeline. Objects of an unknown type are skipped,
     * and text that is not a JSON array adds nothing.
     */
    public void Run() {
        JSONArray arreglo = Arreglo(datos);
        for (int i = 0; i < arreglo.length(); i++) {
            JSONObject item = arreglo.optJSONObject(i);
            if (item == null) continue;
            int tipo = TipoVista(item.optString("tipotimeline"));
            if (tipo > 0) Scontrolador.add_element(item, tipo);
        }
    }

    /**
     * Empties the list.
     */
    public void Clear() {
        datos = "";
        Scontrolador.KILL();
    }

    /**
     * Rows of a local table (estados, municipios, colonias) as type 7: the text is row[key] and
     * the row whose id is elemento_selecionado shows the check mark.
     */
    public void Run_simple(String key) {
        Scontrolador.selecionado = String.valueOf(elemento_selecionado);
        JSONArray arreglo = Arreglo(datos);
        for (int i = 0; i < arreglo.length(); i++) {
            JSONObject item = arreglo.optJSONObject(i);
            if (item == null) continue;
            try {
                item.put("nombre", item.optString(key));
            } catch (Exception e) {}
            Scontrolador.add_element(item, 7);
        }
    }

    /**
     * The options as type 6 rows; only the one whose idreal is sel is selected.
     */
    public void RunLista(String sel) {
        RunOpciones(Arrays.asList(sel.trim()));
    }

    /**
     * The options as type 6 rows; those whose idreal is in the comma separated csv are selected.
     */
    public void RunListaMultiple(String csv) {
        String[] partes = csv.split(",");
        for (int i = 0; i < partes.length; i++) partes[i] = partes[i].trim();
        RunOpciones(Arrays.asList(partes));
    }

    private void RunOpciones(List<String> selecionados) {
        JSONArray arreglo = Arreglo(opciones);
        for (int i = 0; i < arreglo.length(); i++) {
            JSONObject item = arreglo.optJSONObject(i);
            if (item == null) continue;
            try {
                item.put("seleccionado", selecionados.contains(item.optString("idreal")) ? "1" : "0");
            } catch (Exception e) {}
            Scontrolador.add_element(item, 6);
        }
    }

    private JSONArray Arreglo(String texto) {
        try {
            return new JSONArray(texto);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private int TipoVista(String tipotimeline) {
        switch (tipotimeline) {
            case "encuestas_existentes": return 3;
            case "vermas": return 4;
            case "boton": return 5;
            case "juego": return 8;
            case "encuesta": return 9;
            case "respuesta": return 10;
            case "textopeque": return 11;
            case "texto": return 12;
            default: return 0;
        }
    }
}
