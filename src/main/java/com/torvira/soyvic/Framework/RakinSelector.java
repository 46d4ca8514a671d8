/*
 * Draws a row of tappable rating images into a container view, turns the user's tap into a text
 * answer, and can then store that answer in the application's survey state and move on. Each Start
 * method clears the container, inflates one selector layout per option and keeps the current
 * choice in valorRankin. A click repaints the row and, when Nextclick is true, calls next().
 * next() writes valorRankin into the current question inside the JSON strings held by the soyvic
 * application, checks the question's jump rules through Operador, records a back-navigation entry
 * and restarts Encuesta. Colored must be called before a Start method for its tint to apply, and
 * id must be set before next() runs.
 */
package com.torvira.soyvic.Framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvira.soyvic.Encuesta;
import com.torvira.soyvic.JRH_Tools.ArrayEngine;
import com.torvira.soyvic.R;
import com.torvira.soyvic.soyvic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RakinSelector {
    /**
     * Color string handed to Color.parseColor when Colorear is set; a string it cannot parse makes
     * every draw method throw IllegalArgumentException.
     */
    private String El_color;
    /**
     * Drawable resource IDs for a filled (uno) and an empty (cero) icon; only StartDraw reads
     * them.
     */
    private int uno, cero;
    private Activity Actividad;
    private LinearLayout Contenedor;
    private boolean Colorear;
    /**
     * valorRankin holds the current answer as text, with "-1" meaning nothing chosen; id is the
     * question identifier that next() matches against ipreguntacpre in the rules and idretro in
     * the back-navigation list.
     */
    public String valorRankin = "", id = "";
    /**
     * 1 selects the user question list (PRE, pasopregunta) and 2 the operator list (PREOPERADOR,
     * pasopreguntaOperador); next() branches on this value throughout.
     */
    private int tipoOperador_usuario;

    public RakinSelector(Activity Actividad, LinearLayout Contenedor, int CERO, int UNO, int TIPO_USUARIO) {
        this.Actividad = Actividad;
        this.Contenedor = Contenedor;
        this.Colorear = false;
        this.cero = CERO;
        this.uno = UNO;
        this.valorRankin = "";
        this.tipoOperador_usuario = TIPO_USUARIO;
    }

    public void Colored(String Color) {
        Colorear = true;
        El_color = Color;
    }

    /**
     * Star-style scale over options 1..MAXIMO, where every icon up to the chosen one shows uno and
     * the rest show cero. With MAXIMO 5 and seleccion 3, icons 1 to 3 are filled and valorRankin
     * starts as "3"; a seleccion below 0 leaves every icon empty and stores "-1".
     */
    public void StartDraw(final int MAXIMO, final int seleccion, final boolean Nextclick) {
        final int cantidad = MAXIMO + 1;
        LayoutInflater inflater = (LayoutInflater) Actividad.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout horizonatal;
        if (seleccion > -1) {
            valorRankin = String.valueOf(seleccion);
        } else {
            valorRankin = "-1";
        }

        horizonatal = new LinearLayout(Actividad.getApplicationContext());
        horizonatal.setOrientation(LinearLayout.HORIZONTAL);
        horizonatal.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));


        // Sized MAXIMO + 1 so options can be indexed from 1; slot 0 stays null and neither loop
        // touches it.
        final ImageView[] IV_iamgen = new ImageView[cantidad];
        Log.d("debub imagen selector", "->" + seleccion);
        // Clearing first keeps a redraw from stacking a second row of icons under the first.
        Contenedor.removeAllViews();
        for (int i = 1; i <= MAXIMO; i++) {
            View view = inflater.inflate(R.layout.selector, null);
            IV_iamgen[i] = view.findViewById(R.id.IV_imagen);

            if (Colorear) {
                IV_iamgen[i].setColorFilter(Color.parseColor(El_color), PorterDuff.Mode.MULTIPLY);
            }
            if (seleccion >= i) {
                IV_iamgen[i].setImageResource(uno);
            } else {
                IV_iamgen[i].setImageResource(cero);
            }

            final int finalI = i;
            IV_iamgen[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole row is repainted, so tapping a lower option after a higher one
                    // empties the icons above it.
                    for (int y = 1; y <= MAXIMO; y++) {
                        if (y <= finalI) {
                            IV_iamgen[y].setImageResource(uno);
                        } else {
                            IV_iamgen[y].setImageResource(cero);
                        }
                    }
                    //Guardar valor seleccionado
                    valorRankin = String.valueOf(finalI);
                    // next() starts Encuesta and finishes the current activity.
                    if (Nextclick) {
                        next();
                    }
                }
            });
            Contenedor.addView(view);
        }
    }

    /**
     * Walks the rule objects in order and stops at the first one whose comparador1cpre operator
     * holds between comparado and that rule's valor1cpre, both parsed as int; comparisons are
     * evaluated only when tipo is "1". With no match, destino stays "" and respuesta stays
     * "false". Example: comparado "3" and a rule {comparador1cpre ">=", valor1cpre "2",
     * ipreguntadestinocpre "17"} give destino "17" and respuesta "true". A rule with a missing key
     * or a non-numeric value is skipped by the per-entry catch.
     */
    public JSONObject Operador(String tipo, String comparado, String comparador, String valor, JSONArray array) {
        JSONObject result = new JSONObject();
        int lenarray = array.length();
        boolean salida = false;
        try {
            result.put("destino", "");
            result.put("respuesta", "false");

        } catch (Exception e) {
        }
        for (int i = 1; i <= lenarray; i++) {
            try {
                JSONObject objet = array.getJSONObject(i - 1);
                String comparaObjet = objet.getString("comparador1cpre");
                String valorObjet = objet.getString("valor1cpre");
                Log.e("new condicion ---", objet.getString("comparador1cpre"));
                if (tipo.equals("1")) {
                    int comparadoDato = Integer.parseInt(comparado);
                    int valorDato = Integer.parseInt(valorObjet);
                    if (comparaObjet.equals("=")) {
                        if (comparadoDato == valorDato)
                            salida = true;
                    } else if (comparaObjet.equals("!=")) {
                        if (comparadoDato != valorDato)
                            salida = true;
                    } else if (comparaObjet.equals("<=")) {
                        if (comparadoDato <= valorDato)
                            salida = true;
                    } else if (comparaObjet.equals(">=")) {
                        if (comparadoDato >= valorDato)
                            salida = true;
                    } else if (comparaObjet.equals("<")) {
                        if (comparadoDato < valorDato)
                            salida = true;
                    } else if (comparaObjet.equals(">")) {
                        if (comparadoDato > valorDato)
                            salida = true;
                    }
                }
                if (salida) {
                    result.put("destino", objet.getString("ipreguntadestinocpre"));
                    result.put("respuesta", "true");
                    // Pushes the index past the array length so later rules are not checked and
                    // the first match wins.
                    i = 10000;
                }

            } catch (Exception e) {
            }
        }
        Log.e("retono json", result.toString());
        return result;
    }

    /**
     * Saves the answer first and only then works out which question comes next.
     */
    private void next() {
        //aqui guardo la respuesta
        soyvic globaldata = (soyvic) Actividad.getApplication();
        try {
            JSONArray array = null;
            JSONObject obj = null;
            // For any other type obj stays null, obj.put throws, and the catch leaves both lists
            // unchanged.
            if (tipoOperador_usuario == 1) {
                array = new JSONArray(globaldata.PRE);
                obj = array.getJSONObject(globaldata.pasopregunta);
            } else if (tipoOperador_usuario == 2) {
                array = new JSONArray(globaldata.PREOPERADOR);
                obj = array.getJSONObject(globaldata.pasopreguntaOperador);
            }

            // Stores the answer under valor and empties otrovalor before the array is written back
            // as a string.
            obj.put("otrovalor", "");
            obj.put("valor", valorRankin);
            if (tipoOperador_usuario == 1) {
                array.put(globaldata.pasopregunta, obj);
                globaldata.PRE = array.toString();


            } else {
                array.put(globaldata.pasopreguntaOperador, obj);
                globaldata.PREOPERADOR = array.toString();


            }
            Log.e("hola array", obj.toString());
        } catch (Exception er) {
        }


        //secion del destino
        int position = -1;
        try {

            // The lists are parsed again from the just-updated strings, so PRE already holds the
            // saved answer.
            ArrayEngine arr = new ArrayEngine(new JSONArray(globaldata.REGLAS));
            ArrayEngine arrPreguntas = new ArrayEngine(new JSONArray(globaldata.PRE));
            ArrayEngine arrPreguntasOperador = new ArrayEngine(new JSONArray(globaldata.PREOPERADOR));
            ArrayEngine arrRegla = new ArrayEngine(new JSONArray(globaldata.REGLAS));
            // findNode gives the first rule for this question and only decides whether a
            // comparison exists; findNodeS gives every rule for it, and Operador scans those.
            JSONObject operador = arr.findNode(id, "ipreguntacpre");
            Log.e("reglas", globaldata.REGLAS);
            Log.e("mas reglas", "-----------------------****************");
            JSONArray arOpradores = arrRegla.findNodeS(id, "ipreguntacpre");
            Log.e("mas reglas", "-----------------------" + arOpradores.toString());

            if (operador.has("comparador1cpre")) {
                String comparador = operador.getString("comparador1cpre"),
                        valor = operador.getString("valor1cpre");

                Log.e("operador", operador.toString());
                JSONObject result = Operador("1", this.valorRankin, comparador, valor, arOpradores);
                if (result.getString("respuesta").equals("true")) {
                    //--Escribir que no e puede regresar a esta PREGUNTA------//
                    JSONObject myretro = new JSONObject();
                    myretro.put("idretro", id);
                    myretro.put("iddestino", result.getString("destino"));
                    // Looks the destination up by idreal in the user list; -1 means it is not a
                    // user question.
                    position = arrPreguntas.findNodePosition(result.getString("destino"), "idreal");
                    //---si es operador agrega el valor en baso a su arreglo--///
                    if (tipoOperador_usuario == 2 && position > -1) {
                        globaldata.pasoEncuesta = globaldata.id_posicionEncuesta_usuario;
                        globaldata.pasopregunta = position;
                        myretro.put("positionback", globaldata.pasopreguntaOperador);
                        myretro.put("arreglooperador", "1");
                    } else if (tipoOperador_usuario == 2 && position == -1) {
                        // Otherwise the destination is looked up in the operator list.
                        position = arrPreguntasOperador.findNodePosition(result.getString("destino"), "idreal");
                        myretro.put("positionback", globaldata.pasopreguntaOperador);
                    } else if (tipoOperador_usuario == 1) {
                        myretro.put("positionback", globaldata.pasopregunta);
                    }
                    // identificar si ya se ha hecho la operacion//
                    ArrayEngine arrRetroseso = new ArrayEngine(globaldata.JAretroseso);
                    // One back-navigation entry per question: answering the same question again
                    // replaces its earlier entry instead of appending a new one.
                    int poper = arrRetroseso.findNodePosition(id, "idretro");
                    if(poper==-1){
                        globaldata.JAretroseso.put(myretro);
                    }else{
                        globaldata.JAretroseso.put(poper,myretro);
                    }

                    Log.e("array backer", "->" + globaldata.JAretroseso.toString());
                } else {
                    position = -1;
                }
            } else {
                position = -1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Users jump to the matched position or step forward by one; for operators the step here
        // always advances by one, and any jump into the user survey was applied above.
        if (tipoOperador_usuario == 1) {

            if (position < 0) {
                globaldata.pasopregunta += 1;
            } else {
                globaldata.pasopregunta = position;
            }
        } else {
            globaldata.pasopreguntaOperador += 1;
        }
        // Restarts Encuesta with idreal "0" and finishes this activity.
        Intent intente = new Intent(Actividad, Encuesta.class);
        intente.putExtra("idreal", "0");
        Actividad.startActivity(intente);
        Actividad.finish();

    }


    /**
     * Five-face mood scale indexed 0..4 but answered as 1..5, where only the chosen face shows its
     * selected drawable. seleccion 3 highlights index 2 and stores "3"; a seleccion outside 1..5
     * highlights nothing and leaves "-1".
     */
    public void StartDrawanimo(final int seleccion, final boolean Nextclick, final EditText et_valor) {
        valorRankin = "-1";
        LayoutInflater inflater = (LayoutInflater) Actividad.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Sized 6, but only slots 0..4 are filled and read.
        int[] imagenes = new int[6];
        int[] imagenes_selected = new int[6];

        imagenes[0] = R.drawable.ic_caras0_0;
        imagenes[1] = R.drawable.ic_caras0_1;
        imagenes[2] = R.drawable.ic_caras0_2;
        imagenes[3] = R.drawable.ic_caras0_3;
        imagenes[4] = R.drawable.ic_caras0_4;

        imagenes_selected[0] = R.drawable.ic_caras1_0;
        imagenes_selected[1] = R.drawable.ic_caras1_1;
        imagenes_selected[2] = R.drawable.ic_caras1_2;
        imagenes_selected[3] = R.drawable.ic_caras1_3;
        imagenes_selected[4] = R.drawable.ic_caras1_4;
        final ImageView[] IV_iamgen = new ImageView[5];

        // et_valor is only touched when Nextclick is false; then Enter or Done clears every face
        // highlight and stores the typed text itself as valorRankin. Returning false lets the
        // keyboard's default action run as well.
        if (!Nextclick) {
            et_valor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        for (int u = 0; u <= 4; u++) {
                            IV_iamgen[u].setImageResource(imagenes[u]);
                            //Guardar valor seleccionado
                            valorRankin = et_valor.getText().toString();
                        }
                    }
                    return false;
                }
            });
        }
        Contenedor.removeAllViews();
        for (int i = 0; i <= 4; i++) {
            View view = inflater.inflate(R.layout.selector, null);
            IV_iamgen[i] = view.findViewById(R.id.IV_imagen);

            IV_iamgen[i].setImageResource(imagenes[i]);

            if (i == seleccion - 1) {
                IV_iamgen[i].setImageResource(imagenes_selected[i]);
                valorRankin = String.valueOf(seleccion);
            }

            if (Colorear) {
                IV_iamgen[i].setColorFilter(Color.parseColor(El_color), PorterDuff.Mode.MULTIPLY);
            }

            final int finalI = i;
            IV_iamgen[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int y = 0; y <= 4; y++) {
                        IV_iamgen[y].setImageResource(imagenes[y]);
                    }
                    // All faces are reset first so that exactly one stays highlighted.
                    IV_iamgen[finalI].setImageResource(imagenes_selected[finalI]);

                    //Guardar el valor seleccionado
                    valorRankin = String.valueOf(finalI + 1);
                    if (Nextclick) {
                        next();
                    }
                }
            });
            Contenedor.addView(view);
        }
    }

    /**
     * Numbered scale 0..MAXIMO where the chosen number is drawn at full opacity and the rest at
     * half. The drawable table holds eleven entries, so a MAXIMO above 10 throws
     * ArrayIndexOutOfBoundsException while drawing.
     */
    public void StartDrawNumbers(final int MAXIMO, final int seleccion, final boolean Nextclick, final EditText et_valor) {
        if (seleccion > -1) {
            valorRankin = String.valueOf(seleccion);
        } else {
            valorRankin = "-1";
        }

        int[] imagenes = {R.drawable.ic_cero, R.drawable.ic_uno, R.drawable.ic_dos, R.drawable.ic_tres, R.drawable.ic_cuatro, R.drawable.ic_cinco, R.drawable.ic_seis, R.drawable.ic_siete, R.drawable.ic_ocho, R.drawable.ic_nueve, R.drawable.ic_diez};

        final int cantidad = MAXIMO + 1;

        final ImageView[] IV_iamgen = new ImageView[cantidad];

        final ImageView[] imagenesback = new ImageView[cantidad];

        // Typed-answer path as in StartDrawanimo: Enter or Done stores the EditText text as
        // valorRankin.
        if (!Nextclick) {
            et_valor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        for (int u = 0; u <= MAXIMO; u++) {
                            if (imagenesback[u] != null) {
                                imagenesback[u].setBackground(null);
                            }
                            //Guardar valor seleccionado
                            valorRankin = et_valor.getText().toString();
                        }
                    }
                    return false;
                }
            });
        }

        LayoutInflater inflater = (LayoutInflater) Actividad.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final soyvic soyvicr = (soyvic) Actividad.getApplication();

        Contenedor.removeAllViews();
        Log.e("suoer maximo numeros", "->" + MAXIMO);
        for (int i = 0; i <= MAXIMO; i++) {
            View view = inflater.inflate(R.layout.selector, null);
            IV_iamgen[i] = view.findViewById(R.id.IV_imagen);

            IV_iamgen[i].setImageResource(imagenes[i]);

            // Half opacity marks an unchosen number; the click handler sets all of them back to
            // 0.5 before raising the tapped one.
            IV_iamgen[i].setAlpha(0.5f);

            if (i == seleccion) {
                IV_iamgen[i].setAlpha(1f);
            }


            final int finalI = i;


            IV_iamgen[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int y = 0; y <= MAXIMO; y++) {
                        IV_iamgen[y].setAlpha(0.5f);
                    }
                    Log.e("color back", soyvicr.color_texto);
                    // v is the tapped ImageView, the same view as IV_iamgen[finalI].
                    v.setAlpha(1f);
                    //Guardar el valor seleccionado
                    valorRankin = String.valueOf(finalI);

                    if (Nextclick) {
                        next();
                    }
                }
            });

            if (Colorear) {
                IV_iamgen[i].setColorFilter(Color.parseColor(El_color), PorterDuff.Mode.MULTIPLY);
            }


            Contenedor.addView(view);
        }
    }
}
