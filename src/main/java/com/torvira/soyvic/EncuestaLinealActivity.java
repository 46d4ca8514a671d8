/*
 * Shows a whole survey on one scrolling screen, checks the answers and hands them on for saving.
 * onCreate calls init, which parses the survey settings and questions held as JSON strings in the
 * application object, adds the contact form through item_paso4 and builds each question view
 * through init_Preguntas and Generador. Listeners on those views write answers into the question
 * objects of JA_PRE, which enviar_respuestas checks before paso9 picks a save path and finencueta
 * opens the thanks screen. Leaving early needs a password that Exitencuesta checks with the
 * server, refreshing the token when needed.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.RakinSelector;
import com.torvira.soyvic.Framework.RefreshToken;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.Framework.utilidades;
import com.torvira.soyvic.JRH_Tools.DatePickerUtil;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.torvira.soyvic.enums.TypeMode;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is shared through the application object appVar: init reads ENC, EST and PRE from it,
 * item_paso4 writes style values back into it that the question views read later, and a successful
 * submit stores the answered questions back into PRE.
 */
public class EncuestaLinealActivity extends AppCompatActivity {

    private Button Boton_enviar;
    private Activity Myactividad;
    private ImageView IV_FONDO;
    private ImageView IV_LOGO;
    private  TextView TV_Gracias;
    private JSONObject JO_ENC=null;
    /**
     * Parsed from appVar.EST in init; it supplies the logo, backgrounds and welcome text, the save
     * mode read in paso9 and the extras that finencueta passes to the thanks screen.
     */
    private JSONObject JO_EST=null;
    /**
     * Question objects parsed from appVar.PRE. Each gets a valor entry, and option questions an
     * opciones entry, that the view listeners update in place; enviar_respuestas serialises this
     * same array back into appVar.PRE.
     */
    private JSONArray JA_PRE=null;
    private ScrollView SCroller;
    private LinearLayout LL_contenido;
    private RunnerActivitie RA;
    private soyvic appVar;
    private TextView TV_privacidad;
    /**
     * Indexed by question position. Generador stores a question's container here only when the
     * question has preguntapre text, and enviar_respuestas colours it to mark a failed answer. It
     * is sized 40 in onCreate, so a question at position 40 or later would throw
     * ArrayIndexOutOfBoundsException.
     */
    private LinearLayout[] Contenedores;
    /**
     * Selector per rating question, at the same index as the question in JA_PRE. Only type 1 and
     * the icon and caras layouts of type 2 fill their slot, and enviar_respuestas reads
     * valorRankin from it.
     */
    private RakinSelector[] Rankin;
    private EditText ET_nombre,ET_mail,ET_cel;
    private TextView TV_cancela;
    /**
     * Container of a question that failed the check; the OK button of the error dialog scrolls to
     * its bottom edge.
     */
    private LinearLayout scrolerror;
    JsonGETER JG;
    /**
     * Created in onCreate with the survey id; paso9 calls it to record and save the answers, and
     * type 5 email answers are checked with its checkEmail.
     */
    private Encuestador Miencuestador;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encuesta_lineal);
        Myactividad=this;
        // Contenedores, Rankin and JG must exist before init runs, because init and the Generador
        // calls it makes fill and read them.
        Contenedores=new LinearLayout[40];
        appVar = (soyvic) getApplication();
        JG=new JsonGETER();
        Rankin=new RakinSelector[40];
        RA=new RunnerActivitie(Myactividad);
        // init runs before TV_cancela is coloured: item_paso4, called inside init, sets
        // appVar.color_texto from the survey settings, and the setTextColor call below reads it.
        init();
        Miencuestador= new Encuestador(Myactividad,0,String.valueOf(appVar.id_encuesta));

        TV_cancela=(TextView)findViewById(R.id.TV_cancela);
        TV_cancela.setTextColor(Color.parseColor(appVar.color_texto));
        SCroller=(ScrollView)findViewById(R.id.SV_scroller);
        // The cancel link does not close the survey by itself; it opens a dialog asking for a
        // password, and only a successful Exitencuesta lets the user out. Tapping outside or on
        // Cancelar just dismisses the dialog.
        TV_cancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog alerta = new Dialog(Myactividad);
                alerta.setTitle("Confirmar");
                alerta.setContentView(R.layout.dialog_elimina_reporta);
                alerta.setCanceledOnTouchOutside(true);
                final EditText ET_pass=(EditText)alerta.findViewById(R.id.ET_pass);
                TextView TV_Cancelar=(TextView)alerta.findViewById(R.id.TV_Cancelar);
                TextView TV_OK=(TextView)alerta.findViewById(R.id.TV_OK);
                UserLog userlog=new UserLog(Myactividad);
                TV_Cancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alerta.dismiss();
                    }
                });
                TV_OK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog stays open while the request runs, so a wrong password can be
                        // retyped; on success Exitencuesta finishes this activity.
                        Exitencuesta(ET_pass.getText().toString());
                    }
                });
                alerta.show();
            }
        });

        // Returning false leaves the event to the ScrollView, so scrolling still works while the
        // soft keyboard is hidden on each move.
        SCroller.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev != null) {
                    if (ev.getAction() == MotionEvent.ACTION_MOVE){
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Oculta el teclado al desplazar
                        if (imm.isAcceptingText()) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    }
                }
                return false;
            }
        });

    }

    private void init() {
        // Every step shares this one try block, so a failure such as a missing key or malformed
        // JSON logs the error and skips the rest, including the contact form, the question views
        // and the send button's listener.
        try {
            JO_ENC=new JSONObject(appVar.ENC);
            JO_EST=new JSONObject(appVar.EST);
            JA_PRE=new JSONArray(appVar.PRE);

            imageSrc imgs=new imageSrc (this.getResources().getDisplayMetrics(), ImageExtractMode.Normal);
            IV_FONDO=(ImageView)findViewById(R.id.IV_background);
            IV_LOGO=(ImageView)findViewById(R.id.IV_logo);
            TV_Gracias=(TextView)findViewById(R.id.TV_Gracias);
            LL_contenido=(LinearLayout)findViewById(R.id.LL_contenido);

            // From here on JG reads the survey settings; Generador uses it for the privacy URL
            // while its own local JsonGETER reads the question.
            JG.setJson(JO_EST);

            TV_Gracias.setText(JG.GETTER("encuestabienvenidaest"));

            String URLIMG=imgs.GET_ImgDiensionABCDE(JO_EST.getString("logoest"));
            Picasso.with(getApplicationContext()).load(URLIMG).into(IV_LOGO);
            // imagen2fondoest wins when it is not empty; otherwise imagenfondoest is used. Both
            // pass through GET_ImgDiensionABCDE before Picasso loads them into the background
            // view.
            if(!JO_EST.getString("imagen2fondoest").equals("")){
                URLIMG=imgs.GET_ImgDiensionABCDE(JO_EST.getString("imagen2fondoest"));
                Picasso.with(getApplicationContext()).load(URLIMG).into(IV_FONDO);
            }else{
                URLIMG=imgs.GET_ImgDiensionABCDE(JO_EST.getString("imagenfondoest"));
                Picasso.with(getApplicationContext()).load(URLIMG).into(IV_FONDO);
            }
            // item_paso4 must run before init_Preguntas because it stores the colours in appVar
            // that Generador applies to every question view.
            item_paso4(JG);
            init_Preguntas();
        }catch (Exception ex){
            Log.e("fallonuevo",ex.toString());
        }
    }

    /**
     * Adds the contact form at the top of LL_contenido and configures it from the survey settings.
     * The fields are found through the activity after addView, which only works once the inflated
     * view is attached. Style values are copied into appVar for later views; permitirnocontestoest
     * must parse as an integer, or the NumberFormatException reaches init's catch and no question
     * view is built.
     */
    private void item_paso4(JsonGETER JG) {
        View MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_paso4_vertical, null);
        LL_contenido.addView(MiInflador);
        ET_nombre=(EditText)Myactividad.findViewById(R.id.ET_nombre);
        ET_mail=(EditText)Myactividad.findViewById(R.id.ET_mail);
        ET_cel=(EditText)Myactividad.findViewById(R.id.ET_cel);

        appVar.color2textoest=JG.GETTER("color2textoest");
        appVar.color_texto=JG.GETTER("color1textoest");
        appVar.permitirnocontestoest=Integer.parseInt(JG.GETTER("permitirnocontestoest"));
        appVar.color2barrasest=JG.GETTER("color2barrasest");
        appVar.color1barrasest=JG.GETTER("color1barrasest");
        appVar.urlaviso=JG.GETTER("urlavisoest");

        // The name field is shown only when solicitarnombreest is "1", and a non-empty e_nombreest
        // replaces its hint. Any other value hides it, and enviar_respuestas then skips the name
        // length check because it only checks visible fields.
        if(JG.GETTER("solicitarnombreest").equals("1")) {
            if(!JG.GETTER("e_nombreest").equals("")){
                ET_nombre.setHint(JG.GETTER("e_nombreest"));
            }

        }else{
            ET_nombre.setVisibility(View.GONE);
        }

        // modoemailcelest "5" hides both email and phone; any other value keeps both visible and
        // applies their custom hints when those are non-empty.
        if(JG.GETTER("modoemailcelest").equals("5")) {
            ET_mail.setVisibility(View.GONE);
            ET_cel.setVisibility(View.GONE);
        }else{
            if(!JG.GETTER("e_celest").equals("")) {
                ET_cel.setHint(JG.GETTER("e_celest"));
            }

            if(!JG.GETTER("e_emailest").equals("")) {
                ET_mail.setHint(JG.GETTER("e_emailest"));
            }
        }

        // Each contact watcher copies the full current text into appVar.JONombre under its own key
        // after every edit, so the object holds only the latest text; clearing a field stores an
        // empty string.
        ET_nombre.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               try{
                   appVar.JONombre.put("nombrecliente",s.toString());
               }catch (JSONException ex){
                   ex.printStackTrace();
               }
            }
        });

        ET_mail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    appVar.JONombre.put("emailcliente",s.toString());
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });

        ET_cel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try{
                    appVar.JONombre.put("celularcliente",s.toString());
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });

    }

    private void init_Preguntas() {
        // The send listener is set before the loop so it exists even when a question fails to
        // parse; a JSONException stops the loop, leaving only the questions built so far on
        // screen.
        Boton_enviar=(Button)findViewById(R.id.enviar);
        Boton_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar_respuestas();

            }
        });
        
        // accion records whether a grouping type 3 question is open. Mode 1 or 2 sets it, mode 3
        // clears it, and a mode 0 question while it is set is rewritten to "89" so Generador gives
        // it the grouped layout without legend. For modes 1, 0, 0, 3, 0 in that order the result
        // is 1, 89, 89, 3, 0.
        boolean accion=false;
        try {

            for (int i = 0; i <JA_PRE.length() ; i++) {
                JSONObject pregunta=JA_PRE.getJSONObject(i);
                // valor is reset to an empty string for every question, so Generador starts each
                // selector with Valorselect at -1 and nothing chosen, and an untouched question
                // reaches enviar_respuestas with an empty valor.
                pregunta.put("valor","");

                if(pregunta.getString("tipopre").equals("3")){
                    if(pregunta.getString("modogrupopre").equals("1")||pregunta.getString("modogrupopre").equals("2")){
                        accion=true;
                    }
                    if(pregunta.getString("modogrupopre").equals("3")){
                        accion=false;
                    }

                    if(pregunta.getString("modogrupopre").equals("0")){
                        if (accion) {
                            pregunta.put("modogrupopre","89");
                        }
                    }
                }
                // The loop index is the position used for Rankin, Contenedores and every
                // listener's write back into JA_PRE.
                Generador(pregunta,pregunta.getInt("tipopre"),i);
            }

        } catch (JSONException e) {
            Log.e("fallonpregunta",e.toString());
        }

    }

    /**
     * Checks run in two stages. The visible contact fields go first: a name shorter than three
     * characters or an email rejected by utilidades.checkEmail sets cError1, and then no question
     * is checked and an Error dialog scrolls back to the name field. When both fail, the email
     * message is shown because it is assigned last.
     */
    private void enviar_respuestas() {
        String mensaje="";
        boolean cError1=false;
        int cError2=0;
        if(ET_nombre.getVisibility()==View.VISIBLE) {
            if(ET_nombre.length()<3){
                cError1=true;
                mensaje=Myactividad.getString(R.string.fallo_nombre);
            }
        }
        if(ET_mail.getVisibility()==View.VISIBLE) {
            String email=ET_mail.getText().toString();
            if(!utilidades.checkEmail(email)){
                cError1=true;
                mensaje=Myactividad.getString(R.string.fallo_email_formato);
            }

        }
        if(ET_cel.getVisibility()==View.VISIBLE) {
            if(ET_cel.length()<3){
            }
        }


        if(cError1==false) {
            //recorre pregunta
            for (int i = 0; i < JA_PRE.length(); i++) {
                try {
                    JSONObject objeto = JA_PRE.getJSONObject(i);

                    int TIPOP=objeto.getInt("tipopre");
                    int REQ=objeto.getInt("requeridopre");
                    String VALOR=objeto.getString("valor");

                    // For type 1 the selector's valorRankin is copied into valor, replacing any
                    // text the observations field wrote there. Only required questions are
                    // checked, and "-1" counts as no choice, matching the -1 that Generador passes
                    // as the starting selection.
                    if(TIPOP==1){

                        String valorRankin=Rankin[i].valorRankin;
                        JA_PRE.getJSONObject(i).put("valor",valorRankin);

                        if (REQ==1){
                            if(!valorRankin.equals("-1")) {
                                Contenedores[i].setBackgroundColor(Color.TRANSPARENT);
                            }else{
                                cError2=1;
                                Contenedores[i].setBackgroundColor(Color.parseColor("#90ff0000"));
                                scrolerror=Contenedores[i];
                            }
                        }

                    }else{
                        // Type 2 is checked whatever requeridopre says. Yes/no questions keep
                        // their answer in valor, where selector_si_no writes "1" or "2" into this
                        // same object, while the others take valorRankin from their selector; an
                        // empty value or "-1" fails.
                        if(TIPOP==2){

                            String valorRankin;
                            if(objeto.getString("imagentipre").equals("sino") ){
                                valorRankin=objeto.getString("valor");
                            }else{
                                valorRankin=Rankin[i].valorRankin;
                            }

                            Log.e("uno",valorRankin+"_");

                            JA_PRE.getJSONObject(i).put("valor",valorRankin);
                            if(valorRankin.equals("") ||valorRankin.equals("-1")) {
                                cError2=1;
                                Contenedores[i].setBackgroundColor(Color.parseColor("#90ff0000"));
                                scrolerror=Contenedores[i];
                            }else{
                                Contenedores[i].setBackgroundColor(Color.TRANSPARENT);
                            }

                        }else{
                            // Type 3 passes when valor is non-empty, which an option tap or text
                            // in the observations field provides; only required questions are
                            // checked.
                            if(TIPOP==3){
                                if(REQ==1) {
                                    if (!VALOR.equals("")) {
                                        Contenedores[i].setBackgroundColor(Color.TRANSPARENT);
                                    } else {
                                        cError2=1;
                                        Contenedores[i].setBackgroundColor(Color.parseColor("#90ff0000"));
                                        scrolerror=Contenedores[i];
                                    }
                                }
                            }else{
                                // Type 4 has no check. Its view keeps the chosen ids in opciones
                                // and leaves valor "".
                                if(TIPOP==4){
                                    // sin validación
                                }
                                else{
                                    if(TIPOP==5){
                                        // minimopre, maximopre and tipocampopre must parse as
                                        // integers; the catch at the end of this iteration handles
                                        // only JSONException.
                                        int TAM_Minimo= Integer.parseInt(objeto.getString("minimopre"));
                                        int TAM_MAxi= Integer.parseInt(objeto.getString("maximopre"));
                                        int TIPO_TEST= Integer.parseInt(objeto.getString("tipocampopre"));
                                        int tamañorespuesta=VALOR.length();

                                        // Text mode 0 checks only the minimum length; the maximum
                                        // is enforced while typing by the LengthFilter that
                                        // Generador sets from maximopre.
                                        if (TIPO_TEST==0){//todo tipo

                                            if(tamañorespuesta<TAM_Minimo){
                                                cError2=1;
                                                mensaje="Al menos "+TAM_Minimo+" letras";
                                            }
                                        }else{
                                            // Modes 1 and 2 compare the number with minimopre and
                                            // maximopre. Text that does not parse leaves VAL at 0,
                                            // so with a minimum of 1 an answer of "abc" or an
                                            // empty field fails with "Valor minimo 1", while with
                                            // a minimum of 0 it passes. A value of 12 with maximum
                                            // 10 fails with "Valor maximo 10".
                                            if(TIPO_TEST==1||TIPO_TEST==2){//numero

                                                double VAL=0;
                                                try{
                                                    VAL=Double.parseDouble(VALOR);
                                                }catch (Exception ex){

                                                }

                                                if(VAL<TAM_Minimo){
                                                    cError2=1;
                                                    mensaje="Valor minimo "+TAM_Minimo;
                                                }else{
                                                    if(VAL>TAM_MAxi){
                                                        cError2=1;
                                                        mensaje="Valor maximo "+TAM_MAxi;
                                                    }
                                                }




                                            }else{
                                                // Mode 4 checks the minimum length and then the
                                                // email format: always when required, and only for
                                                // non-empty text when optional, so an optional empty
                                                // answer passes. Mode 3 has no branch here, so only
                                                // its input type from Generador constrains it.
                                                if(TIPO_TEST==4){//correo

                                                    if(tamañorespuesta<TAM_Minimo){
                                                        cError2=1;
                                                        mensaje="Al menos "+TAM_Minimo+" letras";
                                                    }

                                                    if(REQ==1) {
                                                        if(!Miencuestador.checkEmail(VALOR)){
                                                            cError2=1;
                                                            mensaje=Myactividad.getString(R.string.fallo_email_formato);
                                                        }
                                                    }else{

                                                        if (tamañorespuesta>0){
                                                            if(!Miencuestador.checkEmail(VALOR)){
                                                                cError2=1;
                                                                mensaje=Myactividad.getString(R.string.fallo_email_formato);
                                                            }
                                                        }

                                                    }



                                                }
                                            }
                                        }



                                        if(cError2==1){
                                            scrolerror=Contenedores[i];
                                        }

                                    }else{
                                        // Type 6 checks only a minimum length, and only when
                                        // required; with minimopre 3 the answer "ab" fails with
                                        // "Al menos 3 letras".
                                        if(TIPOP==6){
                                            if(REQ==1) {
                                                int TAM_Minimo= Integer.parseInt(objeto.getString("minimopre"));
                                                int tamañorespuesta=VALOR.length();
                                                if(tamañorespuesta<TAM_Minimo){
                                                    cError2=1;
                                                    mensaje="Al menos "+TAM_Minimo+" letras";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // The dialog cannot be cancelled; its OK button scrolls to the bottom of scrolerror so
            // the failing question comes into view.
            if(cError2==1) {

                AlertDialog registroDialogo2 = new AlertDialog.Builder(Myactividad).create();
                registroDialogo2.setTitle("Respuestas");
                registroDialogo2.setCancelable(false);
                registroDialogo2.setMessage(mensaje.equals("")?"Algunas respuestas son necesarias!":mensaje);
                registroDialogo2.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (scrolerror != null) {
                                    SCroller.scrollTo(0, scrolerror.getBottom());
                                }
                            }
                        });
                registroDialogo2.show();
            }else{
                // On success the answered array replaces appVar.PRE and PREOPERADOR is reset
                // before paso9 saves; then the send button and every question view are removed, so
                // the form cannot be sent again from this screen.
                appVar.PRE = JA_PRE.toString();
                appVar.PREOPERADOR = "[]";
                paso9();
                Boton_enviar.setVisibility(View.GONE);
                LL_contenido.removeAllViews();
            }
        }else{
            AlertDialog registroDialogo2 = new AlertDialog.Builder(Myactividad).create();
            registroDialogo2.setTitle("Error");
            registroDialogo2.setCancelable(false);
            registroDialogo2.setMessage(mensaje);
            registroDialogo2.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SCroller.scrollTo(0, ET_nombre.getTop());

                        }
                    });
            registroDialogo2.show();
        }
    }

    /**
     * Builds the view for one question and wires its listeners, choosing the layout by tipopre.
     * Every listener captures finalIndex and writes into JA_PRE at that position, so the question
     * objects are where answers are collected. Valorselect is the stored valor or "-1" when it is
     * empty; called from init_Preguntas it is "-1" because valor was just reset, and the selectors
     * receive it through Integer.parseInt.
     */
    private void Generador(JSONObject objeto,int TIPOP,int index) throws JSONException {

        // This local JG shadows the field and reads the question object; the privacy link below
        // uses this.JG, which init pointed at the survey settings.
        JsonGETER JG=new JsonGETER();
        JG.setJson(objeto);
        String TIPO=objeto.getString("tipopre");
        String idreal=objeto.getString("idreal");
        final int finalIndex = index;
        Log.i("item en respuestas",TIPOP+"__"+objeto.toString());
        String Valorselect="-1";
        if(objeto.has("valor")){
            if (!objeto.getString("valor").equals("")){
                Valorselect=objeto.getString("valor");
            }
        }
        View MiInflador=null;

        // Type 1 draws numbers up to maximopre through StartDrawNumbers. When labelotropre is
        // non-empty the observations field is shown and its text goes into valor, which
        // enviar_respuestas later overwrites with valorRankin.
        if(TIPO.equals("1")){
            MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_calificacion_imagen_linea_vertical, null);
            int maxSTART=Integer.parseInt(JG.GETTER("maximopre"));
            LinearLayout LLlayout=(LinearLayout)MiInflador.findViewById(R.id.LL_rankin);
            final EditText ET_observaciones=(EditText)MiInflador.findViewById(R.id.ET_observaciones);

            Rankin[index]=new RakinSelector(Myactividad,LLlayout,0,0,TIPOP);
            Rankin[index].Colored(appVar.color2barrasest);
            Rankin[index].id=idreal;
            if(JG.GETTER("labelotropre").equals("")){
                ET_observaciones.setVisibility(View.GONE);
                Rankin[index].StartDrawNumbers(maxSTART,Integer.parseInt(Valorselect),false,ET_observaciones);
            }else{
                ET_observaciones.setHint(JG.GETTER("labelotropre"));
                Rankin[index].StartDrawNumbers(maxSTART,Integer.parseInt(Valorselect),false,ET_observaciones);
                ET_observaciones.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {


                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                        try{

                            JA_PRE.getJSONObject(finalIndex).put("valor",s.toString());
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }
                });

            }

            LL_contenido.addView(MiInflador);

        }else{
            if(TIPO.equals("2")){
                // selecciontipre "0" uses an icon row: imagentipre picks the pair of unselected
                // and selected drawables, an unknown name uses the same drawable for both states,
                // and totalopcionestipre sets how many icons StartDraw draws.
                if(objeto.getString("selecciontipre").equals("0")){
                    MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_calificacion_imagen_linea2, null);
                    final EditText ET_observaciones=(EditText)MiInflador.findViewById(R.id.ET_observaciones);
                    int Arr_IMG0=0;
                    int Arr_IMG1=0;

                    String caso=objeto.getString("imagentipre");

                    if(caso.equals("mano")){
                        Arr_IMG0=R.drawable.ic_mano0;
                        Arr_IMG1=R.drawable.ic_mano1;
                    }else{
                        if(caso.equals("estrella")){
                            Arr_IMG0=R.drawable.ic_estrella0;
                            Arr_IMG1=R.drawable.ic_estrella1;
                        }else{
                            if(caso.equals("trofeo")){
                                Arr_IMG0=R.drawable.ic_trofeo0;
                                Arr_IMG1=R.drawable.ic_trofeo1;
                            }else{
                                if(caso.equals("paloma")){
                                    Arr_IMG0=R.drawable.ic_sino0_1x;
                                    Arr_IMG1=R.drawable.ic_paloma1;
                                }else{
                                    if(caso.equals("carita")){
                                        Arr_IMG0=R.drawable.ic_carita0;
                                        Arr_IMG1=R.drawable.ic_carita1;
                                    }else{
                                        if(caso.equals("corazon")){
                                            Arr_IMG0=R.drawable.ic_corazon0;
                                            Arr_IMG1=R.drawable.ic_corazon1;
                                        }else{
                                            Arr_IMG0=R.drawable.ic_sino0;
                                            Arr_IMG1=R.drawable.ic_sino0;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    int ITEMS= Integer.parseInt(objeto.getString("totalopcionestipre"));
                    LinearLayout LLlayout=(LinearLayout)MiInflador.findViewById(R.id.LL_rankin);

                    Rankin[index]=new RakinSelector(Myactividad,LLlayout,Arr_IMG0,Arr_IMG1,TIPOP);
                    Rankin[index].id=idreal;
                    Rankin[index].Colored(appVar.color2barrasest);

                    // otropre "0" hides the observations field; otherwise it gets labelotropre as
                    // hint and otrovalor as its starting text.
                    if(JG.GETTER("otropre").equals("0")){
                        ET_observaciones.setVisibility(View.GONE);
                        Rankin[index].StartDraw(ITEMS,Integer.parseInt(Valorselect),false);
                    }else{
                        ET_observaciones.setHint(JG.GETTER("labelotropre"));
                        ET_observaciones.setText(JG.GETTER("otrovalor"));
                        Rankin[index].StartDraw(ITEMS,Integer.parseInt(Valorselect),false);
                    }

                }else{
                    // Other selection modes branch on imagentipre: "sino" builds a yes/no pair and
                    // "caras" a mood row drawn by StartDrawanimo.
                    String caso=objeto.getString("imagentipre");
                    if(caso.equals("sino") ){

                        Log.e("pregunta",objeto.toString());

                        MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_calificacion_imagen_vertical, null);
                        final EditText ET_observaciones=(EditText)MiInflador.findViewById(R.id.ET_observaciones);
                        ImageView IV_si=(ImageView)MiInflador.findViewById(R.id.IV_si);
                        ImageView IV_no=(ImageView)MiInflador.findViewById(R.id.IV_no);
                        TextView TV_privacidad=(TextView)MiInflador.findViewById(R.id.TV_privacidad4);

                        // The privacy note appears only when the survey settings have a non-empty
                        // urlavisoest; its link goes through setTextViewHTML, so a tap reaches the
                        // handler set in makeLinkClickable.
                        if(this.JG.GETTER("urlavisoest").equals("")){
                            TV_privacidad.setVisibility(View.GONE);
                        }else{

                            TV_privacidad.setVisibility(View.VISIBLE);
                            setTextViewHTML(TV_privacidad,"Al aceptar indicaras que estas de acuerdo con nuestro <a href='"+this.JG.GETTER("urlavisoest")+"'>Aviso de Privacidad</a>");
                            TV_privacidad.setTextColor(Color.parseColor(appVar.color_texto));
                        }
                        if(JG.GETTER("otropre").equals("0")){
                            ET_observaciones.setVisibility(View.GONE);
                            selector_si_no(IV_si,IV_no,ET_observaciones,false,index);
                        }else{
                            ET_observaciones.setHint(JG.GETTER("labelotropre"));
                            selector_si_no(IV_si,IV_no,ET_observaciones,true,index);
                        }
                    }else{
                        if(caso.equals("caras")){
                            Log.e("caras","si");
                            MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_calificacion_imagen_linea, null);
                            LinearLayout LLlayout=(LinearLayout)MiInflador.findViewById(R.id.LL_rankin);
                            final EditText ET_observaciones=(EditText)MiInflador.findViewById(R.id.ET_observaciones);

                            // INVISIBLE keeps the field's space in the row, unlike the GONE used
                            // by the other layouts.
                            if(JG.GETTER("otropre").equals("0")){
                                ET_observaciones.setVisibility(View.INVISIBLE);
                            }else{
                                ET_observaciones.setHint(JG.GETTER("labelotropre"));
                            }

                            Rankin[index]=new RakinSelector(Myactividad,LLlayout,0,0,TIPOP);
                            Rankin[index].id=idreal;
                            Rankin[index].Colored(appVar.color2barrasest);
                            Rankin[index].StartDrawanimo(Integer.parseInt(Valorselect),false,ET_observaciones);
                        }
                    }
                }

                LL_contenido.addView(MiInflador);
            }else{
                // Type 3 has two single-choice layouts. A modogrupopre other than "0" uses the
                // grouped layout with six icon slots and shows the option legend only for modes 1
                // and 2; mode "0" uses the list layout with up to ten labelled options.
                if(TIPO.equals("3")){
                    Log.e("OPCIONESx",JG.GETTER("modogrupopre"));
                    if(!JG.GETTER("modogrupopre").equals("0")) {
                        int CONTTEMP = 0;
                         MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.seleccion_multiple_vertical, null);
                        LL_contenido.addView(MiInflador);
                        LinearLayout LL_leyenda = (LinearLayout) MiInflador.findViewById(R.id.LL_leyendas);
                        // Seven slots are allocated but six are bound, so a grouped question can
                        // show at most six options.
                        final ImageView[] Mopciones = new ImageView[7];
                        //imagenesopciones
                        Mopciones[0] = (ImageView) MiInflador.findViewById(R.id.IV_icono1);
                        Mopciones[1] = (ImageView) MiInflador.findViewById(R.id.IV_icono2);
                        Mopciones[2] = (ImageView) MiInflador.findViewById(R.id.IV_icono3);
                        Mopciones[3] = (ImageView) MiInflador.findViewById(R.id.IV_icono4);
                        Mopciones[4] = (ImageView) MiInflador.findViewById(R.id.IV_icono5);
                        Mopciones[5] = (ImageView) MiInflador.findViewById(R.id.IV_icono6);
                        //datos_opciones
                        JSONArray OPCIONES = new JSONArray(JG.GETTER("opciones"));
                        final int numero_opciones = OPCIONES.length();
                        Log.e("OPCIONESx", numero_opciones + "_1");
                        CONTTEMP = 0;
                        // seleccion captures the option's position for its click handler. A tap
                        // resets every icon, checks the tapped one and stores its idreal as valor
                        // and, followed by a comma, as opciones; for an option with idreal 17
                        // these are "17" and "17,".
                        for (int i = 0; i < numero_opciones; i++) {
                            final JSONObject opcion = OPCIONES.getJSONObject(i);
                            final int seleccion = CONTTEMP;
                            Mopciones[i].setVisibility(View.VISIBLE);
                            Mopciones[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for (int x = 0; x < numero_opciones; x++) {
                                        Mopciones[x].setImageResource(R.drawable.ic_sino0_1x);
                                    }
                                    Mopciones[seleccion].setImageResource(R.drawable.ic_paloma1);
                                    try {
                                        JA_PRE.getJSONObject(finalIndex).put("valor", opcion.getString("idreal"));
                                        JA_PRE.getJSONObject(finalIndex).put("opciones", opcion.getString("idreal")+",");
                                    } catch (JSONException e) {
                                        Log.e("OPCIONESx", e.toString());
                                    }

                                }
                            });
                            CONTTEMP++;
                        }

                        Log.e("OPCIONESx", numero_opciones + "_");
                        Log.e("OPCIONESx", JG.GETTER("modogrupopre"));

                        // The legend texts come from the question's opciones string, parsed again
                        // here; modes 3 and "89" hide the legend instead.
                        if (JG.GETTER("modogrupopre").equals("1") || JG.GETTER("modogrupopre").equals("2")) {
                            TextView[] Mopciones2 = new TextView[7];
                            Mopciones2[0] = (TextView) MiInflador.findViewById(R.id.TV_opcion1);
                            Mopciones2[1] = (TextView) MiInflador.findViewById(R.id.TV_opcion2);
                            Mopciones2[2] = (TextView) MiInflador.findViewById(R.id.TV_opcion3);
                            Mopciones2[3] = (TextView) MiInflador.findViewById(R.id.TV_opcion4);
                            Mopciones2[4] = (TextView) MiInflador.findViewById(R.id.TV_opcion5);
                            Mopciones2[5] = (TextView) MiInflador.findViewById(R.id.TV_opcion6);

                            CONTTEMP = 0;
                            JSONArray OPCIONES2 = new JSONArray(objeto.getString("opciones"));
                            Log.e("OPCIONESx", OPCIONES2.toString());

                            for (int i = 0; i < OPCIONES2.length(); i++) {
                                final JSONObject opcion2 = OPCIONES2.getJSONObject(i);
                                Mopciones2[CONTTEMP].setText(opcion2.getString("textoopc"));
                                Mopciones2[CONTTEMP].setTextColor(Color.parseColor(appVar.color_texto));
                                CONTTEMP++;
                            }

                        } else {
                            LL_leyenda.setVisibility(View.GONE);
                        }


                    }else{
                        int CONTTEMP=0;
                         MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.seleccion_multiple_vertical2, null);
                        LL_contenido.addView(MiInflador);

                        LinearLayout[] Marcos = new LinearLayout[10];
                        Marcos[0]=(LinearLayout)MiInflador.findViewById(R.id.LL_im1);
                        Marcos[1]=(LinearLayout)MiInflador.findViewById(R.id.LL_im2);
                        Marcos[2]=(LinearLayout)MiInflador.findViewById(R.id.LL_im3);
                        Marcos[3]=(LinearLayout)MiInflador.findViewById(R.id.LL_im4);
                        Marcos[4]=(LinearLayout)MiInflador.findViewById(R.id.LL_im5);
                        Marcos[5]=(LinearLayout)MiInflador.findViewById(R.id.LL_im6);
                        Marcos[6]=(LinearLayout)MiInflador.findViewById(R.id.LL_im7);
                        Marcos[7]=(LinearLayout)MiInflador.findViewById(R.id.LL_im8);
                        Marcos[8]=(LinearLayout)MiInflador.findViewById(R.id.LL_im9);
                        Marcos[9]=(LinearLayout)MiInflador.findViewById(R.id.LL_im10);


                        final ImageView[] Mopciones = new ImageView[10];
                        //imagenesopciones
                        Mopciones[0] = (ImageView) MiInflador.findViewById(R.id.IV_icono1);
                        Mopciones[1] = (ImageView) MiInflador.findViewById(R.id.IV_icono2);
                        Mopciones[2] = (ImageView) MiInflador.findViewById(R.id.IV_icono3);
                        Mopciones[3] = (ImageView) MiInflador.findViewById(R.id.IV_icono4);
                        Mopciones[4] = (ImageView) MiInflador.findViewById(R.id.IV_icono5);
                        Mopciones[5] = (ImageView) MiInflador.findViewById(R.id.IV_icono6);
                        Mopciones[6] = (ImageView) MiInflador.findViewById(R.id.IV_icono7);
                        Mopciones[7] = (ImageView) MiInflador.findViewById(R.id.IV_icono8);
                        Mopciones[8] = (ImageView) MiInflador.findViewById(R.id.IV_icono9);
                        Mopciones[9] = (ImageView) MiInflador.findViewById(R.id.IV_icono10);

                        TextView[]Mopciones2 = new TextView[10];
                        Mopciones2[0] = (TextView) MiInflador.findViewById(R.id.TV_opcion1);
                        Mopciones2[1] = (TextView) MiInflador.findViewById(R.id.TV_opcion2);
                        Mopciones2[2] = (TextView) MiInflador.findViewById(R.id.TV_opcion3);
                        Mopciones2[3] = (TextView) MiInflador.findViewById(R.id.TV_opcion4);
                        Mopciones2[4] = (TextView) MiInflador.findViewById(R.id.TV_opcion5);
                        Mopciones2[5] = (TextView) MiInflador.findViewById(R.id.TV_opcion6);
                        Mopciones2[6] = (TextView) MiInflador.findViewById(R.id.TV_opcion7);
                        Mopciones2[7] = (TextView) MiInflador.findViewById(R.id.TV_opcion8);
                        Mopciones2[8] = (TextView) MiInflador.findViewById(R.id.TV_opcion9);
                        Mopciones2[9] = (TextView) MiInflador.findViewById(R.id.TV_opcion10);

                        LinearLayout LL_leyenda2 = (LinearLayout) MiInflador.findViewById(R.id.LL_leyendas2);
                        LinearLayout LL_circulo2 = (LinearLayout) MiInflador.findViewById(R.id.LL_circulo2);

                        // Up to ten options fit, each showing its frame, icon and label. The
                        // second legend row and circle appear from the sixth option on, since i >
                        // 4 first holds at i = 5.
                        JSONArray OPCIONES = new JSONArray(objeto.getString("opciones"));
                        final int numero_opciones = OPCIONES.length();
                        CONTTEMP=0;
                        for (int i = 0; i < numero_opciones; i++) {
                            final JSONObject opcion = OPCIONES.getJSONObject(i);
                            final int seleccion = CONTTEMP;

                            Mopciones[CONTTEMP].setVisibility(View.VISIBLE);
                            Marcos[CONTTEMP].setVisibility(View.VISIBLE);
                            Mopciones2[CONTTEMP].setVisibility(View.VISIBLE);
                            Mopciones2[CONTTEMP].setText(opcion.getString("textoopc"));
                            Mopciones2[CONTTEMP].setTextColor(Color.parseColor(appVar.color_texto));

                            if(i>4){
                                LL_leyenda2.setVisibility(View.VISIBLE);
                                LL_circulo2.setVisibility(View.VISIBLE);
                            }
                            Mopciones[CONTTEMP].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    for(int x=0;x<numero_opciones;x++){
                                        Mopciones[x].setImageResource(R.drawable.ic_sino0_1x);
                                    }
                                    Mopciones[seleccion].setImageResource(R.drawable.ic_paloma1);

                                    try {
                                        JA_PRE.getJSONObject(finalIndex).put("valor",opcion.getString("idreal"));
                                        JA_PRE.getJSONObject(finalIndex).put("opciones",opcion.getString("idreal")+",");
                                    } catch (JSONException e) {
                                        Log.e("xxx",e.toString());
                                    }

                                }
                            });


                            CONTTEMP++;
                        }
                    }


                    // Observations text for type 3 also writes into valor, so whichever of an
                    // option tap or a keystroke comes last decides what valor holds.
                    final EditText ET_observaciones=(EditText)MiInflador.findViewById(R.id.ET_observaciones);
                    if(!JG.GETTER("labelotropre").equals("")) {

                        ET_observaciones.setHint(JG.GETTER("labelotropre"));
                        ET_observaciones.addTextChangedListener(new TextWatcher() {

                            @Override
                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {

                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                                try{
                                    JA_PRE.getJSONObject(finalIndex).put("valor",s.toString());
                                }catch (JSONException ex){
                                    ex.printStackTrace();
                                }
                            }
                        });


                    }else{
                        ET_observaciones.setVisibility(View.GONE);
                    }

                }else{
                    if(TIPO.equals("4")){
                        MiInflador  = LayoutInflater.from(Myactividad).inflate(R.layout.seleccion_multiple_vertical2, null);
                        LL_contenido.addView(MiInflador);

                        // Options start unchecked and each tap toggles one. As in the paged survey,
                        // opciones holds the chosen ids, each followed by a comma, and valor stays "".
                        final ImageView[] Mopciones = new ImageView[10];
                        //imagenesopciones
                        Mopciones[0] = (ImageView) MiInflador.findViewById(R.id.IV_icono1);
                        Mopciones[1] = (ImageView) MiInflador.findViewById(R.id.IV_icono2);
                        Mopciones[2] = (ImageView) MiInflador.findViewById(R.id.IV_icono3);
                        Mopciones[3] = (ImageView) MiInflador.findViewById(R.id.IV_icono4);
                        Mopciones[4] = (ImageView) MiInflador.findViewById(R.id.IV_icono5);
                        Mopciones[5] = (ImageView) MiInflador.findViewById(R.id.IV_icono6);
                        Mopciones[6] = (ImageView) MiInflador.findViewById(R.id.IV_icono7);
                        Mopciones[7] = (ImageView) MiInflador.findViewById(R.id.IV_icono8);
                        Mopciones[8] = (ImageView) MiInflador.findViewById(R.id.IV_icono9);
                        Mopciones[9] = (ImageView) MiInflador.findViewById(R.id.IV_icono10);

                        TextView[]Mopciones2 = new TextView[10];
                        Mopciones2[0] = (TextView) MiInflador.findViewById(R.id.TV_opcion1);
                        Mopciones2[1] = (TextView) MiInflador.findViewById(R.id.TV_opcion2);
                        Mopciones2[2] = (TextView) MiInflador.findViewById(R.id.TV_opcion3);
                        Mopciones2[3] = (TextView) MiInflador.findViewById(R.id.TV_opcion4);
                        Mopciones2[4] = (TextView) MiInflador.findViewById(R.id.TV_opcion5);
                        Mopciones2[5] = (TextView) MiInflador.findViewById(R.id.TV_opcion6);
                        Mopciones2[6] = (TextView) MiInflador.findViewById(R.id.TV_opcion7);
                        Mopciones2[7] = (TextView) MiInflador.findViewById(R.id.TV_opcion8);
                        Mopciones2[8] = (TextView) MiInflador.findViewById(R.id.TV_opcion9);
                        Mopciones2[9] = (TextView) MiInflador.findViewById(R.id.TV_opcion10);

                        final JSONArray OPCIONES = new JSONArray(objeto.getString("opciones"));
                        final int numero_opciones=OPCIONES.length();
                        // Each handler toggles the view's selected state and then rebuilds the
                        // whole opciones string from all icons in order, so selecting the first
                        // and third of three options gives their two ids in that order, each
                        // followed by a comma, and clearing all gives "".
                        for (int i = 0; i < numero_opciones; i++) {
                            JSONObject opcion = OPCIONES.getJSONObject(i);
                            Mopciones[i].setVisibility(View.VISIBLE);
                            Mopciones[i].setImageResource(R.drawable.ic_sino0_1x);
                            Mopciones2[i].setText(opcion.getString("textoopc"));
                            Mopciones2[i].setTextColor(Color.parseColor(appVar.color_texto));
                            Mopciones[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    v.setSelected(!v.isSelected());
                                    ((ImageView)v).setImageResource(v.isSelected()?R.drawable.ic_paloma1:R.drawable.ic_sino0_1x);
                                    String elegidas="";
                                    try {
                                        for(int x=0;x<numero_opciones;x++){
                                            if(Mopciones[x].isSelected()) elegidas+=OPCIONES.getJSONObject(x).getString("idreal")+",";
                                        }
                                        JA_PRE.getJSONObject(finalIndex).put("opciones",elegidas);
                                    } catch (JSONException e) {
                                        Log.e("xxx",e.toString());
                                    }
                                }
                            });
                        }


                    }else{
                        // Type 5 sets input rules by tipocampopre: 0 limits the length to
                        // maximopre, 1 and 2 allow signed decimals, 3 combines number and phone
                        // input, and 4 uses email text. A maximopre that does not parse leaves the
                        // field without a length limit, and Valorselect is put back only when it
                        // is not "-1".
                        if(TIPO.equals("5")){

                            Log.e("por 5","dinco");

                            MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_testo_linea, null);

                            LL_contenido.addView(MiInflador);
                            EditText ET_texto=(EditText)MiInflador.findViewById(R.id.ET_texto);
                            if(!Valorselect.equals("-1")) {
                                ET_texto.setText(Valorselect);
                            }



                            if (JG.GETTER("tipocampopre").equals("0")) {
                                try {
                                    int tamaño = Integer.parseInt(JG.GETTER("maximopre"));
                                    ET_texto.setFilters(new InputFilter[]{new InputFilter.LengthFilter(tamaño)});
                                } catch (Exception ex) {

                                }
                            }
                            if (JG.GETTER("tipocampopre").equals("1")) {
                                ET_texto.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                            }

                            if (JG.GETTER("tipocampopre").equals("2")) {
                                ET_texto.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED);
                            }
                            if (JG.GETTER("tipocampopre").equals("3")) {
                                ET_texto.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_CLASS_PHONE);
                            }

                            if (JG.GETTER("tipocampopre").equals("4")) {
                                ET_texto.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                            }

                            // Each edit stores the full text in valor, which enviar_respuestas
                            // checks against minimopre, maximopre and tipocampopre.
                            ET_texto.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start,
                                                          int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start,
                                                              int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {

                                    try{
                                        JA_PRE.getJSONObject(finalIndex).put("valor",s.toString());
                                    }catch (JSONException ex){
                                        ex.printStackTrace();
                                    }
                                }
                            });




                        }else{

                            // Type 6 is free text whose only input rule is the length limit from
                            // maximopre; its watcher keeps valor equal to the text.
                            if(TIPO.equals("6")){


                                MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_testo_linea, null);

                                LL_contenido.addView(MiInflador);
                                EditText ET_texto=(EditText)MiInflador.findViewById(R.id.ET_texto);
                                try {
                                    int tamaño=Integer.parseInt(JG.GETTER("maximopre"));
                                    ET_texto.setFilters(new InputFilter[] { new InputFilter.LengthFilter(tamaño) } );
                                }catch (Exception ex){

                                }


                                ET_texto.addTextChangedListener(new TextWatcher() {

                                    @Override
                                    public void onTextChanged(CharSequence s, int start,
                                                              int before, int count) {

                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start,
                                                                  int count, int after) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {

                                        try{
                                            JA_PRE.getJSONObject(finalIndex).put("valor",s.toString());
                                        }catch (JSONException ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                });




                            }else{
                                // Type 7 uses a date picker bounded by the optional minimofechapre
                                // and maximofechapre, both read as yyyy-MM-dd. The minimum is also
                                // set as the shown date, but the init call below moves the shown
                                // date to today.
                                if(TIPO.equals("7")){

                                    MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_fecha, null);
                                    LL_contenido.addView(MiInflador);
                                    DatePicker DP_fecha=(DatePicker)MiInflador.findViewById(R.id.DP_fecha);


                                    if(objeto.has("minimofechapre")){
                                        String  Mdate=objeto.getString("minimofechapre");
                                        // Splitting on "-" gives year, month and day; the month is
                                        // lowered by one because DatePicker counts months from 0.
                                        String[] parts = Mdate.split("-");
                                        DP_fecha.updateDate(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])-1, Integer.parseInt(parts[2])); // Note that Month value is 0-based. e.g., 0 for January.
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        // Non-lenient parsing rejects out-of-range parts instead
                                        // of rolling them over; a rejected string only logs and
                                        // leaves that bound unset.
                                        dateFormat.setLenient(false);
                                        try {
                                            Date MyDate = dateFormat.parse(Mdate);
                                            DP_fecha.setMinDate(MyDate.getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    if(objeto.has("maximofechapre")) {
                                        String  Mdate2=objeto.getString("maximofechapre");
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                        dateFormat.setLenient(false);
                                        try {
                                            Date MyDate2 = dateFormat.parse(Mdate2);
                                            DP_fecha.setMaxDate(MyDate2.getTime());
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }

                                    }


                                    Calendar cal =Calendar.getInstance();
                                    int year=cal.get(Calendar.YEAR);
                                    int mounth=cal.get(Calendar.MONTH);
                                    int day=cal.get(Calendar.DAY_OF_MONTH);



                                    // The listener fires only when the user changes the date, so
                                    // an untouched picker leaves valor empty even though today is
                                    // shown.
                                    DP_fecha.init(year, mounth, day, new DatePicker.OnDateChangedListener() {
                                        @Override
                                        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                                            try {
                                                // Stored as yyyy-MM-dd like the paged survey;
                                                // monthOfYear counts from 0. For example, the ninth
                                                // day of the third month is "<year>-03-09".
                                                JA_PRE.getJSONObject(finalIndex).put("valor",String.format(Locale.US,"%04d-%02d-%02d",year,monthOfYear+1,dayOfMonth));
                                            } catch (JSONException ex) {
                                                ex.printStackTrace();
                                            }
                                        }

                                    });

                                    // DatePickerUtil gets the survey text colour before it styles
                                    // the picker.
                                    DatePickerUtil datePickerUtil=new DatePickerUtil();
                                    datePickerUtil.micolor=appVar.color_texto;
                                    datePickerUtil.setFont(Myactividad, DP_fecha);

                                }else{
                                    if(TIPO.equals("8")){
                                        // Info items show their text through the title block below.
                                        MiInflador = LayoutInflater.from(Myactividad).inflate(R.layout.item_info, null);
                                        LL_contenido.addView(MiInflador);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }


        // The title is set and the container recorded only when the question has preguntapre and a
        // view was inflated; a question without a title gets no Contenedores entry.
        if(objeto.has("preguntapre") && MiInflador!=null){
            TextView TV_titulo=(TextView)MiInflador.findViewById(R.id.TV_titulo);

            // The title may contain HTML; its links open through the handler set in
            // makeLinkClickable.
            setTextViewHTML(TV_titulo,objeto.getString("preguntapre"));

            TV_titulo.setTextColor(Color.parseColor(appVar.color_texto));
            LinearLayout PP_contenedor=(LinearLayout)MiInflador.findViewById(R.id.LL_containerx);
            Contenedores[index]=PP_contenedor;
        }

    }

    /**
     * Both icons are tinted with the bar colour by multiplication. Tapping yes stores "2" and
     * tapping no stores "1" in valor of the question at index, swapping the images so the tapped
     * one looks selected; enviar_respuestas reads that valor for yes/no questions.
     */
    private void selector_si_no(final ImageView IV_si, final ImageView IV_no,final EditText ET_valor,boolean OTRO,final int index) {
        IV_no.setColorFilter(Color.parseColor(appVar.color2barrasest), PorterDuff.Mode.MULTIPLY);
        IV_si.setColorFilter(Color.parseColor(appVar.color2barrasest), PorterDuff.Mode.MULTIPLY);

        IV_si.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IV_si.setImageResource(R.drawable.ic_sino1_1);
                IV_no.setImageResource(R.drawable.ic_sino0_0);
                try {
                    JA_PRE.getJSONObject(index).put("valor","2");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        IV_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                IV_si.setImageResource(R.drawable.ic_sino0_1);
                IV_no.setImageResource(R.drawable.ic_sino1_0);
                try {
                    JA_PRE.getJSONObject(index).put("valor","1");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Asks the server whether the typed password allows leaving the survey, with a non-cancellable
     * spinner shown while the GET request runs. The RefreshToken callback handles an expired
     * session: with a new token it dismisses the spinner and calls Exitencuesta again with the
     * same password, otherwise it opens the login and finishes.
     */
    private void Exitencuesta(final String contra){

        final ProgressDialog pDialog = new ProgressDialog(Myactividad);
        pDialog.setMessage("Espere un momento . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();


        //token refresco
        final RefreshToken tokeniza=new RefreshToken(getApplicationContext(), new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean have_token) {

                if(have_token){
                    pDialog.dismiss();
                    Exitencuesta(contra);
                }else{
                    RA.RunLogin();
                    finish();
                }
            }
        });

        RequestQueue queue = appVar.cola();
        String url="";
        Api api_call=new Api(TypeMode.Debug);
        // The password is URL-encoded before it goes into the query, so characters such as & or
        // spaces cannot split or break the parameter list.
        url =api_call.getURL(getApplicationContext(),"encuesta", HTTPMethod.Get,"operacion=validarfirma&pass="+encodeParam(contra));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                //algunas validaciones
                boolean esexpirado=tokeniza.Check101(response);
                if(tokeniza.CheckTokenFronString(response) && !esexpirado) {
                    try {

                        JSONObject respuestaRaiz=new JSONObject(response);
                        interprete miinterprete=new interprete(respuestaRaiz);
                        //resultados obtenidos
                        String code=miinterprete.getResult("meta","code");
                            // Only meta.code "200" goes on; a mensajeMostrar of "alert" shows
                            // meta.mensaje as a centred toast first.
                            if(code.equals("200")){
                                pDialog.dismiss();


                                if ( miinterprete.getResult("meta", "mensajeMostrar").equals("alert")) {
                                    Toast toast = Toast.makeText(EncuestaLinealActivity.this.Myactividad, miinterprete.getResult("meta", "mensaje"), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                    toast.show();
                                }

                                // response.firma holds a JSON string. validado "true" resets the
                                // survey state in appVar and relaunches Encuesta with the survey
                                // id, finishing this screen; any other value shows "Datos
                                // incorrectos". An empty firma ends here after the spinner is
                                // dismissed, and an unparsable one shows a connection error toast.
                                String DATO=miinterprete.getResult("response","firma");
                                if (DATO.length()>0) {
                                    try {
                                        final JSONObject json = new JSONObject(DATO);
                                        JsonGETER MiJsoner=new JsonGETER();
                                        MiJsoner.setJson(json);

                                        if(MiJsoner.GETTER("validado").equals("true")){

                                            appVar.reiniti();
                                            appVar.primerapantalla=0;
                                            appVar.pantallaactual =0;
                                            appVar.EncuestaCargada = false;

                                            finish();
                                            Intent intent = new Intent(Myactividad, Encuesta.class);
                                            appVar.permisoGlobal = true;
                                            intent.putExtra("idreal",String.valueOf(appVar.id_encuesta));
                                            Myactividad.startActivity(intent);
                                            Myactividad.finish();
                                        }else{
                                            Toast toastx = Toast.makeText(EncuestaLinealActivity.this.Myactividad, "Datos incorrectos", Toast.LENGTH_LONG);
                                            toastx.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                            toastx.show();
                                        }


                                    } catch (Exception ex) {
                                        Toast toastx = Toast.makeText(EncuestaLinealActivity.this.Myactividad, "Error de conexión", Toast.LENGTH_LONG);
                                        toastx.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                        toastx.show();
                                    }

                                }



                            }else{
                                pDialog.dismiss();
                                Toast toast = Toast.makeText(EncuestaLinealActivity.this.Myactividad, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                                toast.show();
                            }



                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast toast = Toast.makeText(EncuestaLinealActivity.this.Myactividad, "Ocurrio un error,intentalo de nuevo", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                        toast.show();
                        pDialog.dismiss();
                    }




                }else{
                    if(esexpirado) {
                        pDialog.dismiss();
                        RA.RunLogin();
                        finish();

                    }else{
                        pDialog.show();
                        tokeniza.startRefreshX();
                    }

                }


            }
        }, new Response.ErrorListener() {
            // A network failure or timeout only dismisses the spinner and shows a toast, leaving
            // the password dialog open for another try.
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();

                Toast toast = Toast.makeText(EncuestaLinealActivity.this.Myactividad, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL,0,0);
                toast.show();


            }
        });


        // The timeout is 30 s, and the default multiplier (1f) keeps it the same on each of the
        // default retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // add it to the RequestQueue
        queue.add(stringRequest);
    }

    /**
     * UTF-8 is a charset every Java platform must support, so the exception branch is not expected
     * and is rethrown unchecked. For example "a b&c" becomes "a+b%26c".
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens the thanks screen with the survey id, thanks text, logo and backgrounds from JO_EST
     * and a fixed white text colour. A JSONException stops adding extras at the failing key, and
     * the screen still opens. startActivity runs at once, while the Timer finishes this activity
     * 5000 ms later.
     */
    public void finencueta(){
        Intent intent = new Intent(Myactividad, graciasActivity.class);

        try {

            intent.putExtra("id_encuesta",String.valueOf(appVar.id_encuesta));
            intent.putExtra("gracias",JO_EST.getString("encuestagraciasest"));

            intent.putExtra("logoest",JO_EST.getString("logoest"));
            intent.putExtra("imagen2fondoest",JO_EST.getString("imagen2fondoest"));
            intent.putExtra("imagenfondoest",JO_EST.getString("imagenfondoest"));
            intent.putExtra("color1textoest","#FFFFFF");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Timer myTimer = new Timer();
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);

        startActivity(intent);
    }

    /**
     * Chooses the save path from modoguardarencest, stored through UserLog and read back. "0"
     * calls CallLocal(2). "1" calls CallSave(1) with internet and CallLocal(2) without. "2" calls
     * CallSave(1) with internet; without it a dialog offers to restart Encuesta or, on Cancelar,
     * calls reserEncuesta. Any other value saves nothing here and only opens the thanks screen.
     */
    public void paso9(){

        UserLog userlog=new UserLog(Myactividad);

        try {
            // If modoguardarencest is missing, the set call is skipped and paso9 goes on with
            // whatever gettiposalvado returns.
            userlog.setTiposalvado(JO_EST.getString("modoguardarencest"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String tiposalvado=userlog.gettiposalvado();
        Log.e("paso9","2222222_"+tiposalvado);

        final boolean tieneInter=utilidades.Hayinternet(Myactividad);


        if(!tiposalvado.equals("0")){
            // With "1" and no internet this test fails, so the local branch below runs; "2"
            // without internet passes it and reaches the dialog.
            if(!tiposalvado.equals("1")||tieneInter){
                if(tiposalvado.equals("2")||tiposalvado.equals("1")){
                    //online
                    if(!tieneInter) {
                        final AlertDialog registroDialogo = new AlertDialog.Builder(Myactividad).create();
                        registroDialogo.setTitle("Confirmar");
                        registroDialogo.setCancelable(false);
                        registroDialogo.setMessage("No hay conexión a internet, intentalo de nuevo porfavor");
                        registroDialogo.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Myactividad, Encuesta.class);
                                        appVar.permisoGlobal = true;
                                        intent.putExtra("idreal",String.valueOf(appVar.id_encuesta));
                                        Myactividad.startActivity(intent);
                                        Myactividad.finish();
                                         }
                                });

                        registroDialogo.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        registroDialogo.dismiss();
                                        Miencuestador.reserEncuesta();


                                    }
                                });

                        registroDialogo.show();


                    }else{
                        // salvaRegistrorastro runs before CallSave on this path and before
                        // CallLocal on the local paths, and finencueta follows each save.
                        Miencuestador.salvaRegistrorastro();
                        Miencuestador.CallSave(1);
                        finencueta();
                    }
                }else{
                    finencueta();
                }


            }else{
                Toast.makeText(Myactividad, "Encuesta guardada localmente", Toast.LENGTH_LONG).show();
                Miencuestador.salvaRegistrorastro();
                Miencuestador.CallLocal(2);
                finencueta();
            }
        }else{
            Toast.makeText(Myactividad, "Encuesta guardada localmente", Toast.LENGTH_LONG).show();
            Miencuestador.salvaRegistrorastro();
            Miencuestador.CallLocal(2);
            finencueta();
        }

    }

    /**
     * Overridden with an empty body, so the back key does nothing here; the password check behind
     * TV_cancela is the way out of the survey.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Replaces one URLSpan with a ClickableSpan over the same start, end and flags, so the text
     * looks the same but a tap calls RA.RunWebLineal with the span's URL instead of the default
     * link handling.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                RA.RunWebLineal(span.getURL());
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Parses the HTML, rewrites every link span through makeLinkClickable and sets
     * LinkMovementMethod, without which the TextView would not pass taps to the spans. Text with
     * no links is shown as formatted text with no spans changed.
     */
    private void setTextViewHTML(TextView text, String html)
    {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
