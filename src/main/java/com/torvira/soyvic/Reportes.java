/*
 * Builds a report-filter form from a list of controls sent by the server, then opens Listareportes
 * with the chosen filters. InitData fetches the reportes timeline through Volley and sends session
 * and token failures to RefreshToken and RunnerActivitie. generador inflates one view per timeline
 * item. It keeps section wrappers, date pickers, option-value arrays and selected indexes in
 * fields that the click listeners read later. selector shows the section that matches periodo, and
 * the boton item's listener turns the stored state into Intent extras.
 */
package com.torvira.soyvic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.RefreshToken;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reportes extends AppCompatActivity {
    /**
     * Application context set in onCreate; InitData passes it to RefreshToken.
     */
    private Context contexto;
    private RunnerActivitie RA;

    /**
     * Root container. generador clears it and adds every generated control in timeline order.
     */
    private LinearLayout LL_cont;
    /**
     * Each section wrapper is found by id_ll inside the fecha, mes, ano or fechaRango views. It
     * stays null until such an item is built, and selector switches between them.
     */
    private LinearLayout LL_dia;
    private LinearLayout LL_mes;
    private LinearLayout LL_ano;
    private LinearLayout LL_periodo;

    /**
     * dp is the single-date picker from a fecha item. dpr1 and dpr2 are the start and end of the
     * fechaRango item. The boton listener reads all three.
     */
    private DatePicker dp;
    private DatePicker dpr1;
    private DatePicker dpr2;
    /**
     * Selected option index for each picker campo, used to index the matching A* array. Each
     * starts at 0. It is set when an option's valor equals the item's valor, and later by the
     * picker's change listener.
     */
    private int P_mes,P_ano,P_encuestas,P_tipo,P_estableciemientos,P_empleado,P_usuario;

    /**
     * periodo is the current period code, set from the periodo segmented item and by selector.
     * status holds the other segmented group's value. Both are sent as extras.
     */
    private  String periodo,status;

    /**
     * Option valor strings for each picker campo, stored at the same index as the picker's label,
     * so AMES[P_mes] is the valor of the month shown. A picker's option list must fit in 1150
     * entries.
     */
    private String AMES[] =new String[1150] ,AANO[]=new String[1150],AENCUESTA[]=new String[1150],AESTABLESIMIENTOS[]=new String[1150],AEMPLEADOS[]=new String[1150],AUSUARIOS[]=new String[1150],ATIPO[]=new String[1150];

    /**
     * Every segmented item overwrites this with its valor, to highlight the matching button.
     */
    private String stringvalorselectado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and RA must exist before InitData, because
        // the response paths call RA.RunLogin.
        setContentView(R.layout.activity_reportes);
        contexto=getApplicationContext();
        RA=new RunnerActivitie(Reportes.this);
        LL_cont=(LinearLayout) findViewById(R.id.LL_contenedor);
        InitData();
    }

    /**
     * Shows a blocking spinner, wires the back arrow and sends one GET for the report timeline. On
     * code 200 generador builds the form. Any other meta code shows meta.mensaje, and a network
     * error shows a centered toast. The token refresher can run this again, which requests the
     * timeline anew.
     */
    private void InitData(){
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Cargando datos . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Only the response, error and refresh paths dismiss the dialog, so the user cannot use
        // the screen while the request is pending.
        pDialog.setCancelable(false);
        pDialog.show();

        ImageView back=(ImageView) findViewById(R.id.iv_back);
        back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });

        // Called after tokeniza.startRefreshX finishes; result tells whether a new token was
        // obtained.
        final RefreshToken tokeniza=new RefreshToken(contexto, new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean result) {
                // Dismiss this run's dialog before InitData opens a new one for the retried
                // request. A failed refresh dismisses it, goes to RunLogin and closes the screen.
                if(result==true){
                    pDialog.dismiss();
                    InitData();
                }else{
                    pDialog.dismiss();
                    RA.RunLogin();
                    finish();
                }
            }
        });
        //REQUEST Y RESPONSE
        RequestQueue queue = ((soyvic) getApplication()).cola();
        Api apiX=new Api(TypeMode.Debug);
        // GET URL for the reportes resource with a fixed query string in which every field is
        // empty except id=0.
        String URL=apiX.getURL(getApplicationContext(),"reportes", HTTPMethod.Get,"modo=&id=0&operacion=&codigoCupon=&idest=");
        Log.e("url",URL);
        StringRequest postRequest=new StringRequest(Request.Method.GET, URL,
                new com.android.volley.Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.e("xxxx",response);
                        // Check101 flags an ended session, which goes to login. A response that
                        // fails CheckTokenFronString without an ended session triggers a token
                        // refresh instead, and its callback reruns InitData.
                        boolean  Termino_sesion= tokeniza.Check101(response);
                        if(tokeniza.CheckTokenFronString(response) && Termino_sesion==false){
                            JSONObject json = null;
                            try {
                                json = new JSONObject(response);
                                interprete interpretem=new interprete(json);
                                // Only a meta code of "200" counts as success. response.timeline
                                // is a JSON array string handed to generador.
                                if(interpretem.getResult("meta","code").equals("200")){
                                    pDialog.dismiss();
                                    generador(interpretem.getResult("response","timeline"));
                                }else{
                                    pDialog.dismiss();
                                    Toast.makeText(Reportes.this, interpretem.getResult("meta","mensaje"), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                pDialog.dismiss();
                            }
                        }else{
                            if(Termino_sesion){
                                pDialog.dismiss();
                                RA.RunLogin();
                                finish();
                            }else{
                                // Keeps the spinner up during the refresh; the refresher's
                                // callback dismisses it.
                                pDialog.show();
                                tokeniza.startRefreshX();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Toast toast = Toast.makeText(Reportes.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
        );
        // 30-second timeout per attempt, with Volley's default retry count and backoff multiplier.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /**
     * Rebuilds the form from the timeline array. Each item's tipotimeline picks the view:
     * segmented buttons, a NumberPicker, a date range, a single date or the submit button. Any
     * other type adds nothing. A JSONException stops the build at the failing item, keeps the
     * views already added and skips the final selector call.
     */
    private void generador(String data){
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Clears views from an earlier build, so a rerun replaces the form instead of duplicating
        // it.
        LL_cont.removeAllViews();
        try {
            JSONArray json=new JSONArray(data);
            JsonGETER JG=new JsonGETER();
            for(int i=0;i<json.length();i++){
                final JSONObject item=json.getJSONObject(i);
                JG.setJson(item);
                String tipo=JG.GETTER("tipotimeline");
                Log.e("tipo",tipo);
                if(tipo.equals("segmented")){
                    View SegmentedItem= inflater.inflate(R.layout.segmented_item, null);
                    TextView titulo=(TextView) SegmentedItem.findViewById(R.id.tv_titulo);
                    titulo.setText(item.getString("label"));

                    // Seeds periodo or status with the item's current valor, so a submit without
                    // any tap still sends it. Any campo other than periodo is treated as status.
                    if(item.getString("campo").equals("periodo")){
                        periodo=item.getString("valor");
                    }else{
                        status=item.getString("valor");
                    }

                    // Buttons are rebuilt from opciones, and the one whose valor equals the item's
                    // valor starts highlighted.
                    final LinearLayout LL_derecha=(LinearLayout) SegmentedItem.findViewById(R.id.LL_botones);
                    LL_derecha.removeAllViews();
                    final JSONArray opciones= new JSONArray(item.getString("opciones"));
                     stringvalorselectado=item.getString("valor");

                    // This group's buttons are shared by every click listener in it, so a tap can
                    // clear the highlight of its siblings.
                    final TextView[] botones=new TextView[opciones.length()];
                    for(int btn=0;btn<opciones.length();btn++){
                        JSONObject item_botones=opciones.getJSONObject(btn);
                        View ROW_button= inflater.inflate(R.layout.segmented_items,null);
                        botones[btn]=(TextView) ROW_button.findViewById(R.id.tv_texto);
                        botones[btn].setText(item_botones.getString("label"));
                        if(item_botones.getString("valor").equals(stringvalorselectado))
                            botones[btn].setBackgroundColor(Color.parseColor("#58D3F7"));

                        // Copy of the loop index that the listener can capture.
                        final int finalBtn = btn;
                        botones[btn].setOnClickListener(new View.OnClickListener(){
                            @Override
                            public void onClick(View view){
                                // Resets every sibling to white and then marks the tapped one, so
                                // each group has exactly one highlighted button after a tap.
                                for(int i_color=0;i_color< botones.length; i_color++){
                                    botones[i_color].setBackgroundColor(Color.parseColor("#FFFFFF"));
                                }
                                botones[finalBtn].setBackgroundColor(Color.parseColor("#58D3F7"));
                                try {
                                    // A tap in the periodo group calls selector to switch the
                                    // visible date section. Any other group only records the new
                                    // status.
                                    if(item.getString("campo").equals("periodo")){
                                        Log.e("ssss","periodo");
                                        selector(item_botones.getString("valor"));
                                    }else{
                                        status= item_botones.getString("valor");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }
                        });
                        LL_derecha.addView(ROW_button);
                    }
                    LL_cont.addView(SegmentedItem);
                }else if(tipo.equals("picker")){
                    View PickerItem= inflater.inflate(R.layout.picker, null);
                    JSONArray opciones= new JSONArray(item.getString("opciones"));
                    String valor_selecionado=item.getString("valor");

                    // Values holds the labels shown. The valor at the same index goes into the
                    // campo's A* array. y_selecionado stays 0 when no option matches, and then the
                    // P_* field keeps its earlier value.
                    String[] Values=new String[opciones.length()];
                    int y_selecionado=0;
                    for(int btn=0;btn<opciones.length();btn++){
                        JSONObject item_botones=opciones.getJSONObject(btn);
                        Values[btn]=item_botones.getString("label");
                        String valor_encuesta=item_botones.getString("valor");

                        // Example: a mes item with options Enero/"01" and Febrero/"02" and valor
                        // "02" sets AMES[0]="01", AMES[1]="02" and P_mes=1, so the picker opens on
                        // Febrero.
                        if(item.getString("campo").equals("ano")){
                            AANO[btn]=valor_encuesta;
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_ano=y_selecionado;
                            }
                        }else if(item.getString("campo").equals("mes")){
                            AMES[btn]=valor_encuesta;
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_mes=y_selecionado;
                            }
                        }else if(item.getString("campo").equals("encuesta")){
                            AENCUESTA[btn]=valor_encuesta;
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_encuestas=y_selecionado;
                            }
                        }else if(item.getString("campo").equals("empleado")){
                            AEMPLEADOS[btn]=valor_encuesta;
                            Log.e("usuarios",valor_encuesta+"_");
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_empleado=y_selecionado;
                            }
                        }else if(item.getString("campo").equals("usuario")){
                            AUSUARIOS[btn]=valor_encuesta;
                            Log.e("usuarios",valor_encuesta+"_");
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_usuario=y_selecionado;
                            }
                        }else if(item.getString("campo").equals("establecimiento")){
                            AESTABLESIMIENTOS[btn]=valor_encuesta;
                            if(valor_encuesta.equals(valor_selecionado)){
                                y_selecionado=btn;
                                P_estableciemientos=y_selecionado;
                            }
                        }else{
                            // A campo outside this chain fills no array and sets no index, so its
                            // picker changes are not sent.
                            if(item.getString("campo").equals("tipo")){
                                ATIPO[btn]=valor_encuesta;
                                if(valor_encuesta.equals(valor_selecionado)){
                                    y_selecionado=btn;
                                    P_tipo=y_selecionado;
                                }
                            }
                        }

                    }

                    // Only the ano and mes pickers get a wrapper that selector can show or hide.
                    if(item.getString("campo").equals("ano"))
                        LL_ano=(LinearLayout) PickerItem.findViewById(R.id.id_ll);
                    if(item.getString("campo").equals("mes"))
                        LL_mes=(LinearLayout) PickerItem.findViewById(R.id.id_ll);

                    NumberPicker picker=(NumberPicker) PickerItem.findViewById(R.id.numberPicker);
                    // Range 0 to length-1 with the labels as display values, so the picker's value
                    // is an index into Values and the A* array. opciones must be non-empty.
                    picker.setMinValue(0);
                    picker.setMaxValue(Values.length-1);
                    picker.setDisplayedValues(Values);
                    picker.setValue(y_selecionado);

                    TextView titulo=(TextView) PickerItem.findViewById(R.id.tv_titulo);
                    titulo.setText(item.getString("label"));

                    // Keeps the P_* index in step with the wheel. campo is reread from item on
                    // every change.
                    picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener(){
                        @Override
                        public void onValueChange(NumberPicker picker, int valorViejo, int valorNuevo){
                            try {
                                if(item.getString("campo").equals("ano")){
                                    P_ano=valorNuevo;
                                    Log.e("ano","_"+valorNuevo);
                                }else if(item.getString("campo").equals("mes")){
                                    P_mes=valorNuevo;
                                    Log.e("mes","_"+valorNuevo);
                                }else if(item.getString("campo").equals("encuesta")){
                                    P_encuestas=valorNuevo;
                                    Log.e("encuesta","_"+valorNuevo);
                                }else if(item.getString("campo").equals("empleado")){
                                    P_empleado=valorNuevo;
                                    Log.e("usuario","_"+valorNuevo);
                                }else if(item.getString("campo").equals("usuario")){
                                    P_usuario=valorNuevo;
                                    Log.e("usuario","_"+valorNuevo);
                                }else if(item.getString("campo").equals("establecimiento")){
                                    P_estableciemientos=valorNuevo;
                                    Log.e("establesimiento","_"+valorNuevo);
                                }else if(item.getString("campo").equals("tipo")){
                                    P_tipo=valorNuevo;
                                    Log.e("tipo","_"+valorNuevo);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    LL_cont.addView(PickerItem);
                }else if(tipo.equals("fechaRango")){
                    View fechas= inflater.inflate(R.layout.fechas, null);
                    TextView titulo=(TextView) fechas.findViewById(R.id.TV_titulo);
                    titulo.setText(item.getString("label"));
                    // Kept for the submit listener; a later fechaRango item would replace these
                    // pickers.
                    dpr1=(DatePicker) fechas.findViewById(R.id.dp_1);
                    dpr2=(DatePicker) fechas.findViewById(R.id.dp_2);
                    LL_cont.addView(fechas);
                    // LL_periodo is captured only when campo is fechaRango, which selector("4")
                    // needs.
                    if(item.getString("campo").equals("fechaRango"))
                        LL_periodo=(LinearLayout) fechas.findViewById(R.id.id_ll);
                }else if(tipo.equals("fecha")){
                    View fechas= inflater.inflate(R.layout.fecha, null);
                    TextView titulo=(TextView) fechas.findViewById(R.id.TV_titulo);
                    titulo.setText(item.getString("label"));
                    dp=(DatePicker) fechas.findViewById(R.id.dp_1);
                    // LL_dia is captured only when campo is fecha, which selector("0") needs.
                    if(item.getString("campo").equals("fecha"))
                        LL_dia=(LinearLayout) fechas.findViewById(R.id.id_ll);
                    LL_cont.addView(fechas);
                }else if(tipo.equals("boton")){
                    View btn= inflater.inflate(R.layout.row_boton, null);
                    TextView titulo=(TextView) btn.findViewById(R.id.TV_texto);
                    titulo.setText(item.getString("texto"));

                    LinearLayout contenedor=(LinearLayout) btn.findViewById(R.id.LL_contenedor);
                    // Collects every filter and opens Listareportes. It reads dp, dpr1 and dpr2,
                    // so fecha and fechaRango items must have been built.
                    contenedor.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent cambiar=new Intent(Reportes.this,Listareportes.class);

                            // DatePicker months run from 0 to 11, so 1 is added, and single digits
                            // get a leading zero. Example: month index 2 gives "03" and day 5
                            // gives "05", joined after the year as year-03-05.
                            String mes= String.valueOf(dp.getMonth()+1);
                            if((dp.getMonth()+1)<10){
                                mes="0"+mes;
                            }

                            String dia= String.valueOf(dp.getDayOfMonth());
                            if(dp.getDayOfMonth()<10){
                                dia="0"+dia;
                            }

                            String got_dp=dp.getYear()+"-"+mes+"-"+dia;


                            // Both range ends use the same zero-padded year-month-day form.
                            String mes1= String.valueOf(dpr1.getMonth()+1);
                            if((dpr1.getMonth()+1)<10){
                                mes1="0"+mes1;
                            }


                            String mes2= String.valueOf(dpr2.getMonth()+1);
                            if((dpr2.getMonth()+1)<10){
                                 mes2="0"+mes2;
                            }

                            String dia1= String.valueOf(dpr1.getDayOfMonth());
                            if(dpr1.getDayOfMonth()<10){
                                dia1="0"+dia1;
                            }


                            String dia2= String.valueOf(dpr2.getDayOfMonth());
                            if(dpr2.getDayOfMonth()<10){
                                dia2="0"+dia2;
                            }

                            String fecha1=dpr1.getYear()+"-"+mes1+"-"+dia1;
                            String fecha2=dpr2.getYear()+"-"+mes2+"-"+dia2;
                            cambiar.putExtra("periodo",periodo);
                            cambiar.putExtra("dia",got_dp);
                            cambiar.putExtra("Rango1",fecha1);
                            cambiar.putExtra("Rango2",fecha2);
                            // Each A* array is read at its selected index. A campo whose picker
                            // was never built sends the null at index 0.
                            cambiar.putExtra("mes",AMES[P_mes]);
                            cambiar.putExtra("ano",AANO[P_ano]);
                            cambiar.putExtra("encuesta",AENCUESTA[P_encuestas]);
                            cambiar.putExtra("usuario",AUSUARIOS[P_usuario]);
                            cambiar.putExtra("establecimientos", AESTABLESIMIENTOS[P_estableciemientos]);
                            cambiar.putExtra("empleado",AEMPLEADOS[P_empleado]);
                            cambiar.putExtra("status",status);
                            cambiar.putExtra("tipo",ATIPO[P_tipo]);
                            // modo is always "encuestas" from this screen.
                            cambiar.putExtra("modo","encuestas");
                            startActivity(cambiar);
                        }
                    });
                    LL_cont.addView(btn);
                }


                // Runs after every item, so each section wrapper is hidden as soon as it exists
                // and only selector makes one visible.
                if(LL_ano!=null)
                    LL_ano.setVisibility(View.GONE);
                if(LL_mes!=null)
                    LL_mes.setVisibility(View.GONE);
                if(LL_periodo!=null)
                    LL_periodo.setVisibility(View.GONE);
                if(LL_dia!=null)
                    LL_dia.setVisibility(View.GONE);

            }
            // Apply the periodo item's value. For "0", "1", "2" or "4", selector touches
            // all four sections, so each must have been built.
            selector(periodo);
        } catch (JSONException e) {
            Log.e("error",e.toString());
        }
    }

    /**
     * Records item as periodo and shows one section: "0" the day, "1" the month, "2" the year and
     * "4" the date range, hiding the other three. Any other value changes no visibility, so the
     * section shown before stays shown.
     */
    private void selector(String item){
        periodo=item;
        if(item.equals("0")){
            LL_dia.setVisibility(View.VISIBLE);
            LL_ano.setVisibility(View.GONE);
            LL_periodo.setVisibility(View.GONE);
            LL_mes.setVisibility(View.GONE);
        }
        if(item.equals("1")){
            LL_dia.setVisibility(View.GONE);
            LL_ano.setVisibility(View.GONE);
            LL_periodo.setVisibility(View.GONE);
            LL_mes.setVisibility(View.VISIBLE);

        }
        if(item.equals("2")){
            LL_dia.setVisibility(View.GONE);
            LL_ano.setVisibility(View.VISIBLE);
            LL_periodo.setVisibility(View.GONE);
            LL_mes.setVisibility(View.GONE);

        }
        if(item.equals("4")){
            LL_dia.setVisibility(View.GONE);
            LL_ano.setVisibility(View.GONE);
            LL_periodo.setVisibility(View.VISIBLE);
            LL_mes.setVisibility(View.GONE);
        }
    }



}
