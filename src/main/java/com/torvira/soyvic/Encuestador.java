/*
 * Drives a multi-step survey on one Android screen: each instance renders the single step selected
 * by `paso` into the `LL_content` container, checks the input when `ManagerClick` runs, and moves
 * on by changing counters on the shared `soyvic` application object, then restarting the
 * `Encuesta` activity and finishing the current one. Steps 1 to 7 gather ticket data, a welcome
 * text, who served, contact data, and a state, municipality and neighbourhood from local tables.
 * Steps 8 and 10 render questions taken from the JSON strings `PRE` and `PREOPERADOR`, and step 9
 * shows a closing text and sends or stores the answers. `Validarespuestas` writes each answer back
 * into those strings and uses the `REGLAS` rules to pick jump targets, which it records in
 * `JAretroseso` for `ManagerClickBack`. `CallSave` posts everything through Volley, and
 * `CallLocal` keeps it in the local database for later upload.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.ContentManager;
import com.torvira.soyvic.JRH_Tools.Cronos;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.DataBaseHelper;
import com.torvira.soyvic.Framework.Logan;
import com.torvira.soyvic.Framework.RakinSelector;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.JRH_Tools.ArrayEngine;
import com.torvira.soyvic.JRH_Tools.DatePickerUtil;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.Kerencalendar;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.ListViewPro.XListView;
import com.torvira.soyvic.controladores.galeriaAdapter;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.torvira.soyvic.enums.TypeLogan;
import com.torvira.soyvic.enums.TypeMode;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the `XListView` listener so the paginated neighbourhood list of step 7 can call back
 * into `onLoadMore` and `onRefresh`.
 */
public class Encuestador implements XListView.IXListViewListener {
    /**
     * Survey settings object holding texts, colours, images and the flags that decide which fields
     * each step shows. Step 1 gets it from `SetEST`, and `Run` parses it again from `soyvicr.EST`
     * for any later step.
     */
    private JSONObject JOEST;
    /**
     * Step number given to the constructor. `Run` uses it to choose a renderer, and `ManagerClick`
     * and `ManagerClickBack` use it to decide which counter to move.
     */
    private int paso;
    /**
     * Text copy of the step, set only inside `Run`. `ManagerClick` picks its validation branch by
     * this value, so `Run` has to be called before any click is handled.
     */
    private String pasoSS;
    /**
     * The `ET_Generic` fields point at whichever inputs the current step shows. In step 1 they are
     * the secret number, ticket and amount; in step 4 the name, mail and cell phone; in step 3,
     * step 7 and every question only the first one is used.
     */
    private EditText ET_Generic1;
    private EditText ET_Generic2;
    private EditText ET_Generic3;
    private EditText ET_Generic4;
    private Activity Myactividad;
    /**
     * Set by `Generador` when a date question has `otropre` equal to "1". `Validarespuestas` then
     * accepts the date without further checks and stores only month and day.
     */
    private boolean escumple=false;
    /**
     * Rating selector built by `Generador` for question types 1 and 2. `Validarespuestas` reads
     * its `valorRankin` as the answer.
     */
    private RakinSelector Rankin;
    /**
     * `ValorRespuesta` is the main answer of the current step or question, `ValorOtro` the
     * free-text companion, `mensajeFallo` the text shown when validation fails, and
     * `opcionestexto` the selection string of type 4 lists that `Operador` searches.
     */
    private String ValorRespuesta,ValorOtro,mensajeFallo,opcionestexto="";
    private Logan LLog;
    private galeriaAdapter GAR;
    private MediaPlayer MPback, MPsiguiente,MPerror;
    private LinearLayout LL_contenido;
    private Kerencalendar KC;
    private DatePicker DTP;
    private String fechaeste;
    private soyvic soyvicr;
    private XListView Mylista;
    /**
     * `paguina` is the list page, and the value 1 makes `ObtenerDatos` build a new
     * `ContentManager`. `nselectedMultiple` counts type 4 selections. `PreguntaSiguienteOperador`
     * is -1 when no rule fired, or else the index of the question to jump to.
     */
    private int paguina,nselectedMultiple=0,PreguntaSiguienteOperador;
    /**
     * Created in `paso7` and used only by `onLoadMore` to delay the next page load.
     */
    private Handler mHandler;
    private ContentManager CM;
    /**
     * Survey id given to the constructor; `paso3` passes it on to the employee gallery adapter.
     */
    private String idrealencuesta;
    /**
     * Only stores references and finds the content container, so the activity layout must contain
     * `LL_content`. The application object must be a `soyvic` for the cast to succeed. Nothing is
     * drawn until `Run` is called.
     */
    public Encuestador(Activity activity, int paso, String idreal){
        this.Myactividad=activity;
        this.paso=paso;
        LL_contenido=(LinearLayout)this.Myactividad.findViewById(R.id.LL_content);
        LLog=new Logan(TypeLogan.ERROR);
        soyvicr=(soyvic)this.Myactividad.getApplication();
        pasoSS="";
        ValorRespuesta="";
        idrealencuesta=idreal;
    }

    /**
     * Parses the survey settings for step 1. Malformed JSON is ignored, so `JOEST` keeps its
     * previous value, which may be null.
     */
    public void SetEST(String EST){
        try {
            this.JOEST=new JSONObject(EST);
        } catch (JSONException e) {}
    }

    /**
     * Applies the survey branding after a step has been drawn. It sets the bar colour, the
     * background and logo images (loaded asynchronously by Picasso from URLs built by `imageSrc`),
     * and the opacity of the second logo.
     */
    public void ScreeneEST(){
        ImageView IV_logo=(ImageView)this.Myactividad.findViewById(R.id.IV_logo);
        ImageView IV_logo2=(ImageView)this.Myactividad.findViewById(R.id.IV_logo2);
        ImageView IV_back=(ImageView)this.Myactividad.findViewById(R.id.IV_background);
        LinearLayout LL_color=(LinearLayout)this.Myactividad.findViewById(R.id.LL_color);
        TextView Tvcancelar=(TextView)this.Myactividad.findViewById(R.id.TV_cancela);
        imageSrc IS=new imageSrc(this.Myactividad.getResources().getDisplayMetrics(), ImageExtractMode.Normal);
        try {
            if(JOEST.has("color1barrasest"))
                LL_color.setBackgroundColor(Color.parseColor(JOEST.getString("color1barrasest").replace("#", "#80")));
            if(JOEST.has("imagenfondoest")){
                String url50=IS.GET_ImgDiensionABCDE(JOEST.getString("imagenfondoest"));
                Picasso.with(this.Myactividad).load(url50).into(IV_back);
            }
            if(JOEST.has("logoest")) {
                String url50 = IS.GET_ImgDiensionABCDE(JOEST.getString("logoest"));
                Picasso.with(this.Myactividad).load(url50).into(IV_logo);
            }else{
                // With no logo configured, the view is removed from the layout rather than left
                // empty.
                IV_logo.setVisibility(View.GONE);
            }
            // Without an opacity setting the second logo is dimmed to 0.4. An `AlphaAnimation`
            // whose start and end are equal and which has fill-after keeps the view at that alpha,
            // and the early return skips the percentage path.
            if(!JOEST.has("opacidadsoyvicest")){
                AlphaAnimation alpha = new AlphaAnimation(0.4F, 0.4F);
                alpha.setFillAfter(true);
                IV_logo2.startAnimation(alpha);
                return;
            }
            // The setting is a percentage: 75 becomes 0.75 alpha and 100 leaves the logo fully
            // visible.
            float opacidad=(float)(JOEST.getInt("opacidadsoyvicest") * 0.01);
            AlphaAnimation alpha = new AlphaAnimation(opacidad, opacidad);
            alpha.setFillAfter(true);
            IV_logo2.startAnimation(alpha);
        } catch (JSONException e) {}

    }

    /**
     * Records the current step in `soyvicr.pantallaactual`, draws the step, and applies the
     * branding last so it covers whatever the step added. An unknown step draws nothing but still
     * gets the branding.
     */
    public void Run(){
        soyvicr.pantallaactual=paso;
        // Only step 1 relies on `SetEST`. Every later step reloads the settings from the
        // application object, and a parse failure there leaves the previous `JOEST` in place.
        if(paso>1)
            try {
                JOEST=new JSONObject(soyvicr.EST);
            } catch (JSONException e) {}
        switch (paso){
            case 1:
                paso1();
                this.pasoSS="1";
                // Question counters are reset on the plain steps so that entering step 8 or 10
                // again starts at the first question. Step 2 resets only the client counter.
                soyvicr.pasopreguntaOperador=0;
                break;
            case 2:
                pasoSS="2";
                soyvicr.pasopregunta=0;
                paso2();
                break;
            case 3:
                pasoSS="3";
                soyvicr.pasopreguntaOperador=0;
                soyvicr.pasopregunta=0;
                paso3();
                break;
            case 4:
                pasoSS="4";
                soyvicr.pasopreguntaOperador=0;
                soyvicr.pasopregunta=0;
                paso4();
                break;
            case 5:
                // Steps 5 to 7 preload `ValorRespuesta` with the id chosen on an earlier visit. A
                // user coming back can then continue without tapping the list again, because
                // `ManagerClick` checks only that this value is not empty.
                if(soyvicr.id_estado>0)
                    ValorRespuesta=String.valueOf(soyvicr.id_estado);
                soyvicr.pasopreguntaOperador=0;
                soyvicr.pasopregunta=0;
                this.pasoSS="5";
                // Setting page 1 before drawing makes `ObtenerDatos` create a fresh list manager
                // for this step.
                paguina=1;
                paso5();
                break;
            case 6:
                if(soyvicr.id_municipio>0)
                    ValorRespuesta=String.valueOf(soyvicr.id_municipio);
                soyvicr.pasopreguntaOperador=0;
                soyvicr.pasopregunta=0;
                paguina=1;
                pasoSS="6";
                paso6();
                break;
            case 7:
                if(soyvicr.id_colonia>0)
                    ValorRespuesta=String.valueOf(soyvicr.id_colonia);
                soyvicr.pasopreguntaOperador=0;
                soyvicr.pasopregunta=0;
                pasoSS="7";
                paguina=1;
                paso7();
                break;
            case 8:
                pasoSS="8";
                // Steps 8 and 10 do not reset their counters: they show the question at the
                // current index, which `ManagerClick` and `ManagerClickBack` have already moved.
                ManejadorPreguntas();
                break;
            case 9:
                pasoSS="9";
                paso9();
                break;
            case 10:
                pasoSS="10";
                ManejadorPreguntasOperador();
                break;

        }
        ScreeneEST();
    }

    /**
     * Shows the welcome text and clears the answered counter that steps 3 to 7 later raise. If the
     * welcome key is present but empty, the step skips itself at once by advancing `pasoEncuesta`
     * and restarting `Encuesta`. If the key is absent, the view stays empty and nothing is
     * skipped.
     */
    public void paso2(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso2,null);
        this.LL_contenido.addView(item);
        TextView TV_texto=(TextView)this.Myactividad.findViewById(R.id.TV_texto);
        this.soyvicr.contadorcontestadas=0;
        try {
            if(JOEST.has("encuestabienvenidaest")){

                if(!JOEST.getString("encuestabienvenidaest").equals("")){
                    TV_texto.setText(Html.fromHtml(JOEST.getString("encuestabienvenidaest")));
                    TV_texto.setTextColor(Color.parseColor(JOEST.getString("color1textoest")));
                }else{
                    this.soyvicr.pasoEncuesta++;
                    Intent encuesta = new Intent(this.Myactividad, Encuesta.class);
                    this.soyvicr.permisoGlobal = true;
                    encuesta.putExtra("idreal", "0");
                    this.Myactividad.startActivity(encuesta);
                    this.Myactividad.finish();
                }



            }

        } catch (JSONException e) {}
    }

    /**
     * Shows the closing text and then stores or sends the answers according to the save mode read
     * from `UserLog`.
     */
    public void paso9(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso2,null);
        this.LL_contenido.addView(item);
        String TEXTO="";
        try {
            if(JOEST.has("encuestagraciasest"))
                TEXTO=JOEST.getString("encuestagraciasest");
        } catch (Exception e) {}
        TextView TV_texto=(TextView)this.Myactividad.findViewById(R.id.TV_texto);
        TV_texto.setTextColor(Color.parseColor(this.soyvicr.color_texto));
        TV_texto.setText(Html.fromHtml(TEXTO));
        UserLog USER= new UserLog(this.Myactividad);
        USER.getarchivoes();
        String TipoS=USER.gettiposalvado();
        boolean onlinemode=this.isNetworkAvailable();
        // Save mode "0" always stores locally, and "1" stores locally only when there is no
        // network. Otherwise "1" online and "2" online send through `CallSave`. Only "2" offline
        // reaches the dialog, and any other mode saves nothing.
        if(TipoS.equals("0") || (TipoS.equals("1") && !onlinemode)){
            Toast.makeText(this.Myactividad, "Encuesta guardada localmente", Toast.LENGTH_LONG).show();
            // A summary row is written to the local log table before the answers are stored or
            // sent, so it exists whichever path is taken.
            salvaRegistrorastro();
            CallLocal(2);
        }else if(TipoS.equals("2") || TipoS.equals("1")){
            if(onlinemode){
                salvaRegistrorastro();
                // Argument 1 means no `completa=0` marker, and `CallSave` does not reset the
                // survey on a plain success. The closing screen stays until `ManagerClick` handles
                // its tap.
                CallSave(1);

            }else{
                // Non-cancelable prompt. OK restarts `Encuesta` with the current survey id without
                // calling `reiniti`, so the answers kept in `soyvicr` survive for another try.
                // Cancel drops the survey through `reserEncuesta`.
                final AlertDialog alertaregistro =new AlertDialog.Builder(this.Myactividad).create();
                alertaregistro.setTitle("Confirmar");
                alertaregistro.setCancelable(false);
                alertaregistro.setMessage("No hay conexión a internet, intentalo de nuevo porfavor");
                alertaregistro.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                        Intent encuesta=new Intent(Encuestador.this.Myactividad,Encuesta.class);
                        soyvicr.permisoGlobal=true;
                        encuesta.putExtra("idreal",String.valueOf(Encuestador.this.soyvicr.id_encuesta));
                        Encuestador.this.Myactividad.startActivity(encuesta);
                        Encuestador.this.Myactividad.finish();
                    }
                });
                alertaregistro.setButton(Dialog.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogo1, int id) {
                    alertaregistro.dismiss();
                    Encuestador.this.reserEncuesta();
                    }
                });
                alertaregistro.show();

            }
        }

    }

    /**
     * Adds one row to `encuestas_existentes` with the device-locale date and time, the user id,
     * the name from the settings, the ticket JSON and `rt`. If either settings key fails to load,
     * the name becomes "", and the user id stays "0" when it was not read. Any database error is
     * swallowed.
     */
    public void salvaRegistrorastro(){
        String nombre,Usuario="0",horastr;
        try {
            try {
                JSONObject datos = new JSONObject(soyvicr.EST);
                nombre = datos.getString("nombreest");
                Usuario = datos.getString("iusuarioest");
            } catch (JSONException ex) {
                nombre = "";
            }
            DateFormat dateFormat = DateFormat.getDateTimeInstance();
            Date date = new Date();
            horastr= dateFormat.format(date);
            DataBase DB=new DataBase(this.Myactividad);
            // single quotes are doubled so the values stay inside their SQL literals
            DB.Add("encuestas_existentes", "fecha,idsuc,sucursal,ticket,rt", "'" + horastr + "','" + Usuario.replace("'", "''") + "','" + nombre.replace("'", "''") + "','" + String.valueOf(soyvicr.JOticket).replace("'", "''") + "','" + soyvicr.rt + "'");
        } catch (Exception e) {}
    }

    /**
     * True only when an active network exists and reports itself connected. It does not check that
     * the server can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.Myactividad.getSystemService(this.Myactividad.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Shows an employee gallery built from `soyvicr.EMP` beside a free-text field for typing who
     * served. Either input can answer the step, and `ManagerClick` resolves which one wins.
     */
    public void paso3(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso3,null);
        this.LL_contenido.addView(item);
        TextView TV_texto=(TextView)this.Myactividad.findViewById(R.id.TV_texto);
        final EditText ET_quien=(EditText)this.Myactividad.findViewById(R.id.ET_quien);
        LinearLayout gallery=(LinearLayout) Myactividad.findViewById(R.id.LL_gal);
        ET_Generic1=ET_quien;
        try {
            TV_texto.setText(Html.fromHtml(JOEST.getString("textoquienatendioest")));
            TV_texto.setTextColor(Color.parseColor(JOEST.getString("color1textoest")));
            JSONArray JADATOS= new JSONArray(this.soyvicr.EMP);
            this.GAR=new galeriaAdapter(this.Myactividad, JADATOS, null, this.Myactividad);

            this.GAR.idrealreal=idrealencuesta;
            gallery.addView(GAR.SetImageGaleryIndice(ET_quien));
            ET_quien.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME actions often arrive with a null `KeyEvent`, so the key code is checked
                    // only when an event exists, and the Done action is accepted on its own.
                    if((event!=null&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER))
                            ||(actionId==EditorInfo.IME_ACTION_DONE))
                    {
                        // Typing a name and confirming clears the gallery choice, so the typed
                        // text becomes the answer unless another picture is tapped afterwards.
                        GAR.Noselected();
                        ValorOtro=ET_quien.getText().toString();
                    }
                    return false;
                }
            });
        } catch (JSONException e) {}
    }

    /**
     * Shows name, mail and cell phone fields. They are prefilled first from `JONombre`, saved by
     * an earlier pass through `ManagerClick`, and then from `soyvicr.DATOS`, whose values win
     * where keys exist. In the first block, a missing key stops the fills that follow it.
     */
    public void paso4(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso4,null);
        this.LL_contenido.addView(item);
        EditText ET_nombre=(EditText)this.Myactividad.findViewById(R.id.ET_nombre);
        EditText ET_mail=(EditText)this.Myactividad.findViewById(R.id.ET_mail);
        EditText ET_cel=(EditText)this.Myactividad.findViewById(R.id.ET_cel);
        try {
            ET_nombre.setText(soyvicr.JONombre.getString("nombrecliente"));
            ET_mail.setText(soyvicr.JONombre.getString("emailcliente"));
            ET_cel.setText(soyvicr.JONombre.getString("celularcliente"));

        } catch (Exception e1) {}
        try {
            JSONObject info=new JSONObject(this.soyvicr.DATOS);
            if(info.has("nombrecliente"))
                ET_nombre.setText(info.getString("nombrecliente"));
            if(info.has("emailcliente"))
                ET_mail.setText(info.getString("emailcliente"));
            if(info.has("celularcliente"))
                ET_cel.setText(info.getString("celularcliente"));
        }catch (Exception e){}
        ET_Generic1=ET_nombre;
        ET_Generic2=ET_mail;
        ET_Generic3=ET_cel;
        // The cell phone field takes digits only.
        SetET_filtros(ET_cel,1);
        try {
            boolean continuar=false;
            // A missing settings key throws and skips the rest of the block, which leaves the
            // fields as they are and never triggers the skip below.
            if(JOEST.getString("solicitarnombreest").equals("1")){
                continuar=true;
                if(!JOEST.getString("e_nombreest").equals(""))
                    ET_nombre.setHint(JOEST.getString("e_nombreest"));
            }else
                ET_nombre.setVisibility(View.GONE);
            // Contact mode "5" hides both contact fields. Every other mode shows them, and
            // `ManagerClick` applies that mode's rules.
            if(JOEST.getString("modoemailcelest").equals("5")){
                ET_mail.setVisibility(View.GONE);
                ET_cel.setVisibility(View.GONE);
            }else{
                continuar=true;;
                if(!JOEST.getString("e_celest").equals(""))
                    ET_cel.setHint(JOEST.getString("e_celest"));
                if(!JOEST.getString("e_emailest").equals(""))
                    ET_mail.setHint(JOEST.getString("e_emailest"));
            }

            // With no visible field the step skips itself. It also advances `pasopregunta`, unlike
            // the skip in `paso1`.
            if(!continuar){
                this.soyvicr.pasoEncuesta++;
                this.soyvicr.pasopregunta++;
                this.soyvicr.permisoGlobal=true;
                Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                encuesta.putExtra("idreal","0");
                this.Myactividad.startActivity(encuesta);
                this.Myactividad.finish();
            }
        } catch (JSONException e) {}
    }

    /**
     * Lists the states from the local database. A tap marks the row with a check icon, stores its
     * id in `ValorRespuesta` and `soyvicr.id_estado`, and calls `ManagerClick` at once, so one tap
     * both answers and advances.
     */
    public void paso5(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso5,null);
        this.LL_contenido.addView(item);
        ListView LV_estado=(ListView) item.findViewById(R.id.LV_contenido);
        LV_estado.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        ObtenerDatos(LV_estado, "estados", " order by nombreestados ASC",soyvicr.id_estado);
        TextView TV_titulo=(TextView)item.findViewById(R.id.TV_titulo);
        TV_titulo.setTextColor(Color.parseColor(soyvicr.color_texto));
        if(JOEST.has("esttextoest"))
            try {
                TV_titulo.setText(JOEST.getString("esttextoest"));
            } catch (Exception e) {}

        LV_estado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView LV_estado_x=(ListView)parent;
                JSONObject item=(JSONObject)LV_estado_x.getAdapter().getItem(position);
                ImageView IV_icono=(ImageView)view.findViewById(R.id.IV_icono);
                IV_icono.setImageResource(R.drawable.ic_paloma1);
                try {
                    ValorRespuesta = item.getString("id");
                    soyvicr.id_estado=Integer.parseInt(ValorRespuesta);
                    ManagerClick();
                } catch (JSONException e) {}

            }
        });
    }

    /**
     * Lists the municipalities whose state id matches the one chosen in step 5, sorted by name.
     * The filter is passed as a where-clause text. A tap behaves as in `paso5` and stores
     * `id_municipio`.
     */
    public void paso6(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso5,null);
        this.LL_contenido.addView(item);
        ListView LV_estado=(ListView) item.findViewById(R.id.LV_contenido);
        LV_estado.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        TextView TV_titulo=(TextView)item.findViewById(R.id.TV_titulo);
        TV_titulo.setTextColor(Color.parseColor(soyvicr.color_texto));
        if(JOEST.has("muntextoest"))
            try {
                TV_titulo.setText(JOEST.getString("muntextoest"));
            } catch (Exception e) {}
        ObtenerDatos(LV_estado,"municipios","iestadomunicipio="+soyvicr.id_estado+" order by nombremunicipio ASC",soyvicr.id_municipio);

        LV_estado.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView LV_estado_x=(ListView)parent;
                JSONObject item=(JSONObject)LV_estado_x.getAdapter().getItem(position);
                ImageView IV_icono=(ImageView)view.findViewById(R.id.IV_icono);
                IV_icono.setImageResource(R.drawable.ic_paloma1);
                try {
                    ValorRespuesta = item.getString("id");
                    soyvicr.id_municipio=Integer.parseInt(ValorRespuesta);
                    ManagerClick();
                } catch (JSONException e) {}

            }
        });
    }

    /**
     * Lists the neighbourhoods of the chosen municipality, with a text field for typing one that
     * is not listed. `ManagerClick` accepts either a tapped id or typed text.
     */
    public void paso7(){
        mHandler = new Handler();
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso7,null);

        this.LL_contenido.addView(item);
        XListView LL=(XListView)item.findViewById(R.id.LV_contenido);
        Mylista=LL;
        LL.setXListViewListener(this);

        // Pull-to-refresh and pull-to-load are both switched off on this list.
        LL.setPullRefreshEnable(false);
        LL.setPullLoadEnable(false);
        this.ET_Generic1 = (EditText) item.findViewById(R.id.ET_colonia);
        // The typed neighbourhood from an earlier visit is restored; `ManagerClick` copies the
        // field back into `S_colonia` on every click in this step.
        ET_Generic1.setText(soyvicr.S_colonia);
        LL.setBackgroundColor(Color.parseColor("#33FFFFFF"));
        TextView TV_titulo=(TextView)item.findViewById(R.id.TV_titulo);
        TV_titulo.setTextColor(Color.parseColor(soyvicr.color_texto));
        if(JOEST.has("coltextoest"))
            try {
                TV_titulo.setText(JOEST.getString("coltextoest"));
            } catch (Exception e) {}
        ObtenerDatos(LL,"colonias","imunicipiocolonia="+soyvicr.id_municipio+" order by nombrecolonia ASC",soyvicr.id_colonia);
        LL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView LV_estado_x=(ListView)parent;
                JSONObject item=(JSONObject)LV_estado_x.getAdapter().getItem(position);
                ImageView IV_icono=(ImageView)view.findViewById(R.id.IV_icono);
                IV_icono.setImageResource(R.drawable.ic_paloma1);
                try {
                    ValorRespuesta = item.getString("id");
                    soyvicr.id_colonia=Integer.parseInt(ValorRespuesta);
                    ManagerClick();
                } catch (JSONException e) {}

            }
        });
    }

    /**
     * Loads the rows synchronously from `DataBaseHelper` and hands them to a `ContentManager` that
     * draws one label column per row, marking the row whose id equals `elemento_selecionado`. The
     * progress dialog is shown and dismissed within this same call.
     */
    public void ObtenerDatos(final ListView LV,String nombretabla,String condicion,int elemento_selecionado){
        ProgressDialog progress = new ProgressDialog(this.Myactividad);
        progress.setMessage("Cargando datos . . .");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.show();
        String ETIQUETA="nombremunicipio";
        JSONArray DATOS;
        DataBaseHelper DB = new DataBaseHelper(this.Myactividad.getApplicationContext());
        // The "estados" table is read whole with `GetData`, so the condition argument is not
        // passed on for it. The other tables use the condition. The label column is `nombreestado`
        // for states, `nombrecolonia` for neighbourhoods and `nombremunicipio` otherwise.
        if(nombretabla.equals("estados")) {
            DATOS = DB.GetData(nombretabla);
            ETIQUETA="nombreestado";
        }else{
            DATOS = DB.GetDatabyCondition(nombretabla,condicion);
            if(nombretabla.equals("colonias"))
                ETIQUETA="nombrecolonia";
        }

        // The manager is recreated only on page 1, so later pages from `onLoadMore` feed the same
        // manager and list. The first call must therefore come with `paguina` equal to 1.
        if (this.paguina==1)
            CM=new ContentManager(LV, this.Myactividad.getApplicationContext(), null, this.Myactividad);
        this.CM.elemento_selecionado=elemento_selecionado;
        this.CM.setData(DATOS.toString());
        this.CM.insertespace_entre_elementos_lug=true;
        this.CM.Run_simple(ETIQUETA);
        progress.dismiss();
    }

    /**
     * Restarts the survey from its first step for the current survey id. The intent extra is built
     * before `reiniti` runs, so it carries the id as it was before the reset. `EncuestaCargada` is
     * cleared only when a `Saveticket` is set.
     */
    public void reserEncuesta(){
        this.soyvicr.permisoGlobal=true;
        Intent encuesta=new Intent(Encuestador.this.Myactividad,Encuesta.class);
        encuesta.putExtra("idreal",String.valueOf(Encuestador.this.soyvicr.id_encuesta));
        if(!this.soyvicr.Saveticket.equals(""))
            this.soyvicr.EncuestaCargada=false;
        this.soyvicr.reiniti();
        Encuestador.this.Myactividad.startActivity(encuesta);
        Encuestador.this.Myactividad.finish();
    }

    /**
     * Same reset as `reserEncuesta`, but it only finishes this activity without starting
     * `Encuesta`. It is used right after another activity has been launched, which then stays in
     * front.
     */
    public void reserEncuestax(){
        Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
        this.soyvicr.permisoGlobal=true;
        encuesta.putExtra("idreal",String.valueOf(this.soyvicr.id_encuesta));
        if(!this.soyvicr.Saveticket.equals(""))
            this.soyvicr.EncuestaCargada=false;
        this.soyvicr.reiniti();
        Encuestador.this.Myactividad.finish();
    }

    /**
     * Asks the server whether the entered ticket and amount may continue, and only when `UserLog`
     * holds archive data. The request is a GET whose response has "response" and "meta" parts.
     */
    private void archivoestF(final String ticket, final String importeticket){
        UserLog USER=new UserLog(this.Myactividad);
        String datoes= USER.getarchivoes();
        if(!datoes.equals("")){
            RequestQueue queue = soyvicr.cola();
            Api Parametros=new Api(TypeMode.Debug);
            String EndPoint="idreal="+soyvicr.id_encuesta+"&operacion=validarArchivoEst&ticket="+ticket+"&importeticket="+importeticket;
            String url=Parametros.getURL(this.Myactividad.getApplicationContext(), "encuesta", HTTPMethod.Get, EndPoint);
            StringRequest stringRequest=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject REST= new JSONObject(response);
                        new interprete(REST);
                        JSONObject RES=new JSONObject(REST.getString("response"));
                        JSONObject META=new JSONObject(REST.getString("meta"));
                        // The answer "false" keeps the user on step 1 and shows the server's
                        // message if one is given, or does nothing otherwise. Any other value
                        // advances exactly as an unchecked step 1 would.
                        if(RES.getString("adelanteArchivoEst").equals("false")){
                            if(META.has("mensaje")) {
                                final AlertDialog alertaregistro =new AlertDialog.Builder(Encuestador.this.Myactividad).create();
                                alertaregistro.setTitle("Aviso");
                                alertaregistro.setCancelable(false);
                                alertaregistro.setMessage(META.getString("mensaje"));
                                alertaregistro.setButton(Dialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogo1, int id) {
                                        alertaregistro.dismiss();
                                    }
                                });
                                alertaregistro.show();
                            }
                        }else{
                            soyvicr.pasoEncuesta++;
                            soyvicr.permisoGlobal=true;
                            Intent encuesta=new Intent(Encuestador.this.Myactividad,Encuesta.class);
                            encuesta.putExtra("idreal","0");
                            Encuestador.this.Myactividad.startActivity(encuesta);
                            Encuestador.this.Myactividad.finish();
                        }
                    } catch (JSONException e) {}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error only a toast appears and the step stays as it is.
                    Toast.makeText(Encuestador.this.Myactividad, "no hay conexión a internet para continuar la encuesta!", Toast.LENGTH_LONG).show();
                }
            });
            queue.add(stringRequest);
        }

    }

    /**
     * Shows the secret number, ticket and amount fields according to the settings. When none of
     * them applies, the step skips itself.
     */
    public void paso1(){
        View item=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_paso1,null);
        this.LL_contenido.addView(item);
        TextView TV_dinero=(TextView)item.findViewById(R.id.TV_dinero);
        TV_dinero.setTextColor(Color.parseColor(this.soyvicr.color_texto));
        EditText ET_secreto=(EditText)this.Myactividad.findViewById(R.id.ET_secreto);
        EditText ET_ticket=(EditText)this.Myactividad.findViewById(R.id.ET_ticket);
        EditText ET_importeTicket=(EditText)this.Myactividad.findViewById(R.id.ET_importeTicket);
        LinearLayout LL_dineros=(LinearLayout)this.Myactividad.findViewById(R.id.LL_dineros);
        ET_Generic1=ET_secreto;
        ET_Generic2=ET_ticket;
        ET_Generic3=ET_importeTicket;
        try {
            boolean continuar=false;
            if(JOEST.getString("pedirnumerosecretoest").equals("1")){
                continuar=true;
                ET_secreto.setHint("# secreto empleado");
            }
            else
                ET_secreto.setVisibility(View.GONE);
            if(!JOEST.getString("solicitarticketest").equals("0")){
                continuar=true;;
                ET_ticket.setHint(JOEST.getString("e_ticketest"));
                // The ticket flag doubles as the input type: "1" gives a numeric field and "2" a
                // text field, while other values leave the type as inflated. Only "1" makes the
                // ticket required in `ManagerClick`.
                SetET_filtros(ET_ticket,Integer.parseInt(JOEST.getString("solicitarticketest")));
            }else
                ET_ticket.setVisibility(View.GONE);
            if(JOEST.getString("solicitarimporteest").equals("1")){
                continuar=true;
                ET_importeTicket.setHint(JOEST.getString("e_importeest"));
                SetET_filtros(ET_importeTicket,1);
            }else
                LL_dineros.setVisibility(View.GONE);

            if(!continuar){
                this.soyvicr.pasoEncuesta++;
                this.soyvicr.permisoGlobal=true;
                Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                encuesta.putExtra("idreal","0");
                this.Myactividad.startActivity(encuesta);
                this.Myactividad.finish();
            }


        } catch (JSONException e) {}

    }

    /**
     * Validates the current step, saves its values into the shared objects, and either advances by
     * restarting `Encuesta`, shows a failure toast, or opens the email reminder. It is called from
     * the screen's next action and directly from list, image and yes/no taps.
     */
    public void ManagerClick(){
        // The dialog is built on every call, but it is only filled and shown in step 4.
        final Dialog alertamail = new Dialog(Myactividad);
        mensajeFallo=this.Myactividad.getString(R.string.fallo_generico);
        boolean condicion=true;
        boolean correoalerta=false;
        if(pasoSS.equals("1")){//1
            try {
                if(JOEST.getString("solicitarticketest").equals("1")){
                    if(ET_Generic2.getText().length()==0)
                        condicion=false;
                }
                if(JOEST.getString("solicitarimporteest").equals("1")){
                    if(ET_Generic3.getText().length()==0)
                        condicion=false;
                }
                if(JOEST.getString("pedirnumerosecretoest").equals("1")){
                    if(ET_Generic1.getText().length()!=0){
                        // The typed secret is hashed with `md5` and compared with each employee's
                        // stored hash. On a match, `S_checkID` returns "id_name", and the split on
                        // "_" gives the id and the name, so "7_Nombre" yields `idemp` "7" and
                        // `nombreemp` "Nombre".
                        String emprpaso2=md5(ET_Generic1.getText().toString());
                        if(checkID(emprpaso2)){
                            String[] ENTRADA=S_checkID(emprpaso2).split("_");
                            this.soyvicr.JOticket.put("idemp",ENTRADA[0]);
                            this.soyvicr.JOticket.put("nombreemp",ENTRADA[1]);
                        }else{
                            condicion=false;
                            mensajeFallo=this.Myactividad.getString(R.string.no_id);
                        }
                    }else{
                        condicion=false;
                        mensajeFallo=this.Myactividad.getString(R.string.fallo_numero_secreto);
                    }

                }
                // Ticket and amount are saved into `JOticket` even when validation fails, so they
                // are kept for the next attempt and for the save payload.
                soyvicr.JOticket.put("importeticket",ET_Generic3.getText().toString());
                soyvicr.JOticket.put("ticket",ET_Generic2.getText().toString());

            } catch (JSONException e) {}

        }else if(pasoSS.equals("3")){// paso 3
            // Step 3 fails only when both the text field and the gallery choice are empty. A typed
            // name gives answer "0" plus the text. A gallery choice overrides it, clearing the
            // text and using the chosen value.
            if(ET_Generic1.getText().length()==0&&this.GAR.valor.equals("")){
                condicion=false;
            }else{
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                    this.ValorRespuesta="0";
                }
                if(GAR!=null&&!this.GAR.valor.equals("")){
                    this.ValorOtro="";
                    this.ValorRespuesta=this.GAR.valor;
                }
                try {
                    soyvicr.JOAtiende.put("otroempleado", this.ValorOtro);
                    soyvicr.JOAtiende.put("seleccionadoempleado", this.ValorRespuesta);
                } catch (Exception e) {}
            }

        }else if(this.pasoSS.equals("4")){
            // Step 4 checks the contact data by `modoemailcelest`. "1" needs a valid email, "2"
            // needs a cell phone, "3" needs at least one of them with any email valid, and "4"
            // needs both. Each failing check overwrites `mensajeFallo`, so the last failing rule
            // decides the toast.
            JsonGETER GET=new JsonGETER();
            GET.setJson(this.JOEST);
            alertamail.setTitle("Aviso");
            alertamail.setContentView(R.layout.dialog_email);
            alertamail.setCanceledOnTouchOutside(true);
            TextView TV_aviso=(TextView)alertamail.findViewById(R.id.tv_avisotitulo);
            TextView TV_cancelar=(TextView)alertamail.findViewById(R.id.TV_Cancelar);
            TextView TV_ok=(TextView)alertamail.findViewById(R.id.TV_OK);
            try {
                // A non-empty reminder message enables the prompt shown further down when the
                // email is left empty.
                if(this.JOEST.has("emailrequeridomensajeest")&&!this.JOEST.getString("emailrequeridomensajeest").equals("")){
                    try {
                        TV_aviso.setText(this.JOEST.getString("emailrequeridomensajeest"));
                    } catch (Exception e) {}
                    correoalerta=true;
                }
            } catch (Exception e) {}
            TV_cancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertamail.dismiss();
                }
            });
            // Confirming the reminder advances to the next step and counts the step as answered,
            // just as a normal success would.
            TV_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    soyvicr.pasoEncuesta++;
                    soyvicr.contadorcontestadas++;
                    alertamail.dismiss();
                    Intent encuesta=new Intent(Encuestador.this.Myactividad,Encuesta.class);
                    soyvicr.permisoGlobal=true;
                    encuesta.putExtra("idreal","0");
                    Encuestador.this.Myactividad.startActivity(encuesta);
                    Encuestador.this.Myactividad.finish();
                }
            });
            if(GET.GETTER("modoemailcelest").equals("1")){//email requerido
                if(ET_Generic2.getText().length()==0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.fallo_email);
                }else if(!this.checkEmail(ET_Generic2.getText().toString())){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
                }
            }
            if(GET.GETTER("modoemailcelest").equals("2")){//celular requerido
                if(ET_Generic3.getText().length()==0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.fallo_telefono);
                }
            }
            if(GET.GETTER("modoemailcelest").equals("3")){// por lo menos uno
                if(ET_Generic3.getText().length()==0&&ET_Generic2.getText().length()==0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.por_lo_menos_1);
                }else if(!this.checkEmail(ET_Generic2.getText().toString())&&ET_Generic2.getText().length()>0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
                }
            }

            if(GET.GETTER("modoemailcelest").equals("4")){// los dos
                if(ET_Generic3.getText().length()==0||ET_Generic2.getText().length()==0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.los_dos_campos);
                }else if(!this.checkEmail(ET_Generic2.getText().toString())&&ET_Generic3.getText().length()==0){
                    condicion=false;
                    mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
                }
            }

            // The name becomes required only when the settings ask for it.
            if(GET.GETTER("solicitarnombreest").equals("1")&&ET_Generic1.getText().length()==0){
                condicion=false;
                mensajeFallo=this.Myactividad.getString(R.string.fallo_nombre);
            }

            // Whatever the mode, a non-empty email must still match `checkEmail`.
            if(this.ET_Generic2.getText().length()>0&&!this.checkEmail(this.ET_Generic2.getText().toString())){
                condicion=false;
                mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
            }
            try {
                // Contact values are stored even when invalid, so `paso4` can show them again on
                // return.
                this.soyvicr.JONombre.put("celularcliente", this.ET_Generic3.getText().toString());
                this.soyvicr.JONombre.put("emailcliente", this.ET_Generic2.getText().toString());
                this.soyvicr.JONombre.put("nombrecliente", this.ET_Generic1.getText().toString());
            } catch (Exception e) {}


        }else if(this.pasoSS.equals("5")){
            // Steps 5 and 6 pass only when a row was tapped now or the stored id was preloaded by
            // `Run`.
            if(this.ValorRespuesta.equals("")){
                condicion=false;
                mensajeFallo=this.Myactividad.getString(R.string.fallo_estado);
            }
        }else if(this.pasoSS.equals("6")){
            if(this.ValorRespuesta.equals("")){
                condicion=false;
                mensajeFallo=this.Myactividad.getString(R.string.fallo_municipio);
            }
        }else if(this.pasoSS.equals("7")){
            // Step 7 also accepts a typed neighbourhood in place of a tapped row.
            if(this.ValorRespuesta.equals("")&&this.ET_Generic1.getText().length()==0){
                condicion=false;
                mensajeFallo=this.Myactividad.getString(R.string.fallo_colonia);
            }
        }else if(this.pasoSS.equals("8")){
            // Questions are validated by `Validarespuestas`: mode 1 uses the client list and mode
            // 2 the operator list. The call also stores the answer and evaluates the jump rules.
            condicion=this.Validarespuestas(1);
        }else if(this.pasoSS.equals("9")){

        }else if(this.pasoSS.equals("10")){
            condicion=this.Validarespuestas(2);
        }

        // The typed neighbourhood is saved before any navigation, including when validation fails.
        if(this.pasoSS.equals("7"))
            this.soyvicr.S_colonia=this.ET_Generic1.getText()+"";
        // In step 4, a valid form with an empty email and a configured message opens the reminder
        // instead of advancing. The empty `mensajeFallo` suppresses the failure toast.
        if(this.pasoSS.equals("4")&&condicion&&this.ET_Generic2.getText().length()==0&&correoalerta){
            alertamail.show();
            condicion=false;
            mensajeFallo="";
        }
        if(!this.pasoSS.equals("9")){
            if(condicion&&!this.pasoSS.equals("1")){

                // In step 8, `PreguntaSiguienteOperador` -1 moves to the next client question, and
                // otherwise it jumps to the index a rule picked. Step 10 always moves to the next
                // operator question. Every other step advances `pasoEncuesta`.
                if(paso==8||paso==10) {
                    if(paso==8){
                        if(PreguntaSiguienteOperador==-1)
                            this.soyvicr.pasopregunta++;
                        else
                            this.soyvicr.pasopregunta=PreguntaSiguienteOperador;
                    }else if(paso==10)
                        this.soyvicr.pasopreguntaOperador++;
                }
                else
                    this.soyvicr.pasoEncuesta++;
                // Steps 3 to 7 count toward `contadorcontestadas`, and `ManagerClickBack` lowers
                // it for the same range.
                if(paso>2&&paso<8)
                    this.soyvicr.contadorcontestadas++;
                Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                this.soyvicr.permisoGlobal=true;
                encuesta.putExtra("idreal","0");
                this.Myactividad.startActivity(encuesta);
                this.Myactividad.finish();
            }else if(pasoSS.equals("1")&& condicion){// validacion especial
                UserLog USER=new UserLog(this.Myactividad);
                String datoes= USER.getarchivoes();
                if(!datoes.equals(""))
                    archivoestF(ET_Generic2.getText().toString(),ET_Generic3.getText().toString());
                else{
                    this.soyvicr.pasoEncuesta++;
                    Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                    this.soyvicr.permisoGlobal=true;
                    encuesta.putExtra("idreal","0");
                    this.Myactividad.startActivity(encuesta);
                    this.Myactividad.finish();
                }
            }else if(!mensajeFallo.equals("")){
                Toast.makeText(this.Myactividad,mensajeFallo,Toast.LENGTH_LONG).show();

            }
        }else{
            // A click on the closing step resets the survey and restarts it for the same survey
            // id.
            if(!this.soyvicr.Saveticket.equals(""))
                this.soyvicr.EncuestaCargada=false;
            soyvicr.reiniti();
            Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
            this.soyvicr.permisoGlobal=true;
            encuesta.putExtra("idreal",String.valueOf(this.soyvicr.id_encuesta));
            this.Myactividad.startActivity(encuesta);
            this.Myactividad.finish();
        }
    }

    /**
     * Type 1 gives a numeric keyboard and type 2 a text keyboard. Any other value leaves the field
     * unchanged.
     */
    public void SetET_filtros(EditText ET, int tipo){
        switch (tipo){
            case 1:
                ET.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                ET.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public boolean checkEmail(String email) {
        return email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")&&email.length()>0;
    }

    /**
     * Validates the question at the current index of `PRE` (mode 1) or `PREOPERADOR` (mode 2) by
     * its `tipopre` and `requeridopre`, and stores the answer back into that JSON string. It then
     * checks the jump rules. It relies on `Generador` having set `ET_Generic1`, `Rankin` or `DTP`
     * for the same question. A JSON error returns false.
     */
    public boolean Validarespuestas(int modo){
        JSONArray ENTRADA;
        JSONObject PREGUNTA;
        String tipoaux="";
        boolean valro=false,reglas=false;
        // Cleared on every call so that a jump from an earlier question is never reused.
        PreguntaSiguienteOperador=-1;
        mensajeFallo= this.Myactividad.getString(R.string.fallo_respuesta);
        String retro="0";
        try {
            if(modo==1){
                ENTRADA= new JSONArray(this.soyvicr.PRE);
                PREGUNTA=ENTRADA.getJSONObject(this.soyvicr.pasopregunta);
            }else{
                ENTRADA= new JSONArray(this.soyvicr.PREOPERADOR);
                PREGUNTA=ENTRADA.getJSONObject(this.soyvicr.pasopreguntaOperador);
            }
            String TIPO=PREGUNTA.getString("tipopre");
            String FORZADA=PREGUNTA.getString("requeridopre");
            // The question id is kept for the rules section below, which looks up rules by this
            // id.
            retro=PREGUNTA.getString("idreal");
            tipoaux=TIPO;
            // The answer is valid by default; only the branches below can reject it.
            valro=true;
            // A required type 1 rating fails while the selector is "" or "-1", unless observation
            // text was typed, which makes it pass.
            if(TIPO.equals("1")){//calificacion imagen
                if(FORZADA.equals("1")){
                    tipoaux=TIPO;
                    ValorRespuesta=this.Rankin.valorRankin;
                    ValorOtro=this.ET_Generic1.getText().toString();
                    if(ValorRespuesta.equals("")||ValorRespuesta.equals("-1"))
                        valro=false;
                    if(this.ET_Generic1.getText().length()>0){
                        this.ValorOtro=this.ET_Generic1.getText().toString();
                        valro=true;
                    }
                }
            }
            if(TIPO.equals("1")&&FORZADA.equals("0")){
                ValorRespuesta=this.Rankin.valorRankin;
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                }
            }
            else if (TIPO.equals("2")&&FORZADA.equals("1")&&PREGUNTA.getString("imagentipre").equals("sino")){
                tipoaux="22";
                if(ValorRespuesta.equals("")||ValorRespuesta.equals("-1"))
                    valro=false;
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                    valro=true;
                }
            }
            else if (TIPO.equals("2")&&FORZADA.equals("0")&&PREGUNTA.getString("imagentipre").equals("sino")){
                tipoaux="22";
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                }
            }
            else if (TIPO.equals("2")&&FORZADA.equals("1")&&!PREGUNTA.getString("imagentipre").equals("sino")){
                ValorRespuesta=this.Rankin.valorRankin;
                if(ValorRespuesta.equals("")||ValorRespuesta.equals("-1"))
                    valro=false;
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                    valro=true;
                }
            }
            else if (TIPO.equals("2")&&FORZADA.equals("0")&&!PREGUNTA.getString("imagentipre").equals("sino")){
                ValorRespuesta=this.Rankin.valorRankin;
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                }
            }
            else if (TIPO.equals("3")&&FORZADA.equals("1")){ // seleccion multiple
                if(ValorRespuesta.equals("")||ValorRespuesta.equals("(-123456789)"))
                    valro=false;
                if(this.ET_Generic1.getText().length()>0){
                    this.ValorOtro=this.ET_Generic1.getText().toString();
                    valro=true;
                }
            }
            else if (TIPO.equals("3")&&FORZADA.equals("0")){
                this.ValorOtro=this.ET_Generic1.getText().toString();
            }
            else if (TIPO.equals("4")&&FORZADA.equals("0")){//seleccion multiple otro tipo
                int minimo=Integer.parseInt(PREGUNTA.getString("minimopre"));
                int maximo=Integer.parseInt(PREGUNTA.getString("maximopre"));
                ValorOtro=this.ET_Generic1.getText().toString();
                if(nselectedMultiple<minimo){
                    mensajeFallo="selecciona la menos "+minimo+" opciones";
                    valro=false;
                }
                if(nselectedMultiple>maximo){
                    mensajeFallo="Seleciona maximo "+maximo+" opciones";
                    valro=false;
                }
            }
            else if (TIPO.equals("5")){//campo de texto
                int minimo=Integer.parseInt(PREGUNTA.getString("minimopre"));
                int maximo=Integer.parseInt(PREGUNTA.getString("maximopre"));
                int tipocampo=Integer.parseInt(PREGUNTA.getString("tipocampopre"));
                ValorRespuesta=this.ET_Generic1.getText().toString();
                int tam=this.ET_Generic1.getText().length();
                 if(tipocampo==0&&tam<minimo){
                    mensajeFallo="Al menos "+minimo+" letras";
                     valro=false;
                }else{
                    if(tipocampo==1||tipocampo==2){
                        // Relabelled "512" so `Operador` compares number fields numerically.
                        tipoaux="512";
                        double auxvalor = 0;
                        try {
                            // Text that is not a number counts as 0 in the range check. With a
                            // minimum of 18, both "abc" and "17" fail.
                            auxvalor=Double.parseDouble(ValorRespuesta);
                        }catch (Exception e){}
                        if(auxvalor<minimo){
                            mensajeFallo="Valor minimo "+minimo;
                            valro=false;
                        }
                        else if(auxvalor>maximo){
                            mensajeFallo="Valor maximo "+maximo;
                            valro=false;
                        }
                    }else if(tipocampo==4){
                        if(tam<minimo){
                            mensajeFallo="Al menos "+minimo+" letras";
                            valro=false;
                        }
                        // A required email field must match `checkEmail`. An optional one is
                        // checked only when something was typed.
                        if(FORZADA.equals("1")){
                            if(!this.checkEmail(ValorRespuesta)){
                                mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
                                valro=false;
                            }
                        }else if(ValorRespuesta.length()>0){
                            if(!this.checkEmail(ValorRespuesta)){
                                mensajeFallo=this.Myactividad.getString(R.string.fallo_email_formato);
                                valro=false;
                            }
                        }
                    }
                }

            }
            else if (TIPO.equals("6")&&FORZADA.equals("1")){//numeros
                // Required number fields must have at least `minimopre` characters. On failure
                // `ValorRespuesta` is not updated.
                int minimo=Integer.parseInt(PREGUNTA.getString("minimopre"));
                int tam=this.ET_Generic1.getText().length();
                if(tam<minimo){
                    valro=false;
                    mensajeFallo="Al menos "+minimo+" letras";
                }else {
                    ValorRespuesta=this.ET_Generic1.getText().toString();
                }
            }
            else if (TIPO.equals("6")&&FORZADA.equals("0")){//numeros
                int minimo=Integer.parseInt(PREGUNTA.getString("minimopre"));
                int tam=this.ET_Generic1.getText().length();
                // Optional number fields pass when empty. When empty, `ValorRespuesta` is left as
                // it was.
                if(tam>0){
                    if(this.ET_Generic1.getText().length()<minimo){
                        valro=false;
                        mensajeFallo="Al menos "+minimo+" letras";
                    }else {
                        ValorRespuesta=this.ET_Generic1.getText().toString();
                    }
                }
            }
            else if (TIPO.equals("7")&&FORZADA.equals("1")){//fecha
                int dia=this.DTP.getDayOfMonth();
                // `DatePicker` months start at 0, so one is added. Day 5 of month index 2 in year
                // Y gives the text "Y-03-05".
                int mes=this.DTP.getMonth()+1;
                int año=this.DTP.getYear();
                String D,M;
                if(dia<10)
                    D="0"+dia;
                else
                    D=""+dia;
                if(mes<10)
                    M="0"+mes;
                else
                    M=""+mes;
                String fechas=año+"-"+M+"-"+D;
                // A picked date equal to `fechaeste` (the configured minimum date, or "0000-00-00"
                // when there is none) counts as not answered.
                if(fechas.equals(this.fechaeste)){
                    ValorRespuesta="0000-00-00";
                }
                if(fechas.equals(this.fechaeste)){
                    valro=false;
                    mensajeFallo="Respuesta requerida para continuar";
                }
                else{
                    valro=true;
                    ValorRespuesta=fechas;
                }
                // Month-only pickers always pass and store just "MM-DD", such as "03-05".
                if(escumple){
                    mensajeFallo="";
                    valro=true;
                    ValorRespuesta=""+M+"-"+D;
                }
            }
            else if (TIPO.equals("7")&&FORZADA.equals("0")){//fecha
                valro=true;
                int dia=this.DTP.getDayOfMonth();
                String D;
                String M;
                if(dia<10)
                    D="0"+dia;
                else
                    D=""+dia;
                int mes=this.DTP.getMonth()+1;
                if(mes<10)
                    M="0"+mes;
                else
                    M=""+mes;
                int año=this.DTP.getYear();
                String fechas=año+"-"+M+"-"+D;
                if(fechas.equals(this.fechaeste)){
                    ValorRespuesta="0000-00-00";
                }
                if(escumple){
                    ValorRespuesta=""+M+"-"+D;
                }


            }
            else if (TIPO.equals("-1")){
                valro=true;
            }
            else if (TIPO.equals("8")){
                valro=true;
            }
            // The array is parsed again from the shared string so the answer is written into the
            // current text, then stored back. `CallSave` and `CallLocal` later read `valor`,
            // `opciones` and `otrovalor` from it.
            if (modo == 1) {
                ENTRADA = new JSONArray(this.soyvicr.PRE);
                PREGUNTA = ENTRADA.getJSONObject(this.soyvicr.pasopregunta);
            } else {
                ENTRADA = new JSONArray(this.soyvicr.PREOPERADOR);
                PREGUNTA = ENTRADA.getJSONObject(this.soyvicr.pasopreguntaOperador);
            }
            PREGUNTA.put("otrovalor", this.ValorOtro);
            PREGUNTA.put("valor", this.ValorRespuesta);
            // Type 4 keeps its selection string plus a trailing comma in `opciones` and clears
            // `valor`.
            if (TIPO.equals("4")) {
                PREGUNTA.put("valor", "");
                PREGUNTA.put("opciones", opcionestexto + ",");
            }
            // Type 3 keeps its id plus a comma, so "15" is stored as "15,". `Generador` strips the
            // commas when the question is shown again.
            if (TIPO.equals("3")) {
                PREGUNTA.put("valor", "");
                PREGUNTA.put("opciones", this.ValorRespuesta + ",");

            }
            if (modo == 1) {
                ENTRADA.put(this.soyvicr.pasopregunta, PREGUNTA);
                this.soyvicr.PRE = ENTRADA.toString();
            } else {
                ENTRADA.put(this.soyvicr.pasopreguntaOperador, PREGUNTA);
                this.soyvicr.PREOPERADOR = ENTRADA.toString();
            }
        } catch (JSONException e) {
            // The rules below still run after a JSON failure, using whatever question id was read
            // before it.
            valro=false;
        }

        //------------------------------ REGLAS ---------------------------------------------

        try {
            // `REGLAS` is parsed several times so each `ArrayEngine` works on its own copy.
            // `RULES` holds every rule for this question, and `COMPEXT` is a single lookup that
            // only decides whether any rule with a comparator exists.
            ArrayEngine REGLAS=new ArrayEngine(new JSONArray(this.soyvicr.REGLAS));
            ArrayEngine REGLAS2=new ArrayEngine(new JSONArray(this.soyvicr.REGLAS));
            ArrayEngine PREGUNTAS1=new ArrayEngine(new JSONArray(this.soyvicr.PRE));
            ArrayEngine PREGUNTAS2=new ArrayEngine(new JSONArray(this.soyvicr.PREOPERADOR));

            JSONArray RULES=REGLAS2.findNodeS(retro,"ipreguntacpre");
            JSONObject COMPEXT=REGLAS.findNode(retro,"ipreguntacpre");
            if(COMPEXT.has("comparador1cpre")){
                String OP=COMPEXT.getString("comparador1cpre");
                String VAL=COMPEXT.getString("valor1cpre");
                // `Operador` tries the rules in order, and the first match gives the destination
                // question id.
                JSONObject REGLA=Operador(tipoaux, ValorRespuesta, OP, VAL, retro,RULES);
                reglas = REGLA.getString("respuesta").equals("true");
                if(reglas){
                    // The entry records the question that jumped (`idretro`), the target
                    // (`iddestino`) and the index to return to (`positionback`).
                    // `ManagerClickBack` uses it so that "back" undoes the jump instead of
                    // stepping to the previous index.
                    JSONObject OBJREGLA=new JSONObject();
                    OBJREGLA.put("idretro",retro);
                    OBJREGLA.put("iddestino",REGLA.getString("destino"));
                    PreguntaSiguienteOperador=PREGUNTAS1.findNodePosition(REGLA.getString("destino"),"idreal");
                    // In operator mode, a destination found among the client questions moves the
                    // survey to the client question step and its index, and marks the entry with
                    // `arreglooperador`. Otherwise the destination is searched for among the
                    // operator questions.
                    if(modo==2&&PreguntaSiguienteOperador>-1){
                        this.soyvicr.pasoEncuesta=this.soyvicr.id_posicionEncuesta_usuario;
                        this.soyvicr.pasopregunta=PreguntaSiguienteOperador;
                        OBJREGLA.put("positionback",this.soyvicr.pasopreguntaOperador);
                        OBJREGLA.put("arreglooperador","1");
                    } else if(modo==2&&PreguntaSiguienteOperador==-1){
                        PreguntaSiguienteOperador=PREGUNTAS2.findNodePosition(REGLA.getString("destino"),"idreal");
                        OBJREGLA.put("positionback",this.soyvicr.pasopreguntaOperador);
                    }else if(modo==1)
                        OBJREGLA.put("positionback",this.soyvicr.pasopregunta);
                    ArrayEngine REGLASESO=new ArrayEngine(this.soyvicr.JAretroseso);
                    int positionREGLAS=REGLASESO.findNodePosition(retro,"idretro");
                    // There is at most one entry per jumping question: an existing entry for the
                    // same `idretro` is replaced and a new one is appended.
                    if(positionREGLAS==-1)
                        this.soyvicr.JAretroseso.put(OBJREGLA);
                    else
                        this.soyvicr.JAretroseso.put(positionREGLAS,OBJREGLA);

                }
            }
        } catch (JSONException e) {e.printStackTrace();}

        return valro;
    }

    /**
     * Compares two answers for the ordered operators. Type "6" compares numbers, so "9" against
     * "10" with "<" is true. Other types compare text ignoring case, where "9" sorts after "10".
     * An unknown operator gives false, and a non-number in type 6 throws, which the caller's
     * per-rule catch absorbs.
     */
    public boolean comparador(String origen,String nuevo,String comp,String tipo){
        boolean respuesta=false;
        //numeros (tipo 6) por su valor, no como texto
        int orden=tipo.equals("6")?Double.compare(Double.parseDouble(origen),Double.parseDouble(nuevo)):origen.compareToIgnoreCase(nuevo);
        if(comp.equals(">")){
            if(orden>0)
                respuesta=true;
        }if(comp.equals(">=")){
            if(orden>0||orden==0)
                respuesta=true;
        }if(comp.equals("<=")){
            if(orden<0||orden==0)
                respuesta=true;
        }if(comp.equals("<")){
            if(orden<0)
                respuesta=true;
        }
        return respuesta;
    }
    /**
     * Returns `destino` and `respuesta`, with defaults "" and "false", after testing each rule in
     * `REGLAS` against the answer. If no rule matches, it also removes this question's entry from
     * `JAretroseso` so a later "back" does not follow an old jump.
     */
    public JSONObject Operador(String tipo,String valor,String operador,String objetivo,String ipregunta,JSONArray REGLAS){
        JSONObject REST=new JSONObject();
        boolean respuesta=false;
        int TAMANIO=REGLAS.length();
        try {REST.put("destino","");REST.put("respuesta","false");} catch (Exception e) {}
        for(int xx=1;xx<=TAMANIO;xx++){
            try {
                JSONObject ITEM=REGLAS.getJSONObject(xx-1);
                String operadorlocal=ITEM.getString("comparador1cpre");
                String objetivolocal=ITEM.getString("valor1cpre");
                // Ratings, yes/no, single-select, numeric text fields and dates are compared as
                // numbers. The operator "1" behaves like "=".
                if(tipo.equals("22")||tipo.equals("1")||tipo.equals("2")||tipo.equals("7")||tipo.equals("512")||tipo.equals("3")){
                    double actual=0,objetivos=0;
                        if(tipo.equals("7")){
                            Cronos CR=new Cronos(this.Myactividad);
                            // Dates are normalised by `Cronos` and their dashes removed, so
                            // yyyy-MM-dd becomes the integer yyyyMMdd, whose numeric order matches
                            // calendar order.
                            String fecha_front=CR.normalizaFecha(valor);
                            String fecha_back=objetivolocal.replace("-","");
                            actual=Integer.parseInt(fecha_front.replace("-", ""));
                            objetivos=Integer.parseInt(fecha_back);

                        }else{
                            actual=Double.parseDouble(valor);
                            objetivos=Double.parseDouble(objetivolocal);
                        }
                        if((operadorlocal.equals("=")&&actual==objetivos)
                            ||(operadorlocal.equals("!=")&&actual!=objetivos)
                            ||(operadorlocal.equals("<=")&&actual<=objetivos)
                            ||(operadorlocal.equals(">=")&&actual>=objetivos)
                            ||(operadorlocal.equals("<")&&actual<objetivos)
                            ||(operadorlocal.equals(">")&&actual>objetivos)
                            ||(operadorlocal.equals("1")&&actual==objetivos))
                            respuesta=true;


                }
                else if(tipo.equals("5")||tipo.equals("6")){
                    // Text and number fields use exact string equality for "=" and "!=", and
                    // `comparador` for the ordered operators.
                    if((operadorlocal.equals("=")&&valor.equals(objetivolocal))
                            ||(operadorlocal.equals("!=")&&!valor.equals(objetivolocal))
                            ||(operadorlocal.equals("<=")&&comparador(valor,objetivolocal,"<=",tipo))
                            ||(operadorlocal.equals(">=")&&comparador(valor,objetivolocal,">=",tipo))
                            ||(operadorlocal.equals("<")&&comparador(valor,objetivolocal,"<",tipo))
                            ||(operadorlocal.equals(">")&&comparador(valor,objetivolocal,">",tipo))
                            )
                        respuesta=true;
                }
                else if(tipo.equals("4")){
                    // A type 4 rule matches when `opcionestexto` contains the target followed by a
                    // comma.
                    String opcion=objetivolocal+",";
                    int isselected=this.opcionestexto.indexOf(opcion);
                    if(isselected!=-1)
                        respuesta=true;
                }
                if(respuesta){
                    REST.put("destino",ITEM.getString("ipreguntadestinocpre"));
                    REST.put("respuesta","true");
                    // Pushing the counter past any realistic rule count ends the loop, so the
                    // first matching rule wins.
                    xx=10000;//escape
                }
            }catch (Exception e){}
        }
        if(!respuesta){
            ArrayEngine ARine=new ArrayEngine(this.soyvicr.JAretroseso);
            int position=ARine.findNodePosition(ipregunta,"idretro");
            if(position>-1)
                this.soyvicr.JAretroseso.remove(position);
        }
        return REST;
    }

    /**
     * Shows the client question at `pasopregunta` while the index is below `npreguntas`. Past the
     * end it advances to the next survey step, so a rule jump beyond the last question simply ends
     * this step.
     */
    public void ManejadorPreguntas(){
        try {
            JSONArray PREGUNTAS= new JSONArray(this.soyvicr.PRE);
            if(this.soyvicr.pasopregunta<this.soyvicr.npreguntas)
                Generador(PREGUNTAS.getJSONObject(this.soyvicr.pasopregunta),1);
            else{
                this.soyvicr.pasoEncuesta++;
                Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                this.soyvicr.permisoGlobal=true;
                encuesta.putExtra("idreal","0");
                this.Myactividad.startActivity(encuesta);
                this.Myactividad.finish();
            }
        } catch (JSONException e) {}
    }

    /**
     * Same as `ManejadorPreguntas` for the operator list, using its own index and count.
     */
    public void ManejadorPreguntasOperador(){
        try {
            JSONArray PREGUNTAS= new JSONArray(this.soyvicr.PREOPERADOR);
            if(this.soyvicr.pasopreguntaOperador<this.soyvicr.npreguntasOperador)
                Generador(PREGUNTAS.getJSONObject(this.soyvicr.pasopreguntaOperador),2);
            else{
                this.soyvicr.pasoEncuesta++;
                Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
                this.soyvicr.permisoGlobal=true;
                encuesta.putExtra("idreal","0");
                this.Myactividad.startActivity(encuesta);
                this.Myactividad.finish();
            }
        } catch (JSONException e) {}
    }

    /**
     * Moves one position backward and restarts `Encuesta` with the current survey id.
     */
    public void ManagerClickBack(){

        // For client questions it first looks for a `JAretroseso` entry whose destination is the
        // current question. For example, if question 2 jumped to index 6, "back" from 6 returns to
        // index 2 instead of 5.
        if(this.paso==8){// pregunta cliente

            int positionone=0;
            JSONObject infocta=null;
            JSONObject pregunta=null;
            ArrayEngine Controlador=new ArrayEngine(this.soyvicr.JAretroseso);
            ArrayEngine ControladorSoyvic=new ArrayEngine(this.soyvicr.JAretroseso);
            try {
                JSONArray PREGUNTAS= new JSONArray(this.soyvicr.PRE);
                pregunta=PREGUNTAS.getJSONObject(this.soyvicr.pasopregunta);
                positionone=Controlador.findNodePosition(pregunta.getString("idreal"),"iddestino");
                infocta=ControladorSoyvic.findNode(pregunta.getString("idreal"),"iddestino");

            }catch (Exception e){}
            if(positionone>-1) {
                try {
                    // Entries created by an operator jump carry `arreglooperador`, and for them
                    // `pasopregunta` is left unchanged.
                    if (!infocta.has("arreglooperador")) {
                        JSONObject destino = Controlador.findNode(pregunta.getString("idreal"), "iddestino");
                        this.soyvicr.pasopregunta = Integer.parseInt(destino.getString("positionback"));
                    }
                }catch (Exception e){}
            }
            else{
                // Without a jump entry the index drops by one. Reaching -1 leaves the question
                // step for the previous survey step.
                this.soyvicr.pasopregunta--;
                if(this.soyvicr.pasopregunta==-1)
                    this.soyvicr.pasoEncuesta--;
            }
        }else if(this.paso==10){//operador
            // Operator questions never use jump entries: the index drops by one and leaves the
            // step at -1.
            this.soyvicr.pasopreguntaOperador--;
            if(this.soyvicr.pasopreguntaOperador==-1)
                this.soyvicr.pasoEncuesta--;
        }else{
            this.soyvicr.pasoEncuesta--;
        }
        // Undoes the answered-count increment that `ManagerClick` makes for steps 3 to 7.
        if(paso>2&&paso<8)
            this.soyvicr.contadorcontestadas--;
        Intent encuesta=new Intent(this.Myactividad,Encuesta.class);
        soyvicr.permisoGlobal=true;
        encuesta.putExtra("idreal",String.valueOf(this.soyvicr.id_encuesta));
        this.Myactividad.startActivity(encuesta);
        this.Myactividad.finish();
    }

    /**
     * Builds the view for one question by `tipopre` and points `ET_Generic1`, `Rankin` or `DTP` at
     * its controls for `Validarespuestas`. A saved `valor` is restored, and "-1" marks a question
     * with no saved answer.
     */
    private void Generador(JSONObject item,int modo) throws JSONException {
        JsonGETER GET=new JsonGETER();
        GET.setJson(item);
        View itemview =null;
        String tipo=item.getString("tipopre");
        String idreal=item.getString("idreal");
        Log.i("item en respuestas", modo + "__" + item.toString());
        //  -------------------------------------   CALIFAICON IMAGEN ....................
        String val="-1";
        if(item.has("valor")&&!item.getString("valor").equals(""))
            val=item.getString("valor");
        // Type 1 draws numbered ratings up to `maximopre`. The observation field is shown only
        // when `labelotropre` is set, and `StartDrawNumbers` is told whether that field is hidden.
        if(tipo.equals("1")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_calificacion_imagen_linea,null);
            int maximo= Integer.parseInt(GET.GETTER("maximopre"));
            LinearLayout LL_rankin= (LinearLayout) itemview.findViewById(R.id.LL_rankin);
            EditText ET_Generic1=(EditText)itemview.findViewById(R.id.ET_observaciones);
            this.ET_Generic1 =ET_Generic1;
            this.Rankin=new RakinSelector(this.Myactividad,LL_rankin,0,0,modo);
            this.Rankin.Colored(soyvicr.color2barrasest);
            this.Rankin.id=idreal;
            this.LL_contenido.addView(itemview);
            if(GET.GETTER("labelotropre").equals("")){
                ET_Generic1.setVisibility(View.GONE);
                this.Rankin.StartDrawNumbers(maximo, Integer.parseInt(val),true,ET_Generic1);
            }else{
                ET_Generic1.setHint(GET.GETTER("labelotropre"));
                ET_Generic1.setText(GET.GETTER("otrovalor"));
                this.Rankin.StartDrawNumbers(maximo, Integer.parseInt(val),false,ET_Generic1);
            }

        }
        //  -------------------------------------   OPCION MULTIPLE ....................
        else if(tipo.equals("2")){
            int maximo=0;String selc=item.getString("selecciontipre");

            // `selecciontipre` "0" draws a row of `totalopcionestipre` icons. The image name
            // selects the active and inactive drawables, and unknown names use the default for
            // both.
            if(selc.equals("0")) {
                itemview = LayoutInflater.from(this.Myactividad).inflate(R.layout.item_calificacion_imagen_linea, null);
                EditText ET_Generic1 = (EditText) itemview.findViewById(R.id.ET_observaciones);
                this.ET_Generic1 = ET_Generic1;
                int ACTIVA=R.drawable.ic_sino0;
                int INACTIVA=R.drawable.ic_sino0;
                String imagen=item.getString("imagentipre");
                if(imagen.equals("mano")){
                    ACTIVA=R.drawable.ic_mano1;
                    INACTIVA=R.drawable.ic_mano0;
                }else if(imagen.equals("estrella")){
                    ACTIVA=R.drawable.ic_estrella1;
                    INACTIVA=R.drawable.ic_estrella0;
                }
                else if(imagen.equals("trofeo")){
                    ACTIVA=R.drawable.ic_trofeo1;
                    INACTIVA=R.drawable.ic_trofeo0;
                }
                else if(imagen.equals("paloma")){
                    ACTIVA=R.drawable.ic_paloma1;
                    INACTIVA=R.drawable.ic_sino0_1x;
                }
                else if(imagen.equals("carita")){
                    ACTIVA=R.drawable.ic_carita1;
                    INACTIVA=R.drawable.ic_carita0;
                }
                else if(imagen.equals("corazon")){
                    ACTIVA=R.drawable.ic_corazon1;
                    INACTIVA=R.drawable.ic_corazon0;
                }
                maximo=Integer.parseInt(item.getString("totalopcionestipre"));
                LinearLayout LL_rankin= (LinearLayout) itemview.findViewById(R.id.LL_rankin);
                this.Rankin=new RakinSelector(this.Myactividad,LL_rankin,INACTIVA,ACTIVA,modo);
                this.Rankin.id=idreal;
                this.Rankin.Colored(soyvicr.color2barrasest);
                // The selector is told whether the free-text field is absent (true) or shown
                // (false).
                if(GET.GETTER("otropre").equals("0")){
                    ET_Generic1.setVisibility(View.INVISIBLE);
                    this.Rankin.StartDraw(maximo, Integer.parseInt(val),true);
                }else{
                    ET_Generic1.setHint(GET.GETTER("labelotropre"));
                    ET_Generic1.setText(GET.GETTER("otrovalor"));
                    this.Rankin.StartDraw(maximo, Integer.parseInt(val),false);
                }
            }else{
                boolean sinotro=true;
                String imagen=item.getString("imagentipre");
                // A yes/no question uses two images and gets its answer from `selector_si_no`, not
                // from the rating selector.
                if(imagen.equals("sino")) {
                    itemview = LayoutInflater.from(this.Myactividad).inflate(R.layout.item_calificacion_imagen, null);
                    EditText ET_Generic1 = (EditText) itemview.findViewById(R.id.ET_observaciones);
                    this.ET_Generic1 = ET_Generic1;
                    ImageView IV_si=(ImageView)itemview.findViewById(R.id.IV_si);
                    ImageView IV_no=(ImageView)itemview.findViewById(R.id.IV_no);
                    // Preloads the saved answer, or "-1" when none exists, which
                    // `Validarespuestas` treats as unanswered for required questions.
                    this.ValorRespuesta=val;
                    if(GET.GETTER("otropre").equals("0")){
                        ET_Generic1.setVisibility(View.INVISIBLE);
                        // Without a text field, `edita` is false, so a tap on yes or no submits at
                        // once through `ManagerClick`.
                        selector_si_no(IV_si, IV_no, ET_Generic1, false, Integer.parseInt(val));
                    }else{
                        ET_Generic1.setHint(GET.GETTER("labelotropre"));
                        ET_Generic1.setText(GET.GETTER("otrovalor"));
                        selector_si_no(IV_si, IV_no, ET_Generic1, true, Integer.parseInt(val));
                    }

                }else if(imagen.equals("caras")){
                    itemview= LayoutInflater.from(this.Myactividad).inflate(R.layout.item_calificacion_imagen_linea,null);
                    LinearLayout LL_rankin= (LinearLayout) itemview.findViewById(R.id.LL_rankin);
                    EditText ET_Generic1 =(EditText)itemview.findViewById(R.id.ET_observaciones);
                    if(GET.GETTER("otropre").equals("0")){
                        ET_Generic1.setVisibility(View.GONE);
                    }else{
                        ET_Generic1.setHint(GET.GETTER("labelotropre"));
                        ET_Generic1.setText(GET.GETTER("otrovalor"));
                        sinotro=false;
                    }
                    this.ET_Generic1 =ET_Generic1;
                    this.Rankin=new RakinSelector(this.Myactividad,LL_rankin,0,0,modo);
                    this.Rankin.id=idreal;
                    this.Rankin.Colored(soyvicr.color2barrasest);
                    // Face ratings are drawn by `StartDrawanimo`, which receives the saved value
                    // and whether the text field is absent.
                    this.Rankin.StartDrawanimo(Integer.parseInt(val), sinotro, ET_Generic1);
                }
            }
            LL_contenido.addView(itemview);

        }
        //  -------------------------------------   SELECCION MULRIPLE ....................
        else if(tipo.equals("3")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.seleccion_multiple,null);
            this.LL_contenido.addView(itemview);
            LinearLayout LL_mycontent=(LinearLayout)itemview.findViewById(R.id.LL_mycontent);
            LL_mycontent.setBackgroundColor(Color.parseColor("#33FFFFFF"));
            final ListView LV=(ListView)itemview.findViewById(R.id.LV_contenido);
            EditText ET_Generic1 =(EditText)itemview.findViewById(R.id.ET_observaciones);
            ImageView IV_indi=(ImageView)itemview.findViewById(R.id.IV_incicador);
            this.ET_Generic1 =ET_Generic1;
            String opc=item.getString("opcionesX");
            // The saved `opciones` has a trailing comma, as in "15,", which is removed to get the
            // selected id. A single space is turned into " ," so that it stays a space once the
            // commas are removed.
            String opcsel=item.getString("opciones").equals(" ") ? " ," : item.getString("opciones");
            opcsel=opcsel.replace(",","");
            // The stored marker "-123456789" restores an empty answer.
            if(opcsel.equals("-123456789"))
                ValorRespuesta="";
            else
                ValorRespuesta=opcsel;
            final ContentManager CM=new ContentManager(LV, this.Myactividad.getApplicationContext(), opc, this.Myactividad);
            CM.RunLista(opcsel);
            final boolean campotexto;
            if(GET.GETTER("otropre").equals("0")){
                ET_Generic1.setVisibility(View.GONE);
                campotexto=false;
            }else{
                ET_Generic1.setHint(GET.GETTER("labelotropre"));
                ET_Generic1.setText(GET.GETTER("otrovalor"));
                campotexto=true;
            }
            // A tap records the choice and sets the answer to the item's id. Without a free-text
            // field it submits at once.
            LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject item=(JSONObject)LV.getAdapter().getItem(position);
                    CM.Scontrolador.Votador(item, position);
                    try {
                        ValorRespuesta=item.getString("idreal");
                        if(!campotexto)
                            ManagerClick();
                    } catch (JSONException e) {}

                }
            });
            // With more than four options, an indicator image is shown with an endlessly repeating
            // slide_down animation.
            if(CM.Scontrolador.mData.size()>4){
                IV_indi.setVisibility(View.VISIBLE);
                Animation bounce = AnimationUtils.loadAnimation(this.Myactividad, R.anim.slide_down);
                bounce.setRepeatCount(Animation.INFINITE);
                IV_indi.startAnimation(bounce);

            }
        }
        //  -------------------------------------   SELECCION MULRIPLE OTRO TIPO ....................
        else if(tipo.equals("4")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.seleccion_multiple,null);
            this.LL_contenido.addView(itemview);
            final ListView LV=(ListView)itemview.findViewById(R.id.LV_contenido);
            ImageView IV_indi=(ImageView)itemview.findViewById(R.id.IV_incicador);
            LinearLayout LL_mycontent=(LinearLayout)itemview.findViewById(R.id.LL_mycontent);
            LL_mycontent.setBackgroundColor(Color.parseColor("#33FFFFFF"));
            EditText ET_Generic1 =(EditText)itemview.findViewById(R.id.ET_observaciones);
            this.ET_Generic1 =ET_Generic1;

            String opc=item.getString("opcionesX");
            // The saved selection has its parentheses removed before `RunListaMultiple`. A
            // question without one defaults to "( )", which becomes a single space.
            String opcsel=item.has("opciones") ? item.getString("opciones") : "( )";
            opcsel=opcsel.replace("(","");
            opcsel=opcsel.replace(")","");


            this.CM=new ContentManager(LV, this.Myactividad.getApplicationContext(), opc, this.Myactividad);
            CM.RunListaMultiple(opcsel);
            // The selection text and count are taken right after the list is restored, so a
            // revisited question passes its minimum and maximum checks without new taps.
            opcionestexto=CM.Scontrolador.retJson();
            nselectedMultiple=CM.Scontrolador.Num_labels();
            if(GET.GETTER("otropre").equals("0"))
                ET_Generic1.setVisibility(View.GONE);
            else{
                ET_Generic1.setText(GET.GETTER("otrovalor"));
                ET_Generic1.setHint(GET.GETTER("labelotropre"));
            }
            LV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    JSONObject item=(JSONObject)LV.getAdapter().getItem(position);
                    CM.Scontrolador.VotadorMultiple(item, position);
                    try {
                        // Every tap refreshes the selection text that `Operador` searches and the
                        // count that `Validarespuestas` checks.
                        ValorRespuesta=item.getString("calopc");
                        opcionestexto=CM.Scontrolador.retJson();
                        nselectedMultiple=CM.Scontrolador.Num_labels();
                    } catch (JSONException e) {}

                }
            });
            if(CM.Scontrolador.mData.size()>4){
                IV_indi.setVisibility(View.VISIBLE);
                Animation bounce = AnimationUtils.loadAnimation(this.Myactividad, R.anim.slide_down);
                bounce.setRepeatCount(Animation.INFINITE);
                IV_indi.startAnimation(bounce);

            }


        }
        //  -------------------------------------   CAMPO DE TEXTO ....................
        else if(tipo.equals("5")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_testo_linea,null);
            this.LL_contenido.addView(itemview);
            EditText ET_Generic1 =(EditText)itemview.findViewById(R.id.ET_texto);
            if(!val.equals("-1"))
                ET_Generic1.setText(val);
            this.ET_Generic1 =ET_Generic1;
            // Plain text fields get a length limit of `maximopre`, and a non-numeric maximum
            // leaves the field unlimited.
            if (GET.GETTER("tipocampopre").equals("0")){
                try {
                    int maxdigitos=Integer.parseInt(GET.GETTER("maximopre"));
                    InputFilter[] FilterArray = new InputFilter[1];
                    FilterArray[0] = new InputFilter.LengthFilter(maxdigitos);
                    ET_Generic1.setFilters(FilterArray);
                }catch (Exception e){}
            }
            if (GET.GETTER("tipocampopre").equals("1")){
                // Types 1 and 2 accept signed decimals, 3 uses a phone keyboard, and 4 an email
                // keyboard.
                ET_Generic1.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else if (GET.GETTER("tipocampopre").equals("2")){
                ET_Generic1.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else if (GET.GETTER("tipocampopre").equals("3")){
                ET_Generic1.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            else if (GET.GETTER("tipocampopre").equals("4")){
                ET_Generic1.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            }
        }
        //  -------------------------------------   NUMEROS ....................
        else if(tipo.equals("6")){

            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_testo_linea,null);
            this.LL_contenido.addView(itemview);
            EditText ET_Generic1 =(EditText)itemview.findViewById(R.id.ET_texto);
            try {
                // Number questions limit the input to `maximopre` characters but keep the inflated
                // input type.
                int maxdigitos=Integer.parseInt(GET.GETTER("maximopre"));
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(maxdigitos);
                ET_Generic1.setFilters(FilterArray);
            }catch (Exception e){}
            if(!val.equals("-1"))
                ET_Generic1.setText(val);
            this.ET_Generic1 =ET_Generic1;
        }
        //  -------------------------------------   FECHAS ....................
        else if(tipo.equals("7")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_fecha,null);
            this.LL_contenido.addView(itemview);
            DTP=(DatePicker)itemview.findViewById(R.id.DP_fecha);
            // `fechaeste` is the "not answered" value that `Validarespuestas` compares against:
            // the configured minimum date, or "0000-00-00" when there is none.
            this.fechaeste="0000-00-00";
            if(item.has("minimofechapre")){
                fechaeste=item.getString("minimofechapre");
                String[] fecha=fechaeste.split("-");

                int año =Integer.parseInt(fecha[0]);
                // The picker counts months from 0, so the stored month is reduced by one.
                int mes=Integer.parseInt(fecha[1])-1;
                int dia=Integer.parseInt(fecha[2]);
                DTP.updateDate(año,mes,dia);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                // Strict parsing rejects impossible dates such as month 13 instead of rolling them
                // over; a rejected date only prints a stack trace and leaves the limit unset.
                sdf.setLenient(false);
                try {
                    Date fechaminima=sdf.parse(item.getString("minimofechapre"));
                    DTP.setMinDate(fechaminima.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(item.has("maximofechapre")){

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                sdf.setLenient(false);
                try {
                    Date fechamaxima=sdf.parse(item.getString("maximofechapre"));
                    DTP.setMaxDate(fechamaxima.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
            new DatePickerUtil();
            // `micolor` is a static field, so it has to be set before `setFont` reads it.
            DatePickerUtil.micolor=this.soyvicr.color_texto;
            DatePickerUtil.setFont(this.Myactividad,DTP);
            if(!val.equals("-1")){
                String[] fecha=val.split("-");
                int año=0,mes=0,dia=0;
                // Saved dates come in two shapes. Three parts are yyyy-MM-dd. Two parts are the
                // month-day form stored for month-only pickers, and they are shown with a fixed
                // year.
                if(fecha.length==3){
                    año =Integer.parseInt(fecha[0]);
                    mes=Integer.parseInt(fecha[1])-1;
                    dia=Integer.parseInt(fecha[2]);
                }else{
                    año =2000;
                    mes=Integer.parseInt(fecha[0])-1;
                    dia=Integer.parseInt(fecha[1]);
                }

                DTP.updateDate(año, mes, dia);

            }
            // `otropre` "1" turns the picker into month-and-day only, which `Validarespuestas`
            // then stores as "MM-DD".
            if(item.has("otropre")&&item.getString("otropre").equals("1")){
                escumple=true;
                initMonthPicker(DTP);

            }
        }

        //footer
        else if(tipo.equals("8")){
            itemview=LayoutInflater.from(this.Myactividad).inflate(R.layout.item_info,null);
            this.LL_contenido.addView(itemview);
        }
        // Every layout inflated above has a `TV_titulo`, where the question text is drawn as HTML
        // in the survey text colour.
        if(item.has("preguntapre")){
            TextView titulo=(TextView)itemview.findViewById(R.id.TV_titulo);
            titulo.setText(Html.fromHtml(item.getString("preguntapre")));
            titulo.setTextColor(Color.parseColor(JOEST.getString("color1textoest")));}
    }

    /**
     * Hides the year column of a `DatePicker` and keeps the month visible. From Lollipop on, it
     * finds the columns by the platform's internal ids "month" and "year" inside the picker.
     */
    public void initMonthPicker(DatePicker mDatePicker) {
        int currentYear = mDatePicker.getYear();
        int currentMonth = mDatePicker.getMonth();
        int currentDay = mDatePicker.getDayOfMonth();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int dayf = Resources.getSystem().getIdentifier("day", "id", "android");
            if (dayf != 0) {
                mDatePicker.findViewById(dayf);
            }
            int month = Resources.getSystem().getIdentifier("month", "id", "android");
            if (month != 0) {
                View monthPicker = mDatePicker.findViewById(month);
                if (monthPicker != null) {
                    monthPicker.setVisibility(View.VISIBLE);
                }
            }
            int m_year = Resources.getSystem().getIdentifier("year", "id", "android");
            if (m_year != 0) {
                View yeahPicker = mDatePicker.findViewById(m_year);
                if (yeahPicker != null) {
                    yeahPicker.setVisibility(View.GONE);
                }
            }

        } else {
            // older platforms keep the spinners in private fields
            for (Field datePickerDialogField : mDatePicker.getClass()
                    .getDeclaredFields()) {
                // On older platforms each candidate field name is tried in turn, because the
                // spinners are named differently across versions. The day field is read but not
                // changed.
                if (datePickerDialogField.getName().equals("mDayPicker")
                        || datePickerDialogField.getName().equals(
                        "mDaySpinner")) {
                    datePickerDialogField.setAccessible(true);
                    try {
                        datePickerDialogField.get(mDatePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
                if (datePickerDialogField.getName().equals("mMonthPicker")
                        || datePickerDialogField.getName().equals(
                        "mMonthSpinner")) {
                    datePickerDialogField.setAccessible(true);
                    Object monthPicker = null;
                    try {
                        monthPicker = datePickerDialogField
                                .get(mDatePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) monthPicker).setVisibility(View.VISIBLE);
                }
                if (datePickerDialogField.getName().equals("mYearPicker")
                        || datePickerDialogField.getName().equals(
                        "mYearSpinner")) {
                    datePickerDialogField.setAccessible(true);
                    Object yearPicker = null;
                    try {
                        yearPicker = datePickerDialogField.get(mDatePicker);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    ((View) yearPicker).setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Wires the yes and no images of a yes/no question. Both are tinted with the secondary bar
     * colour, and a saved position of 1 shows "no" selected while any other non-negative value
     * shows "yes", matching the values the taps store.
     */
    private void selector_si_no(final ImageView IV_s, final ImageView IV_n, final EditText et, final boolean edita, int position){
        String colorset=soyvicr.color2barrasest;
        IV_n.setColorFilter(Color.parseColor(colorset), PorterDuff.Mode.MULTIPLY);
        IV_s.setColorFilter(Color.parseColor(colorset), PorterDuff.Mode.MULTIPLY);
        if(position>-1){
            if(position==1)
                IV_n.setImageResource(R.drawable.ic_sino1_0);
            else
                IV_s.setImageResource(R.drawable.ic_sino1_1);
        }
        IV_s.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IV_s.setImageResource(R.drawable.ic_sino1_1);
                IV_n.setImageResource(R.drawable.ic_sino0_0);
                // A yes tap stores "2" and a no tap "1". Without a text field (`edita` false),
                // each tap submits through `ManagerClick`.
                ValorRespuesta="2";
                if(!edita)
                    ManagerClick();
            }
        });
        IV_n.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IV_s.setImageResource(R.drawable.ic_sino0_1);
                IV_n.setImageResource(R.drawable.ic_sino1_0);
                ValorRespuesta="1";
                if(!edita)
                    ManagerClick();
            }
        });
        if(edita)
            et.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if((event!=null&&(event.getKeyCode()==KeyEvent.KEYCODE_ENTER))
                            ||(actionId==EditorInfo.IME_ACTION_DONE))
                    {
                        IV_n.setBackground(null);
                        IV_s.setBackground(null);
                        // Confirming typed text replaces the yes/no value with that text and
                        // clears both image backgrounds.
                        ValorRespuesta=et.getText().toString();
                    }
                    return false;
                }
            });
    }

    /**
     * Scans every employee in `soyvicr.EMP` and returns true if any stored secret hash equals the
     * given one. Unreadable data gives false.
     */
    private boolean checkID(String ID){
        JSONArray EMPLEADOS;
        try {
            EMPLEADOS=new JSONArray(this.soyvicr.EMP);
            boolean verifi = false;
            for(int xx=0;xx<EMPLEADOS.length();xx++){
                JSONObject DATA=EMPLEADOS.getJSONObject(xx);
                if(ID.equals(DATA.getString("numerosecretoemp")))
                    verifi=true;

            }
            return verifi;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * Returns "idreal_nombreemp" of the last employee whose hash matches. No match gives "_", and
     * unreadable data gives "0_ ", so callers check `checkID` first.
     */
    private String S_checkID(String ID){
        JSONArray EMPLEADOS;
        String VALOR="_";
        try {
            EMPLEADOS=new JSONArray(this.soyvicr.EMP);
            for(int xx=0;xx<EMPLEADOS.length();xx++){
                JSONObject DATA=EMPLEADOS.getJSONObject(xx);
                if(ID.equals(DATA.getString("numerosecretoemp"))){
                    VALOR=DATA.getString("idreal")+"_"+DATA.getString("nombreemp");
                }
            }
            return VALOR;
        } catch (Exception e) {
            return "0_ ";
        }
    }

    /**
     * Produces the lowercase hexadecimal MD5 of the string's bytes in the platform default
     * charset: 16 bytes become 32 characters.
     */
    public static String md5(String input) {

        try {

        MessageDigest digest = MessageDigest.getInstance("MD5");

        digest.update(input.getBytes());

        //Converts message digest value in base 16 (hex), two digits per byte
        byte[] bytes = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (int xx = 0; xx < bytes.length; xx++) {
            // Masking with 0xff turns negative bytes into 0 to 255, and the padding loop makes a
            // byte such as 0x0a appear as "0a", not "a".
            String hex = Integer.toHexString(bytes[xx] & 0xff);
            while (hex.length() < 2)
                hex = "0" + hex;
            hexString.append(hex);
        }
        return hexString.toString();

        } catch (NoSuchAlgorithmException e) {

        e.printStackTrace();
        return input.replaceAll("[.:/,%?#&amp;=]", "");

        }
    }

    /**
     * Sends every answer to the server as one POST. Argument 2 adds `completa=0` to the URL and
     * resets the survey whatever the outcome. Argument 1 resets only on a redirect or promotion
     * response. A non-cancelable spinner is shown until a reply, an error, or an early JSON
     * failure.
     */
    public void CallSave(final int tipo) {
        final ProgressDialog progress = new ProgressDialog(this.Myactividad);
        try {
            progress.setMessage("Espere un momento . . .");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            progress.show();
            JSONObject encuestaOpera = new JSONObject(this.soyvicr.ENC);
            JSONObject datosEST = new JSONObject();
            datosEST.put("idreal", encuestaOpera.getString("idreal"));

            JSONObject JOdiccColonia = new JSONObject();
            JOdiccColonia.put("icolonia", this.soyvicr.id_colonia);
            JOdiccColonia.put("iestado", this.soyvicr.id_estado);
            JOdiccColonia.put("imunicipio", this.soyvicr.id_municipio);
            JOdiccColonia.put("otraColonia", this.soyvicr.S_colonia);

            JSONArray DATOSrespuestas = new JSONArray();
            ArrayEngine AE = new ArrayEngine(null);
            JSONArray DATOSrespuestasOP = new JSONArray(this.soyvicr.PREOPERADOR);
            JSONArray DATOSrespuestasCL = new JSONArray(this.soyvicr.PRE);
            // Operator and client answers are merged into one list by `MixJsonArray`, and each
            // entry is cut down to id, value, options and extra text.
            JSONArray UNIDO = AE.MixJsonArray(DATOSrespuestasOP, DATOSrespuestasCL);
            int maximo = UNIDO.length() - 1;
            for (int xx = 0; xx <= maximo; xx++) {
                JSONObject DATOSITEM = UNIDO.getJSONObject(xx);// itera las preguntas
                JSONObject RES = new JSONObject();
                RES.put("idreal", DATOSITEM.getString("idreal"));
                // Every question needs a `valor` key. One that `Validarespuestas` never stored
                // makes this throw, which ends in the "could not save" toast.
                RES.put("valor", DATOSITEM.getString("valor"));
                if (DATOSITEM.has("opciones"))
                    RES.put("opciones", DATOSITEM.getString("opciones"));
                if (DATOSITEM.has("otrovalor"))
                    RES.put("otrovalor", DATOSITEM.getString("otrovalor"));
                else
                    RES.put("otrovalor", "");
                DATOSrespuestas.put(RES);
            }
            String DATAMAS = DATOSrespuestas.toString().replace(":", "=");
            DATAMAS = DATAMAS.replace("[", "(");
            DATAMAS = DATAMAS.replace("]", ");");
            DATAMAS = DATAMAS.replace("]", ");");
            DATAMAS = DATAMAS.replace("\",\"", "\";\"");
            DATAMAS = DATAMAS.replace("\"", "");
            DATAMAS = DATAMAS.replace("=;", "='';");

            // The body is assembled as text with `JOticket`, `JOAtiende` and `JONombre` inserted
            // through their `toString`. It is parsed into `JOrequest` below.
            String S_data = "{\"data\" :" +
                    "{\"idest\":" + this.soyvicr.id_encuesta + "," +
                    "\"rt\":" + this.soyvicr.rt + "," +
                    "\"ticket\":" + this.soyvicr.JOticket + "," +
                    "\"atendio\":" + this.soyvicr.JOAtiende + "," +
                    "\"nombre\":" + this.soyvicr.JONombre + "," +
                    "\"enc\":" + datosEST.toString() + "," +
                    "\"pre\":" + DATOSrespuestas.toString() + "," +
                    "\"dicCPest\":" + JOdiccColonia.toString() + "" +
                    "}" +
                    "}";
            // An empty `rt` would produce `"rt":,`, which is not valid JSON, so the key is left
            // out entirely.
            if (this.soyvicr.rt.equals("")) {
                S_data = "{\"data\" :" +
                        "{\"idest\":" + this.soyvicr.id_encuesta + "," +
                        "\"ticket\":" + this.soyvicr.JOticket + "," +
                        "\"atendio\":" + this.soyvicr.JOAtiende + "," +
                        "\"nombre\":" + this.soyvicr.JONombre + "," +
                        "\"enc\":" + datosEST.toString() + "," +
                        "\"pre\":" + DATOSrespuestas.toString() + "," +
                        "\"dicCPest\":" + JOdiccColonia.toString() + "" +
                        "}" +
                        "}";
            }
            Log.e("S_data", S_data);
            JSONObject JOrequest = null;
            try {
                JOrequest = new JSONObject(S_data);
            } catch (Exception e){}


            String finalUrl = "";
            if (tipo == 2)
                finalUrl = "&completa=0";
            Api Parametros = new Api(TypeMode.Debug);
            Log.e("save ticket","----"+this.soyvicr.Saveticket);
            // `Saveticket` is appended to the query string as it stands, so it must already be in
            // query-parameter form.
            String EndPoint = "operacion=guardaEncuesta&tiemporealres=1&plataforma=android&idreal=" + soyvicr.id_encuesta + finalUrl + this.soyvicr.Saveticket+"&rtProceso="+this.soyvicr.rt;
            String url = Parametros.getURL(this.Myactividad, "encuesta", HTTPMethod.Post, EndPoint);
            Log.e("fianl save", url);
            try {
                // The final URL and `Saveticket` also travel inside the body as `super_url` and
                // `super_data`.
                JOrequest.put("super_data", this.soyvicr.Saveticket);
                JOrequest.put("super_url", url);
                Log.e("sincro superurl", JOrequest.toString());
            }catch (Exception e){}
            RequestQueue queue = soyvicr.cola();
            JsonObjectRequest myReq = new JsonObjectRequest(Request.Method.POST, url, JOrequest,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject OBJ) {
                            progress.dismiss();
                            Log.e("respuesta envio", OBJ.toString());
                            interprete MP = new interprete(OBJ);
                            String codigo = MP.getResult("meta", "code");
                            String promosGATE = MP.getResult("response", "pro");
                            String datosPROMOS = MP.getResult("response", "datos");
                            String aleatoriores = MP.getResult("response", "aleatoriores");
                            String idrespuesta = MP.getResult("response", "idrespuesta");
                            String extras=MP.getResult("response", "extras");
                            String pasados =  String.valueOf(Encuestador.this.soyvicr.id_encuesta);
                            // A response carrying `urlRespuesta` in `extras` opens it in
                            // `WebViewActivity` with `plataforma=android` appended and a close
                            // confirmation. The survey is reset before the web page starts.
                            if(!extras.equals("")){
                                try {
                                    JSONObject JOextras=new JSONObject(extras);
                                    if(JOextras.has("urlRespuesta")&&!JOextras.getString("urlRespuesta").equals("")) {
                                            Intent m = new Intent(Encuestador.this.Myactividad, WebViewActivity.class);
                                            soyvicr.permisoGlobal = true;
                                            m.putExtra("url",JOextras.getString("urlRespuesta")+ "&plataforma=android");
                                            m.putExtra("confirmarCerrar", "1");
                                            reserEncuesta();
                                            Encuestador.this.Myactividad.startActivity(m);

                                    }

                                } catch (JSONException e) {}
                            }
                            try {
                                JSONArray PROOS = new JSONArray(promosGATE);
                                // A non-empty promotions list launches `slotmachine` with the
                                // promotions, their data, the survey id and the response ids.
                                // `reserEncuestax` then resets the state without reopening the
                                // survey.
                                if (PROOS.length() > 0) {
                                    Intent m = new Intent(Encuestador.this.Myactividad, slotmachine.class);
                                    soyvicr.permisoGlobal = true;
                                    m.putExtra("promos", promosGATE);
                                    m.putExtra("datos", datosPROMOS);
                                    m.putExtra("idreal", pasados);
                                    m.putExtra("aleatoriores", aleatoriores);
                                    m.putExtra("idrespuesta", idrespuesta);
                                    Encuestador.this.Myactividad.startActivity(m);
                                    reserEncuestax();

                                } else {
                                    // Without promotions, success and failure differ only by a
                                    // toast; with argument 2 both end in a reset.
                                    if (codigo.equals("200")) {
                                        if (tipo == 2)
                                            reserEncuesta();
                                    } else {
                                        Toast toast = Toast.makeText(Encuestador.this.Myactividad, "No se pudo guardar la encuesta", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        if (tipo == 2)
                                            reserEncuesta();
                                    }

                                }
                            } catch (Exception e) {}
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progress.dismiss();
                            System.out.println(error.toString());
                            if (tipo == 2)
                                reserEncuesta();
                        }
                    });
            // The timeout is raised to 30000 ms per attempt, keeping Volley's default retry count
            // and backoff.
            myReq.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(myReq);
        } catch (JSONException e) {
            progress.dismiss();
            Toast toast = Toast.makeText(Encuestador.this.Myactividad, "No se pudo guardar la encuesta", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            if (tipo == 2)
                reserEncuesta();
        }

    }

    /**
     * Builds the same payload as `CallSave` and stores it in the local `encuestas` table with
     * `subida` 1 instead of sending it. The query fragment that `CallSave` would send is kept in
     * `masget` so it can be sent later.
     */
    public void CallLocal(int tipo){
        try {
            JSONObject encuestaOpera = new JSONObject(this.soyvicr.ENC);

            JSONObject datosEST = new JSONObject();
            datosEST.put("idreal", encuestaOpera.getString("idreal"));

            JSONObject JOdiccColonia = new JSONObject();
            JOdiccColonia.put("icolonia", this.soyvicr.id_colonia);
            JOdiccColonia.put("iestado", this.soyvicr.id_estado);
            JOdiccColonia.put("imunicipio", this.soyvicr.id_municipio);
            JOdiccColonia.put("otraColonia", this.soyvicr.S_colonia);

            JSONArray DATOSrespuestas = new JSONArray();
            ArrayEngine AE = new ArrayEngine(null);
            JSONArray DATOSrespuestasOP = new JSONArray(this.soyvicr.PREOPERADOR);
            JSONArray DATOSrespuestasCL = new JSONArray(this.soyvicr.PRE);
            JSONArray UNIDO = AE.MixJsonArray(DATOSrespuestasOP, DATOSrespuestasCL);
            int maximo = UNIDO.length() - 1;
            for (int xx = 0; xx <= maximo; xx++) {
                JSONObject DATOSITEM = UNIDO.getJSONObject(xx);// itera las preguntas
                JSONObject RES = new JSONObject();
                RES.put("idreal", DATOSITEM.getString("idreal"));
                RES.put("valor", DATOSITEM.getString("valor"));
                if (DATOSITEM.has("opciones"))
                    RES.put("opciones", DATOSITEM.getString("opciones"));
                if (DATOSITEM.has("otrovalor"))
                    RES.put("otrovalor", DATOSITEM.getString("otrovalor"));
                else
                    RES.put("otrovalor", "");
                DATOSrespuestas.put(RES);
            }
            String DATAMAS = DATOSrespuestas.toString().replace(":", "=");
            DATAMAS = DATAMAS.replace("[", "(");
            DATAMAS = DATAMAS.replace("]", ");");
            DATAMAS = DATAMAS.replace("]", ");");
            DATAMAS = DATAMAS.replace("\",\"", "\";\"");
            DATAMAS = DATAMAS.replace("\"", "");
            DATAMAS = DATAMAS.replace("=;", "='';");

            // An empty `rt` is replaced by "0" in the shared state itself, so the payload always
            // has a valid `rt` value.
            if(soyvicr.rt.equals(""))
                soyvicr.rt="0";
            String S_data= "{\"data\" :" +
                    "{\"idest\":" + soyvicr.id_encuesta + "," +
                    "\"rt\":" + soyvicr.rt + "," +
                    "\"masget\":\"" + soyvicr.Saveticket + "&rtProceso="+soyvicr.rt+"\"," +
                    "\"ticket\":" + soyvicr.JOticket + "," +
                    "\"atendio\":" + soyvicr.JOAtiende + "," +
                    "\"nombre\":" + soyvicr.JONombre + "," +
                    "\"enc\":" + datosEST.toString() + "," +
                    "\"pre\":" + DATOSrespuestas.toString() + "," +
                    "\"dicCPest\":" + JOdiccColonia.toString() + "" +
                    "}" +
                    "}";
            try {
                new JSONObject(S_data);
            } catch (Exception e){}
            DataBase DB=new DataBase(this.Myactividad);
            // single quotes are doubled so the survey text stays inside its SQL literal
            DB.Add("encuestas","idestablecimiento,jsonencuesta,subida","'"+soyvicr.id_encuesta+"','"+S_data.replace("'", "''")+"',"+1);
        } catch (Exception e) {
            // Any failure is only logged, and the survey is then not stored.
            Log.e("fallo todo", e.toString());
        }
    }

    /**
     * Stops the list's refresh and load-more indicators once a page has been added.
     */
    private void onLoad() {
        this.Mylista.stopRefresh();
        this.Mylista.stopLoadMore();
        this.Mylista.setRefreshTime("");
    }

    @Override
    public void onRefresh() {}


    /**
     * Loads the next page two seconds later on the handler created in `paso7`, so it must not be
     * triggered before `paso7` has run. The existing list manager receives the rows because
     * `paguina` is then above 1.
     */
    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                paguina++;
                ObtenerDatos(Mylista,"estados","operacion=colonias&pagina="+paguina+"&idreal="+soyvicr.id_municipio,soyvicr.id_colonia);
                onLoad();
            }
        }, 2000);
    }

}
