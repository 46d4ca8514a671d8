/*
 * Runs one screen of a stepped survey: it loads the survey definition from the server, optionally
 * after a ticket lookup, and hands each step to an Encuestador. On a fresh load, InitData fetches
 * the definition and stores its parts in the shared application object. It then splits the
 * questions with generadorPreguntas, builds the step order with ARRAY_NAVEGACION and starts the
 * step found at Orden_pasos[pasoEncuesta]; later instances of this activity rebuild their step
 * from that cached state without a request. A ticket screen can come first, where the entered
 * ticket is validated against a database server or simply passed on as extra query parameters
 * before InitData runs again. Around this, the activity downloads employee photos and an idle
 * video into external storage, shows the video after ten seconds without interaction, and guards
 * leaving the survey with a password check or a confirmation dialog.
 */
package com.torvira.soyvic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.RefreshToken;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.Framework.server2008conect;
import com.torvira.soyvic.Framework.utilidades;
import com.torvira.soyvic.JRH_Tools.FileDownloader;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.torvira.soyvic.enums.TypeMode;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Encuesta extends AppCompatActivity {
    private TextView TV_next, TV_back;
    private TextView TV_cancela;
    private TextView TV_privacidad;
    private Encuestador Enc;
    private ImageButton IB_next, IB_back;
    /**
     * Step code for this instance, read from soyvicr.Orden_pasos at index pasoEncuesta. It stays 0
     * until that lookup happens, which on the InitData path is only after the server has replied.
     */
    private int pasopaso;
    private ProgressBar PB_progreso;

    /**
     * Extra query string appended to the read request. It holds the ticket parameters built by the
     * ticket search and is cleared once a reply is parsed, so a later reload does not resend them.
     */
    private String PeticionAdicional;
    private EditText ET_newticket, ET_newticket_rt;
    private TextView TV_buscarTicket, TV_lectorqr;
    private RunnerActivitie RA;
    soyvic soyvicr;
    private utilidades utilidad;
    /**
     * File name of the idle video. ProgressBack uses it both as the last URL segment and as the
     * local file name.
     */
    private String elvideo = "";
    private Button b_slot;
    private Boolean ejecutar;
    /**
     * Set once a ticket search has triggered InitData; if the reply then fails to parse, the
     * ticket entry is shown again instead of the activity closing.
     */
    private boolean esticker;
    /**
     * Survey id from the launching intent. InitData passes it to Integer.parseInt, so a missing or
     * non-numeric extra throws there.
     */
    private String Idreal;
    private LinearLayout ticketer;
    /**
     * The modoenc value of the enc section, defaulting to "0". "0" runs the stepped survey in this
     * activity, and any other value hands over to EncuestaLinealActivity.
     */
    private String modoencuesta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide soft keyboard when activity content appears
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_encuesta);
        // All survey state lives in the application object, so values set by one instance of this
        // activity are read by the next one.
        soyvicr = (soyvic) getApplication();
        soyvicr.permisoGlobal = false;
        utilidad = new utilidades();
        JSONObject notificationtag = new JSONObject();
        try {
            // Tags the device with silencioEncuesta set to 1; any failure while tagging is
            // ignored.
            notificationtag.put("silencioEncuesta", "1");
            OneSignal.sendTags(notificationtag);
        } catch (Exception e) {
        }
        esticker = false;
        // pantallaactual is compared with primerapantalla by the cancel action to choose between
        // the password dialog and the plain confirmation.
        soyvicr.pantallaactual = soyvicr.pasoEncuesta;
        RA = new RunnerActivitie(this);
        Idreal = getIntent().getStringExtra("idreal");
        PeticionAdicional = "";
        ticketer = (LinearLayout) findViewById(R.id.ticketer);
        TV_buscarTicket = (TextView) findViewById(R.id.TV_buscarTicket);
        ET_newticket = (EditText) findViewById(R.id.ET_newticket);
        ET_newticket_rt = (EditText) findViewById(R.id.ET_newticket_rt);
        ejecutar = false;


        TV_lectorqr = (TextView) findViewById(R.id.TV_lectorqr);
        // Request code 999 ties this launch to onActivityResult, which copies the scanned text
        // into the ticket field and runs the search.
        TV_lectorqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), qr.class);
                startActivityForResult(intent, 999);
            }
        });

        TV_back = (TextView) findViewById(R.id.TV_back);
        TV_next = (TextView) findViewById(R.id.TV_next);
        // The step captions appear only when the loaded settings asked for them; back is hidden
        // again below on early steps.
        if(soyvicr.muestraleyendas==1){
            TV_back.setVisibility(View.VISIBLE);
            TV_next.setVisibility(View.VISIBLE);
        }

        TV_buscarTicket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty ticket field does nothing. The rt field is saved to soyvicr.rt before
                // validation because InitData sends it as rtProceso.
                if (ET_newticket.getText().length() > 0) {
                    soyvicr.rt = ET_newticket_rt.getText() + "";
                    // With validarlocalest set to 1, the ticket is checked against a database
                    // server whose connection settings come from UserLog; otherwise the ticket
                    // number goes to InitData without a check.
                    if (soyvicr.validarlocalest == 1) {
                        UserLog userLog = new UserLog(Encuesta.this);
                        server2008conect serverd = new server2008conect(Encuesta.this);
                        serverd.serverName = userLog.getGenerick("servidor");
                        serverd.userName = userLog.getGenerick("usuario");
                        serverd.password = userLog.getGenerick("contra");
                        serverd.databaseName = userLog.getGenerick("base");
                        serverd.portNumber = userLog.getGenerick("puerto");

                        try {
                            JSONObject ticketdata = new JSONObject();
                            int ticketvalidador=0;
                            // Entering 000 in both fields skips the database and fabricates a
                            // ticket. nextInt(7994)+6 gives 6 to 7999, nextInt(899)+1 gives 1 to
                            // 899, and fixed sample seller data is filled in below.
                            if(ET_newticket.getText().toString().equals("000") && ET_newticket_rt.getText().toString().equals("000")){
                                Random randomd = new Random();
                                int ticket = randomd.nextInt(7994)+6;
                                int rtproceso = randomd.nextInt(899)+1;
                                ET_newticket.setText(ticket + "");
                                ET_newticket_rt.setText(rtproceso + "");
                                soyvicr.rt = rtproceso + "";
                                ticketvalidador = 1;
                            }

                            if(ticketvalidador==0) {
                                // Single quotes are doubled so the input stays inside the SQL literals
                                ticketdata = serverd.ExecuteProcedure("EXEC SPS_VALIDA_TIQUET '" + ET_newticket.getText().toString().replace("'", "''") + "','" + ET_newticket_rt.getText().toString().replace("'", "''") + "'");
                                Log.e("server2008", "xxx" + ticketdata.toString() + "EXEC SPS_VALIDA_TIQUET '" + ET_newticket.getText() + "','" + ET_newticket_rt.getText() + "'");
                            }else{
                                ticketdata.put("SALA", "-1");
                                ticketdata.put("TOTALNETO", "1");
                                ticketdata.put("NOMBREVENDEDOR", "VENDEDOR DE PRUEBA (3041)");
                                ticketdata.put("IDVENDEDOR", "87992");
                                ticketdata.put("error", "");
                            }

                            // An empty error string means the lookup succeeded. getString throws
                            // JSONException when a key is absent, and that ends in the not-found
                            // toast.
                            if (ticketdata.getString("error").equals("")) {
                                try {
                                    // The seller name is URL-encoded because it is appended raw
                                    // into the query string: "Ana Ruiz" becomes "Ana+Ruiz".
                                    ticketdata.put("NOMBREVENDEDOR", URLEncoder.encode(ticketdata.getString("NOMBREVENDEDOR"), "utf-8"));
                                } catch (UnsupportedEncodingException e) {
                                    ticketdata.put("NOMBREVENDEDOR", "REMOVED");
                                    e.printStackTrace();
                                }
                                // The parameters are read from the fields before the fields are
                                // cleared. Clearing ejecotarticket stops the next InitData reply
                                // from showing the ticket screen again.
                                PeticionAdicional = "&ticketProceso=" + ET_newticket.getText() + "&importe=" + ticketdata.getString("TOTALNETO") + "&sala=" + ticketdata.getString("SALA") + "&codVendedor=" + ticketdata.getString("IDVENDEDOR") + "&nomVendedor=" + ticketdata.getString("NOMBREVENDEDOR");
                                ET_newticket.setText("");
                                ET_newticket_rt.setText("");
                                soyvicr.ejecotarticket = false;
                                esticker = true;
                                InitData();
                            } else {
                                Toast.makeText(Encuesta.this, ticketdata.getString("error"), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            // A reply without the expected keys, or any JSON error while filling
                            // the test data, ends here with the same not-found message.
                            Toast.makeText(Encuesta.this, "No se encontro el ticket", Toast.LENGTH_LONG).show();
                            Log.e("error serverxxx", e.toString());
                            e.printStackTrace();

                        }
                    } else {
                        // Without local validation, only the ticket number is sent, and InitData's
                        // reply handling takes over from there.
                        ticketer.setVisibility(View.GONE);
                        PeticionAdicional = "&ticketProceso=" + ET_newticket.getText();
                        ET_newticket.setText("");
                        ET_newticket_rt.setText("");
                        soyvicr.ejecotarticket = false;
                        esticker = true;
                        InitData();
                    }

                    // Hiding the keyboard is best effort; any failure is ignored.
                    try {
                        InputMethodManager inputManager = (InputMethodManager) Encuesta.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    } catch (Exception e) {

                    }
                }
            }
        });

        PB_progreso = (ProgressBar) findViewById(R.id.PB_progreso);
        TV_cancela = (TextView) findViewById(R.id.TV_cancela);
        TV_cancela.setVisibility(View.VISIBLE);
        TV_privacidad = (TextView) findViewById(R.id.TV_privacidad);
        TV_privacidad.setVisibility(View.VISIBLE);

        /* Load structure from  a previous screen */
        JSONObject estx = null;
        // A reload flagged by SaveticketReload without loadnormal forces a fresh server load even
        // when a survey is already cached.
        if (soyvicr.SaveticketReload && !soyvicr.loadnormal) {//Solo si se recargo
            soyvicr.EncuestaCargada = false;
        }

        // The first entry loads from the server. Later instances rebuild the current step from the
        // cached EST string and make no request.
        if (!soyvicr.EncuestaCargada) {
            soyvicr.EncuestaCargada = true;
            InitData();
        } else {
            try {
                estx = new JSONObject(soyvicr.EST);
                soyvicr.color2textoest = estx.getString("color2textoest");
                TV_cancela.setTextColor(Color.parseColor(soyvicr.color_texto));
                TV_privacidad.setTextColor(Color.parseColor(soyvicr.color_texto));

                // The step code is looked up by the shared index pasoEncuesta, so each new
                // instance shows whichever entry of Orden_pasos that index points at.
                pasopaso = soyvicr.Orden_pasos[soyvicr.pasoEncuesta];
                Enc = new Encuestador(Encuesta.this, pasopaso, String.valueOf(soyvicr.id_encuesta));
                Enc.SetEST(soyvicr.EST);
                if (soyvicr.pasoEncuesta == 0) {
                    // The connectivity check runs only on the first step of the order.
                    utilidades.Hayinternet(this);
                }
            } catch (JSONException e) {
            }

            Enc.Run();
        }

        final RunnerActivitie RA = new RunnerActivitie(this);
        TV_privacidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RA.RunWeb();
            }
        });


        IB_next = (ImageButton) findViewById(R.id.IB_next);
        IB_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Enc.ManagerClick();
            }
        });
        IB_back = (ImageButton) findViewById(R.id.IB_back);
        // Step codes below 3 have no back button, which also covers 0 while the first load is
        // pending. Step 9 drops both back and cancel.
        if (pasopaso < 3) {
            IB_back.setVisibility(View.GONE);
            TV_back.setVisibility(View.GONE);
        }
        if (pasopaso == 9) {
            IB_back.setVisibility(View.GONE);
            TV_cancela.setVisibility(View.GONE);
            TV_back.setVisibility(View.GONE);
        }
        // On the InitData path estx is still null and pasopaso is 0. Every estx read below sits
        // behind a pasopaso test that is then false, so none of them runs.
        boolean progreso = false;

        // Progress is shown for step 8, and for steps 3 to 7 only when the settings route that
        // step to the client. Each such step adds one to Npasosusuario.
        if (pasopaso != 8) {
            PB_progreso.setVisibility(View.GONE);
        } else {
            progreso = true;
        }
        try {
            if (pasopaso == 3 && estx.getString("solicitarquienatendioest").equals("1")) {
                soyvicr.Npasosusuario++;
                Log.e("xxx0", "__" + soyvicr.Npasosusuario);
                progreso = true;
            }
        } catch (JSONException e) {
        }
        try {
            if (pasopaso == 4 && estx.getString("quiencapturainfoclienteest").equals("1")) {
                soyvicr.Npasosusuario++;
                Log.e("xxx1", "__" + soyvicr.Npasosusuario);
                progreso = true;
            }
        } catch (JSONException e) {
        }
        try {
            // cpest decides which code steps exist: step 5 for values 1, 2 and 4, step 6 for 1, 2
            // and 3, and step 7 for 1 and 3. This matches the branches in ARRAY_NAVEGACION.
            if (pasopaso == 5 && (estx.getString("cpest").equals("1") || estx.getString("cpest").equals("2") || estx.getString("cpest").equals("4"))) {
                soyvicr.Npasosusuario++;
                Log.e("xxx2", "__" + soyvicr.Npasosusuario);
                progreso = true;
            }
        } catch (JSONException e) {
        }
        try {
            if (pasopaso == 6 && (estx.getString("cpest").equals("1") || estx.getString("cpest").equals("2") || estx.getString("cpest").equals("3"))) {
                soyvicr.Npasosusuario++;
                Log.e("xxx3", "__" + soyvicr.Npasosusuario);
                progreso = true;
            }
        } catch (JSONException e) {
        }
        try {
            if (pasopaso == 7 && (estx.getString("cpest").equals("1") || estx.getString("cpest").equals("3"))) {
                soyvicr.Npasosusuario++;
                Log.e("xxx4", "__" + soyvicr.Npasosusuario);
                progreso = true;
            }
        } catch (JSONException e) {
        }
        try {
            // When quiencapturacpest is 2, steps 5 to 7 undo the count added above and hide the
            // bar again.
            if (pasopaso == 7 || pasopaso == 5 || pasopaso == 6) {
                if (estx.getString("quiencapturacpest").equals("2")) {
                    soyvicr.Npasosusuario--;
                    progreso = false;
                }
            }
        } catch (JSONException e) {
        }

        if (progreso) {
            // Progress is the number of answered questions plus the current question index,
            // measured against NpreguntasPrtogress. With 2 answered, index 1 and a max of 6, the
            // bar sits at 3 of 6.
            int progresoreal = (soyvicr.contadorcontestadas + soyvicr.pasopregunta);
            PB_progreso.setVisibility(View.VISIBLE);
            PB_progreso.setMax(soyvicr.NpreguntasPrtogress);
            PB_progreso.setProgress(progresoreal);
            Log.e("progreso", soyvicr.NpreguntasPrtogress + "_" + progresoreal + ":" + soyvicr.contadorcontestadas + " " + soyvicr.pasopregunta + " " + soyvicr.Npasosusuario);
        }

        // The last step always shows a full bar of 2 of 2.
        if (pasopaso == 9) {
            PB_progreso.setVisibility(View.VISIBLE);
            PB_progreso.setMax(2);
            PB_progreso.setProgress(2);
            TV_privacidad.setVisibility(View.VISIBLE);
        }

        IB_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Enc.ManagerClickBack();
            }
        });


        TV_cancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // primerapantalla equals pantallaactual on the first screen, and on the ticket
                // screen where both are -100. There, leaving needs a password that Exitencuesta
                // checks with the server.
                if (soyvicr.primerapantalla == soyvicr.pantallaactual) {

                    final Dialog alerta = new Dialog(Encuesta.this);
                    alerta.setTitle("Confirmar");
                    alerta.setContentView(R.layout.dialog_elimina_reporta);
                    alerta.setCanceledOnTouchOutside(true);
                    final EditText ET_pass = (EditText) alerta.findViewById(R.id.ET_pass);
                    TextView btn_cancelar = (TextView) alerta.findViewById(R.id.TV_Cancelar);
                    TextView btn_ok = (TextView) alerta.findViewById(R.id.TV_OK);


                    UserLog userLog = new UserLog(Encuesta.this);


                    btn_cancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alerta.dismiss();
                        }
                    });
                    btn_ok.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Exitencuesta(ET_pass.getText().toString());
                        }
                    });
                    alerta.show();
                } else {
                    final AlertDialog alertDialog = new AlertDialog.Builder(Encuesta.this).create();
                    alertDialog.setTitle("Confirmar");
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage("¿Desea cancelar esta encuesta? Perderá su avance.");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the survey allows saving without answers and this is step
                                    // 8, cancelling saves through CallSave(2); otherwise the
                                    // survey is reset through reserEncuesta.
                                    if(soyvicr.permitirnocontestoest==1 && pasopaso==8){
                                        Enc.CallSave(2);
                                        alertDialog.dismiss();
                                    }else{
                                        Enc.reserEncuesta();
                                        alertDialog.dismiss();
                                    }

                                }
                            });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancelar",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    alertDialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }

            }
        });

        // Replaces the keyboard mode set at the top with ALWAYS_HIDDEN once all the views are
        // wired.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        /*
        * Video inactividad encuesta
        * */
        handler = new Handler();
        // Idle action: opens videoo with the configured video, but only when a video name is set.
        rr = new Runnable() {
            public void run() {
                Intent intent = new Intent(Encuesta.this, videoo.class);
                intent.putExtra("video", soyvicr.videoplay);
                if (!soyvicr.videoplay.equals("")) {
                    startActivity(intent);
                }


            }
        };

        // The timer starts here only if an earlier load found the video on disk; for the current
        // load, InitData or ProgressBack start it instead.
        if (soyvicr.initivideo) {
            startHandler();
        }

    }

    /**
     * The pair used by the idle-video timer. rr is posted and removed on this same handler, so
     * startHandler and stopHandler must both go through these fields.
     */
    Handler handler;
    Runnable rr;


    /**
     * Every touch or key press restarts the ten-second countdown. Removing the pending post first
     * keeps only one post queued.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        stopHandler();//stop first and then start
        startHandler();
    }

    public void stopHandler() {
        handler.removeCallbacks(rr);
    }

    public void startHandler() {

        // rr runs after 10000 ms with no user interaction.
        handler.postDelayed(rr, 10000);
    }


    @Override
    protected void onStop() {

        super.onStop();
        // The pending video launch is cancelled when the activity stops; onRestart arms it again.
        stopHandler();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopHandler();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        stopHandler();
        startHandler();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the QR scan result is handled; a cancelled scan leaves the ticket field as it was.
        if (requestCode == 999) {
            if (resultCode == RESULT_OK) {
                ET_newticket.setText(data.getStringExtra("result"));
                TV_buscarTicket.callOnClick();
            }
        }
    }

    /*
     *
     * Inicializa preguntas
     * */
    private JSONObject initQ(JSONObject pregunta, int n) throws JSONException {

        // Adds empty answer slots to a question according to tipopre. Types 1, 2 and 5 to 8 get an
        // empty valor and otrovalor. Types 3 and 4 also copy opciones into opcionesX and overwrite
        // opciones with a fixed placeholder string. Other types pass through unchanged. A missing
        // tipopre, or a missing opciones for types 3 and 4, throws JSONException to the caller.
        String tipopregunta = pregunta.getString("tipopre");
        if (tipopregunta.equals("1") || tipopregunta.equals("2") || tipopregunta.equals("5") || tipopregunta.equals("6") || tipopregunta.equals("7") || tipopregunta.equals("8")) {
            pregunta.put("otrovalor", "");
            pregunta.put("valor", "");
        } else if (tipopregunta.equals("3")) {
            pregunta.put("opcionesX", pregunta.getString("opciones"));
            pregunta.put("otrovalor", "");
            pregunta.put("opciones", "(-123456789)");
            pregunta.put("valor", "");
        } else if (tipopregunta.equals("4")) {
            pregunta.put("opcionesX", pregunta.getString("opciones"));
            pregunta.put("otrovalor", "");
            pregunta.put("opciones", "()");
            pregunta.put("valor", "");
        }

        return pregunta;//JSON INICIALIZADO
    }

    private void generadorPreguntas(String preguntas) {
        try {

            // Splits the question list at the first question whose idreal equals incio_encuesta.
            // Earlier questions go to the operator list; that question and everything after it go
            // to the client list, because deteccion never turns false again. With incio_encuesta
            // "0" every question goes to the client, and with no match every question goes to the
            // operator.
            JSONArray jsonArr = new JSONArray(preguntas);
            soyvicr.npreguntas = jsonArr.length();
            // NpreguntasPrtogress gains 1 here plus 1 per client question. Five questions split at
            // the third give 2 operator questions, 3 client questions and an increase of 4.
            soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 1;
            JSONArray nuevasoperador = new JSONArray();
            JSONArray nuevaspreguntas = new JSONArray();


            Log.e("incio_encuesta", soyvicr.incio_encuesta);
            boolean deteccion = false;
            for (int n = 0; n <= soyvicr.npreguntas - 1; n++) {
                JSONObject pregunta = jsonArr.getJSONObject(n);
                JSONObject pre = initQ(pregunta, n);
                if (pregunta.getString("idreal").equals(soyvicr.incio_encuesta) || soyvicr.incio_encuesta.equals("0")) {
                    deteccion = true;
                }

                if (!deteccion) {
                    nuevasoperador.put(pre);

                } else {
                    nuevaspreguntas.put(pre);
                    soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 1;
                }
            }


            // The counts are replaced by the split sizes. The _REG fields receive the same strings
            // a second time alongside PRE and PREOPERADOR.
            soyvicr.npreguntas = nuevaspreguntas.length();
            soyvicr.npreguntasOperador = nuevasoperador.length();


            soyvicr.PRE = nuevaspreguntas.toString();
            soyvicr.PREOPERADOR = nuevasoperador.toString();
            soyvicr.PRE_REG = nuevaspreguntas.toString();
            soyvicr.PREOPERADOR_REG = nuevasoperador.toString();
        } catch (JSONException e) {

        }


    }

    private void Exitencuesta(final String contra) {
        // Checks the operator password with a validarfirma request. When the returned signature
        // has validado set to "true", the survey state is cleared and the activity closes.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Espere un momento . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        // When the token needs refreshing, this callback dismisses the current dialog and retries
        // the whole check with the same password. A failed refresh sends the user to login and
        // closes this activity.
        final RefreshToken tokeniza = new RefreshToken(getApplicationContext(), new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean refescado) {
                if (refescado) {
                    pDialog.dismiss();
                    Exitencuesta(contra);
                } else {
                    RA.RunLogin();
                    finish();
                }
            }
        });
        RequestQueue queue = soyvicr.cola();
        Api api = new Api(TypeMode.Debug);
        // Uri.encode keeps characters such as & or = in the password from splitting the query
        // string.
        String url = api.getURL(getApplicationContext(), "encuesta", HTTPMethod.Get, "operacion=validarfirma&pass=" + Uri.encode(contra));
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        boolean esexpirado = tokeniza.Check101(response);

                        // There are three outcomes. A usable token parses the reply; an unusable
                        // but unexpired one triggers a refresh and retry; an expired one goes to
                        // login.
                        if (tokeniza.CheckTokenFronString(response) && !esexpirado) {
                            try {
                                final JSONObject jsonx = new JSONObject(response);
                                interprete i = new interprete(jsonx);
                                if (i.getResult("meta", "code").equals("200")) {
                                    pDialog.dismiss();
                                    if (i.getResult("meta", "mensajeMostrar").equals("alert")) {
                                        Toast toast = Toast.makeText(Encuesta.this, i.getResult("meta", "mensaje"), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }

                                    // An empty firma closes the spinner and leaves the activity
                                    // open with no message.
                                    String firma = i.getResult("response", "firma");
                                    if (firma.length() > 0) {
                                        try {
                                            JSONObject jsonf = new JSONObject(firma);
                                            JsonGETER geterx = new JsonGETER();
                                            geterx.setJson(jsonf);
                                            String validado = geterx.GETTER("validado");
                                            if (validado.equals("true")) {

                                                // reiniti, the zeroed screen markers and
                                                // EncuestaCargada set to false make the next launch
                                                // load from the server again.
                                                soyvicr.reiniti();
                                                soyvicr.primerapantalla = 0;
                                                soyvicr.pantallaactual = 0;
                                                soyvicr.EncuestaCargada = false;
                                                finish();
                                            } else {
                                                Toast toast = Toast.makeText(Encuesta.this, "Datos incorrectos", Toast.LENGTH_LONG);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                toast.show();
                                            }
                                        } catch (Exception e) {
                                            Toast toast = Toast.makeText(Encuesta.this, "Error de conexión", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }


                                    }
                                } else {
                                    pDialog.dismiss();
                                    Toast toast = Toast.makeText(Encuesta.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast toast = Toast.makeText(Encuesta.this, "Ocurrio un error,intentalo de nuevo", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                pDialog.dismiss();
                            }
                        } else {

                            if (!esexpirado) {
                                pDialog.show();
                                tokeniza.startRefreshX();
                            } else {
                                //Es expirado, hay que recargar
                                pDialog.dismiss();
                                RA.RunLogin();
                                finish();
                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Toast toast = Toast.makeText(Encuesta.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                    }
                }
        );
        // 30 s timeout per attempt, with Volley's default retry count and backoff.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    private void InitData() {
        // Fetches the survey definition for Idreal, sending any ticket parameters and rt. The
        // reply is routed to the ticket screen, a server message, the stepped survey or the linear
        // survey activity.
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Cargando encuesta . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        final RefreshToken tokeniza = new RefreshToken(this, new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean refescado) {
                if (refescado) {
                    pDialog.dismiss();
                    InitData();
                } else {
                    RA.RunLogin();
                    finish();
                }
            }
        });
        RequestQueue queue = soyvicr.cola();
        Api api = new Api(TypeMode.Debug);
        // id_encuesta is set before the request so the Encuestador built in the reply can read it.
        soyvicr.id_encuesta = Integer.parseInt(Idreal);
        ticketer.setVisibility(View.GONE);
        String url = api.getURL(getApplicationContext(), "encuesta", HTTPMethod.Get, "operacion=leer&idreal=" + Idreal + PeticionAdicional + "&rtProceso=" + soyvicr.rt);
        Log.e("url peticionx", url);
        // Saveticket records the ticket part of the URL before the reply arrives.
        soyvicr.Saveticket = PeticionAdicional;
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        boolean esexpirado = tokeniza.Check101(response);

                        if (tokeniza.CheckTokenFronString(response) && !esexpirado) {
                            try {
                                final JSONObject jsonx = new JSONObject(response);
                                interprete i = new interprete(jsonx);
                                // A 200 code whose response is the literal string null still
                                // counts as a failure; the else branch shows the server message
                                // and closes the activity.
                                if (i.getResult("meta", "code").equals("200") && !jsonx.getString("response").equals("null")) {


                                    pDialog.dismiss();
                                    Log.e("entro aqui", "0");
                                    String encuestaconfigurada = i.getResult("response", "timeline");

                                    String est = i.getResult("response", "est");
                                    String pre = i.getResult("response", "pre");
                                    String emp = i.getResult("response", "emp");

                                    String enc = i.getResult("response", "enc");
                                    String cpre = i.getResult("response", "cpre");
                                    // Any failure reading modoenc, including an empty enc, falls
                                    // back to mode "0".
                                    try {
                                        JSONObject jsonenc = new JSONObject(enc);
                                        modoencuesta = jsonenc.getString("modoenc");
                                    } catch (Exception e) {
                                        modoencuesta = "0";
                                    }

                                    Log.e("supermodo", modoencuesta + "____");

                                    String data = i.getResult("response", "datos");
                                    soyvicr.DATOS = data;
                                    soyvicr.EST = est;
                                    soyvicr.EMP = emp;
                                    soyvicr.ENC = enc;
                                    soyvicr.REGLAS = cpre;
                                    soyvicr.PRE = pre;
                                    String msg = i.getResult("meta", "mensaje");
                                    try {
                                        // Cleared here so a later InitData does not resend a
                                        // ticket that has already been used.
                                        PeticionAdicional = "";
                                        final JSONObject json = new JSONObject(est);

                                        if(json.has("mostrarleyendasest")){
                                            try{
                                                soyvicr.muestraleyendas  = json.getInt("mostrarleyendasest");
                                            }catch (Exception e){
                                                soyvicr.muestraleyendas = 0;
                                            }
                                        }

                                        // The video flags are reset on every load, so a survey
                                        // without videoest never sets initivideo.
                                        soyvicr.initivideo = false;
                                        soyvicr.videoplay = "";
                                        if (json.has("videoest")) {
                                            try {
                                                elvideo = json.getString("videoest");
                                                soyvicr.videoplay = elvideo;
                                                if (!elvideo.equals("")) {
                                                    // A video already on disk arms the idle timer at
                                                    // once. Otherwise the user is offered a download,
                                                    // and the timer starts only when that download
                                                    // finishes.
                                                    if (utilidad.fileExists(Encuesta.this, elvideo)) {
                                                        soyvicr.initivideo = true;
                                                        startHandler();
                                                    } else {
                                                        soyvicr.initivideo = false;
                                                        Log.e("no existe", "no existe descargar");
                                                        descargar();
                                                    }
                                                }
                                            } catch (JSONException e) {
                                            }
                                        }


                                        // Ticket screen: when pre is empty, archivoest is set and
                                        // ejecotarticket is still true, the ticket entry is shown
                                        // and the method returns before any survey step is built.
                                        if (pre.equals("") && !json.getString("archivoest").equals("") && soyvicr.ejecotarticket) {
                                            Log.e("entro aqui", "1");
                                            soyvicr.especialcancel = false;

                                            TV_privacidad.setVisibility(View.GONE);

                                            if (json.has("validarlocalest")) {
                                                try{
                                                    soyvicr.validarlocalest = json.getInt("validarlocalest");
                                                }catch (Exception e){
                                                    soyvicr.validarlocalest = 0;
                                                }
                                            }
                                            // -100 marks both screen values, so the cancel button
                                            // asks for the password here. ARRAY_NAVEGACION later
                                            // keeps primerapantalla at -100.
                                            soyvicr.primerapantalla = -100;
                                            soyvicr.pantallaactual = -100;
                                            ET_newticket.setHint(json.getString("e_ticketest"));
                                            // The rt field is hidden when e_rtest is missing or
                                            // empty. The QR button follows e_qrest only when that
                                            // key exists.
                                            if (!json.has("e_rtest"))
                                                ET_newticket_rt.setVisibility(View.GONE);
                                            else {
                                                if (json.getString("e_rtest").length() > 0)
                                                    ET_newticket_rt.setHint(json.getString("e_rtest"));
                                                else
                                                    ET_newticket_rt.setVisibility(View.GONE);
                                            }
                                            if (json.has("e_qrest")) {
                                                if (json.getString("e_qrest").equals("1"))
                                                    TV_lectorqr.setVisibility(View.VISIBLE);
                                                else
                                                    TV_lectorqr.setVisibility(View.GONE);
                                            }


                                            soyvicr.SaveticketReload = false;
                                            soyvicr.loadnormal = false;
                                            ticketer.setVisibility(View.VISIBLE);
                                            IB_next.setVisibility(View.GONE);
                                            TV_cancela.setVisibility(View.VISIBLE);
                                            ImageView IV_logo = (ImageView) findViewById(R.id.IV_logo);
                                            ImageView IV_logo2 = (ImageView) findViewById(R.id.IV_logo2);
                                            ImageView IV_background = (ImageView) findViewById(R.id.IV_background);
                                            LinearLayout LL_color = (LinearLayout) findViewById(R.id.LL_color);

                                            imageSrc FetchImg = new imageSrc(getResources().getDisplayMetrics(), ImageExtractMode.Normal);

                                            if (json.has("color1barrasest")) {
                                                // Prefixing 80 turns an RRGGBB colour into an
                                                // AARRGGBB colour at about half opacity: #1A2B3C
                                                // becomes #801A2B3C.
                                                String statuscolor = json.getString("color1barrasest").replace("#", "#80");
                                                try{
                                                TV_buscarTicket.setBackgroundColor(Color.parseColor(json.getString("color1barrasest")));
                                                TV_lectorqr.setBackgroundColor(Color.parseColor(json.getString("color1barrasest")));
                                            }catch (Exception e){

                                                }
                                                LL_color.setBackgroundColor(Color.parseColor(statuscolor));


                                            }
                                            if (json.has("imagenfondoest")) {
                                                String urlImg = FetchImg.GET_ImgDiensionABCDE(json.getString("imagenfondoest"));
                                                Picasso.with(getApplicationContext()).load(urlImg).into(IV_background);


                                            }
                                            if (json.has("logoest")) {
                                                String urlImg = FetchImg.GET_ImgDiensionABCDE(json.getString("logoest"));
                                                Picasso.with(getApplicationContext()).load(urlImg).into(IV_logo);
                                            } else {
                                                IV_logo.setVisibility(View.GONE);
                                            }
                                            // opacidadsoyvicest is a percentage, so 40 becomes
                                            // 0.4f; without the key, the second logo is drawn at
                                            // 0.4. setFillAfter keeps the alpha after the
                                            // animation ends.
                                            if (!json.has("opacidadsoyvicest")) {
                                                AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 0.4f);
                                                alphaAnimation.setFillAfter(true);

                                                IV_logo2.startAnimation(alphaAnimation);
                                            } else {
                                                int opacidad = json.getInt("opacidadsoyvicest");
                                                float opacidadf = (float) (opacidad * .01);
                                                AlphaAnimation alphaAnimation = new AlphaAnimation(opacidadf, opacidadf);
                                                alphaAnimation.setFillAfter(true);

                                                IV_logo2.startAnimation(alphaAnimation);
                                            }


                                            return;
                                        }

                                        // This message path is reached only after the ticket
                                        // screen has been passed. Ticket-style surveys show the
                                        // entry again so another ticket can be tried; any other
                                        // survey closes.
                                        if (!msg.equals("")) {
                                            Log.e("entro aqui", "2");
                                            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                            if (pre.equals("") && !json.getString("archivoest").equals("")) {
                                                soyvicr.SaveticketReload = false;
                                                ticketer.setVisibility(View.VISIBLE);
                                                soyvicr.especialcancel = false;
                                            } else {
                                                finish();
                                            }
                                            return;
                                        }
                                        Log.e("entro aqui", "3");
                                        if(modoencuesta.equals("0")) {
                                            if (!enc.equals("")) {
                                                JSONObject jsones = new JSONObject(enc);
                                                // inicioclienteenc selects the first client question
                                                // used by the split in generadorPreguntas.
                                                soyvicr.incio_encuesta = jsones.getString("inicioclienteenc");
                                            }



                                            if (!pre.toString().equals("")) {
                                                // generadorPreguntas must run before
                                                // ARRAY_NAVEGACION, because the step order reads the
                                                // npreguntasOperador and NpreguntasPrtogress values
                                                // it sets.
                                                generadorPreguntas(pre);
                                                soyvicr.color2textoest = json.getString("color2textoest");
                                                soyvicr.color_texto = json.getString("color1textoest");

                                                soyvicr.permitirnocontestoest = Integer.parseInt(json.getString("permitirnocontestoest"));
                                                soyvicr.color2barrasest = json.getString("color2barrasest");
                                                soyvicr.color1barrasest = json.getString("color1barrasest");
                                                soyvicr.urlaviso = json.getString("urlavisoest");
                                                String modoguardar = json.getString("modoguardarencest");
                                                String archivo = json.getString("archivoest");

                                                UserLog log = new UserLog(Encuesta.this);
                                                log.setarchivoes(archivo);
                                                log.setTiposalvado(modoguardar);

                                                soyvicr.cpest = json.getString("cpest");
                                                // Only cpest 3 starts with a preset state taken from
                                                // iestadocpest; every other mode resets both state
                                                // ids to 0.
                                                if (soyvicr.cpest.equals("3")) {
                                                    soyvicr.id_estado = Integer.parseInt(json.getString("iestadocpest"));
                                                    soyvicr.id_estado_default = Integer.parseInt(json.getString("iestadocpest"));
                                                } else {
                                                    soyvicr.id_estado = 0;
                                                    soyvicr.id_estado_default = 0;
                                                }

                                                TV_cancela.setTextColor(Color.parseColor(soyvicr.color_texto));
                                                ARRAY_NAVEGACION(json);

                                                // With the order built, the step at pasoEncuesta is
                                                // started, while the employee photos download in the
                                                // background.
                                                pasopaso = soyvicr.Orden_pasos[soyvicr.pasoEncuesta];
                                                Enc = new Encuestador(Encuesta.this, pasopaso, String.valueOf(soyvicr.id_encuesta));
                                                Enc.SetEST(est);
                                                JSONArray jsonArray = procesa_empleados(emp);
                                                DownloadFile fileDownloader = new DownloadFile();
                                                fileDownloader.execute(jsonArray);
                                                Enc.Run();
                                                TV_privacidad.setVisibility(View.VISIBLE);
                                                TV_privacidad.setTextColor(Color.parseColor(soyvicr.color_texto));
                                                soyvicr.EncuestaCargada = true;
                                                IB_next.setVisibility(View.VISIBLE);
                                            } else {

                                                finish();
                                            }
                                        }else{
                                            // Any modoenc other than "0" hands over to the linear
                                            // survey. EncuestaCargada set to false makes a later
                                            // return to this activity load again.
                                            Intent intent =  new Intent(Encuesta.this,EncuestaLinealActivity.class);
                                            soyvicr.EncuestaCargada = false;
                                            finish();
                                            startActivity(intent);

                                        }
                                    } catch (JSONException e) {

                                    }

                                } else {

                                    String msg = i.getResult("meta", "mensaje");
                                    Toast.makeText(Encuesta.this, "" + msg + " ", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                pDialog.dismiss();

                                Toast toast = Toast.makeText(Encuesta.this, "Ocurrio un error en la conexión, intentalo de nuevo", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                // After a ticket search, the entry is shown again for another try;
                                // otherwise the activity closes and the next launch reloads.
                                if (esticker) {
                                    ticketer.setVisibility(View.VISIBLE);
                                } else {
                                    soyvicr.EncuestaCargada = false;
                                    finish();
                                }
                            }
                        } else {


                            // Same token handling as in Exitencuesta. A refreshed token reruns
                            // InitData with the same PeticionAdicional, since it is cleared only
                            // after a parsed reply.
                            if (esexpirado) {
                                //Es expirado! Hay que volver a abrir
                                pDialog.dismiss();
                                RA.RunLogin();
                                finish();
                            } else {
                                pDialog.show();
                                tokeniza.startRefreshX();
                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        android.support.v7.app.AlertDialog alertDialog = new AlertDialog.Builder(Encuesta.this).create();
                        alertDialog.setTitle("Alerta");
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("No se pudo cargar la Encuesta, No se detectó conexión a Internet");
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK restarts this activity with the same intent, and
                                        // EncuestaCargada set to false makes the new instance call
                                        // InitData.
                                        soyvicr.EncuestaCargada = false;
                                        finish();
                                        startActivity(getIntent());
                                    }
                                });


                        alertDialog.show();
                    }
                }
        );
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }

    /*
    * @emp JSON array que contiene todos los empleados de la encuesta
    * @Return Regresa un JsonArray con las 3 variantes de los nombres de la cadenas listos para procesarse
    * */
    private JSONArray procesa_empleados(String emp) {
        // Adds to each employee the photo URL returned by GET_ImgDiensionABCDE as archivo, its
        // last path segment as nameAndroid, and the survey id. The first failing entry ends the
        // loop, and the entries gathered so far are returned.
        JSONArray arrayx = new JSONArray();
        try {
            JSONArray jsonArray = new JSONArray(emp);
            imageSrc FetchImg = new imageSrc(getResources().getDisplayMetrics(), ImageExtractMode.Normal);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject unidad = jsonArray.getJSONObject(i);
                unidad.put("archivo", FetchImg.GET_ImgDiensionABCDE(unidad.getString("fotoemp")));
                unidad.put("nameAndroid", GETLASTURL(unidad.getString("fotoemp")));
                unidad.put("idencuesta", Idreal);
                arrayx.put(unidad);
            }
        } catch (Exception e) {
        }


        return arrayx;
    }



    /*
    *Generar la navegación
    * */
    private void ARRAY_NAVEGACION(JSONObject json) {
        // Writes step codes into soyvicr.Orden_pasos in order. pos always points at the last
        // written index and starts at -1, so the first step lands at index 0. Operator steps come
        // first, then step 2 for the client questions, the client-side steps 3, 4 and 5 to 7, and
        // finally 8 and 9. A key missing from json throws JSONException and skips only that block.
        int pos = -1;
        try {
            // Any of these flags puts step 1 at index 0. Because the checks run in order, a
            // missing key skips the rest of the condition.
            if (json.getString("pedirnumerosecretoest").equals("1") || json.getString("solicitarticketest").equals("1") || json.getString("solicitarticketest").equals("2") || json.getString("solicitarticketest").equals("3") || json.getString("solicitarimporteest").equals("1")) {
                soyvicr.Orden_pasos[0] = 1; //Paso del ingreso del nip
                pos = 0;
            }
        } catch (JSONException e) {
        }

        try {
            if (json.getString("solicitarquienatendioest").equals("2")) { //Pregunta para diferentes usuarios
                soyvicr.Orden_pasos[pos + 1] = 3;
                pos = pos + 1;
            }
        } catch (JSONException e) {
        }

        try {
            // The operator captures client data when quiencapturainfoclienteest is 2 or 0, and
            // only if a name is requested or modoemailcelest is not 5. Value 1 places the same
            // step after the questions instead.
            if ((json.getString("quiencapturainfoclienteest").equals("2") || json.getString("quiencapturainfoclienteest").equals("0")) && (json.getString("solicitarnombreest").equals("1") || !json.getString("modoemailcelest").equals("5"))) {
                soyvicr.Orden_pasos[pos + 1] = 4; //Pregunta para capturar datos de cliente
                pos = pos + 1;
            }
        } catch (JSONException e) {
        }

        try {
            // cpest selects the code steps: 1 gives 5, 6, 7; 2 gives 5, 6; 3 gives 6, 7; 4 gives
            // 5. The client-side copy below uses the same mapping and also adds the step count to
            // NpreguntasPrtogress.
            if (json.getString("quiencapturacpest").equals("2") || json.getString("quiencapturacpest").equals("0")) {//El operador captura
                if (json.getString("cpest").equals("1")) {

                    soyvicr.Orden_pasos[pos + 1] = 5;
                    pos = pos + 1;
                    soyvicr.Orden_pasos[pos + 1] = 6;
                    pos = pos + 1;
                    soyvicr.Orden_pasos[pos + 1] = 7;
                    pos = pos + 1;
                } else {
                    if (json.getString("cpest").equals("2")) {
                        soyvicr.Orden_pasos[pos + 1] = 5;
                        pos = pos + 1;
                        soyvicr.Orden_pasos[pos + 1] = 6;
                        pos = pos + 1;
                    } else {
                        if (json.getString("cpest").equals("3")) {
                            soyvicr.Orden_pasos[pos + 1] = 6;
                            pos = pos + 1;
                            soyvicr.Orden_pasos[pos + 1] = 7;
                            pos = pos + 1;
                        } else {
                            if (json.getString("cpest").equals("4")) {
                                soyvicr.Orden_pasos[pos + 1] = 5;
                                pos = pos + 1;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

        // Step 10 appears only when generadorPreguntas left questions for the operator.
        if (soyvicr.npreguntasOperador > 0) {
            soyvicr.Orden_pasos[pos + 1] = 10;
            pos = pos + 1;
        }


        // Example: with pedirnumerosecretoest 1, quiencapturacpest 1, cpest 2, the other flags off
        // and no operator questions, the array starts 1, 2, 5, 6, 8, 9.
        // id_posicionEncuesta_usuario becomes 4, and NpreguntasPrtogress rises by 2.
        soyvicr.Orden_pasos[pos + 1] = 2; //Paso pregunta y reglas
        pos = pos + 1;
        try {
            if (json.getString("solicitarquienatendioest").equals("1")) { //Pregunta para mismo cliente
                soyvicr.Orden_pasos[pos + 1] = 3;
                pos = pos + 1;
                soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 1;
            }
        } catch (JSONException e) {
        }
        try {
            if (json.getString("quiencapturainfoclienteest").equals("1") && (json.getString("solicitarnombreest").equals("1") || !json.getString("modoemailcelest").equals("5"))) {
                soyvicr.Orden_pasos[pos + 1] = 4; //Pregunta para capturar datos de cliente
                pos = pos + 1;
                soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 1;
            }
        } catch (JSONException e) {
        }

        try {
            if (json.getString("quiencapturacpest").equals("1")) {

                if (json.getString("cpest").equals("1")) {
                    soyvicr.Orden_pasos[pos + 1] = 5;
                    pos = pos + 1;
                    soyvicr.Orden_pasos[pos + 1] = 6;
                    pos = pos + 1;
                    soyvicr.Orden_pasos[pos + 1] = 7;
                    pos = pos + 1;

                    soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 3;
                } else {
                    if (json.getString("cpest").equals("2")) {
                        soyvicr.Orden_pasos[pos + 1] = 5;
                        pos = pos + 1;
                        soyvicr.Orden_pasos[pos + 1] = 6;
                        pos = pos + 1;
                        soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 2;
                    } else {
                        if (json.getString("cpest").equals("3")) {
                            soyvicr.Orden_pasos[pos + 1] = 6;
                            pos = pos + 1;
                            soyvicr.Orden_pasos[pos + 1] = 7;
                            pos = pos + 1;
                            soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 2;
                        } else {
                            if (json.getString("cpest").equals("4")) {
                                soyvicr.Orden_pasos[pos + 1] = 5;
                                pos = pos + 1;
                                soyvicr.NpreguntasPrtogress = soyvicr.NpreguntasPrtogress + 1;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        // Step 8 always follows, and its index is stored in id_posicionEncuesta_usuario; step 9
        // closes the order. Only indexes 0 to pos+1 are written.
        soyvicr.Orden_pasos[pos + 1] = 8;
        soyvicr.id_posicionEncuesta_usuario = pos + 1;
        pos++;
        soyvicr.Orden_pasos[pos + 1] = 9;

        // Only index 0 has an effect: primerapantalla takes the first step code unless the ticket
        // screen has set it to -100.
        for (int i = 0; i <= pos + 1; i++) {
            if (i == 0) {
                if (soyvicr.primerapantalla != -100) {
                    soyvicr.primerapantalla = soyvicr.Orden_pasos[i];
                }
            }
        }
    }

    /*
     * Funcion de uso general que extrae el nombre de una ruta de archivo
     * */
    private String GETLASTURL(String url) {
        // "fotos/equipo/ana.jpg" gives "ana.jpg". With no slash, lastIndexOf returns -1, so the
        // whole string is kept.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /*
     * Regresa el archivo dentro de la carpeta indicada, sin permitir rutas fuera de ella
     * */
    private static File archivoEnCarpeta(File carpeta, String nombre) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so a name like "x/../../a.mp4" resolves
        // outside the folder and is rejected. The trailing separator in base also stops a sibling
        // such as systemvic2 from passing the prefix test.
        File archivo = new File(carpeta, nombre);
        String base = carpeta.getCanonicalPath() + File.separator;
        if (!archivo.getCanonicalPath().startsWith(base)) {
            throw new IOException("Ruta de archivo fuera de la carpeta: " + nombre);
        }
        return archivo;
    }

    private void Iniciasubida() {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Espere un momentoe ...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);

        final DataBase DBXX = new DataBase(this);
        // Takes one pending row with subida=1. After each successful upload the method calls
        // itself again, so rows are sent one at a time until none with subida=1 remain.
        JSONArray respuesta = DBXX.GetDatabyCondition("encuestas", "subida=1 limit 1");
        JSONObject respuestax = null;
        // getJSONObject(0) throws on an empty result; the length check below keeps the null
        // respuestax from being used.
        try {
            respuestax = respuesta.getJSONObject(0);
        } catch (JSONException e) {

        }
        if (respuesta.length() > 0) {
            pDialog.show();
            try {
                final JSONObject encuesta = new JSONObject(respuestax.getString("jsonencuesta"));
                final String id = respuestax.getString("idestablecimiento");
                final String id_bd = respuestax.getString("_id");
                Api api = new Api(TypeMode.Debug);
                String url = api.getURL(this, "encuesta", HTTPMethod.Post, "operacion=guardaEncuesta&plataforma=android&idreal=" + id + "&estiemporeal=" + 0);


                RequestQueue queue = soyvicr.cola();
                JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, encuesta,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(final JSONObject response) {
                                pDialog.dismiss();
                                interprete i = new interprete(response);
                                String estado = i.getResult("meta", "code");
                                String idrespuesta = "0";
                                try {
                                    idrespuesta = i.getResult("response", "idrespuesta");
                                } catch (Exception e) {
                                }
                                if (estado.equals("200")) {

                                    // A 200 reply without an idrespuesta marks the row with subida
                                    // 0 so it is not picked again; a reply with an id deletes the
                                    // row.
                                    if (idrespuesta.equals("0") || idrespuesta.equals("")) {
                                        DBXX.Update("encuestas", "subida='0'", "_id='" + id_bd + "'");
                                    } else {
                                        DBXX.erase("encuestas", "_id='" + id_bd + "'");
                                    }


                                    Iniciasubida();
                                } else {
                                    // Any other code stops the chain with a toast, and the row
                                    // keeps subida 1.
                                    Toast toast = Toast.makeText(Encuesta.this, "No se pudo guardar la encuesta", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        }
                );
                postRequest.setRetryPolicy(new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.add(postRequest);
            } catch (JSONException e) {
            }
        }
    }

    public void descargar() {
        // Asks before downloading the idle video. Choosing "Ahora no" leaves initivideo false, so
        // the idle video stays off for this load.
        final AlertDialog alertDialog = new AlertDialog.Builder(Encuesta.this).create();
        alertDialog.setTitle("Descarga de video");
        alertDialog.setMessage("La encuesta tiene un video que necesita descargar.");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Descargar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                        new ProgressBack().execute("");
                        alertDialog.dismiss();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ahora no", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                }

        );


        alertDialog.show();
    }

    //Background Async Task
    private class ProgressBack extends AsyncTask<String, String, String> {

        // Progress Dialog
        ProgressDialog PD;

        /**
         * Before starting background thread Show Progress Dialog
         */
        protected void onPreExecute() {
            // Horizontal bar from 0 to 100, fed with percentages through onProgressUpdate.
            PD = new ProgressDialog(Encuesta.this);
            PD.setMessage("El video se está descargando ...");
            PD.setIndeterminate(false);
            PD.setMax(100);
            PD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            PD.setCancelable(false);
            PD.setCanceledOnTouchOutside(false);

            PD.show();

        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_url) {
            try {
                // The video name serves as both the last URL segment and the local file name.
                // archivoEnCarpeta rejects a name that would resolve outside the systemvic folder
                // before anything is fetched.
                String urlx = "https://media.example/videos/" + elvideo;
                String archivo = elvideo;

                String direccion = Environment.getExternalStorageDirectory().toString();
                File carpeta = new File(direccion, "systemvic");
                carpeta.mkdir();
                File destino = archivoEnCarpeta(carpeta, archivo);

                URL url = new URL(urlx);

                HttpURLConnection urlConnection;

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);
                // connect
                urlConnection.connect();
                // set the path where we want to save the file
                FileOutputStream fileOutputStream = new FileOutputStream(destino);
                // Get file length
                int lenghtOfFile = urlConnection.getContentLength();
                // to get data from the url
                InputStream inputStream = urlConnection.getInputStream();
                //this is used for when reading bytes from the input stream
                int bytesRead;
                //total read variable is used to store total downloaded bytes
                long total = 0;
                // create a buffer...
                byte[] buffer = new byte[1024];
                // total is a long, so total * 100 cannot overflow for large files: 512000 of
                // 2048000 bytes publishes 25.
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    total += bytesRead; //Suma
                    // Publish the progress

                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));

                    fileOutputStream.write(buffer, 0, bytesRead);
                }

                // Once the whole file is written, the idle timer is armed and initivideo is set,
                // so later instances of this activity start the timer in onCreate.
                PD.dismiss();
                startHandler();
                soyvicr.initivideo = true;
                fileOutputStream.close();
                inputStream.close();
                urlConnection.disconnect();


            } catch (IOException e) {
                // On any I/O failure initivideo stays false, and onPostExecute only closes the
                // dialog.
                Log.e("Error....", e.toString());
            }
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String result) {
            PD.dismiss();
        }

        /**
         * Updating progress bar
         **/
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage **
            PD.setProgress(Integer.parseInt(progress[0]));
        }
    }

    /**
     * Empty override: the back key does nothing, so the user leaves only through the cancel action
     * or the survey flow itself.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Downloads each employee photo listed by procesa_empleados into the systemvic folder and
     * records it in the personal table, with a blocking spinner while the task runs.
     */
    private class DownloadFile extends AsyncTask<JSONArray, Void, Void>{

        ProgressDialog barProgressDialog;
        /**
         * Counts photos whose download call returned without an IOException; it is shown through
         * onProgressUpdate.
         */
        int elementos = 0;
        int elementoscorrectos = 0;


        protected void onPreExecute()
        {
            super.onPreExecute();
            barProgressDialog = new ProgressDialog(Encuesta.this);
            barProgressDialog.setMessage("Cargando archivos");
            barProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            barProgressDialog.setProgress(0);
            barProgressDialog.setCanceledOnTouchOutside(false);
            barProgressDialog.setCancelable(false);
            barProgressDialog.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            barProgressDialog.dismiss();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            barProgressDialog.setProgress(elementos);
        }

        @Override
        protected Void doInBackground(JSONArray... jsonArrays) {
            DataBase dataBase = new DataBase(Encuesta.this);
            String direccion = Environment.getExternalStorageDirectory().toString();
            File carpeta = new File(direccion, "systemvic");
            carpeta.mkdir();
            JSONArray jsonArray = jsonArrays[0];

            // The maximum is the employee count, and each finished photo publishes one step of
            // progress.
            int total = jsonArray.length();
            barProgressDialog.setMax(total);
            for (int i = 0; i < total; i++) {
                String url = "";

                try {
                    JSONObject objeto = jsonArray.getJSONObject(i);
                    // Encoding the whole URL and then restoring ":" and "/" escapes only the other
                    // characters. URLEncoder turns spaces into "+", which is then rewritten as
                    // %20, so "fotos/Ana Ruiz.jpg" becomes "fotos/Ana%20Ruiz.jpg".
                    url = URLEncoder.encode(objeto.getString("archivo"), "UTF-8");
                    url = url.replace("%3A", ":");
                    url = url.replace("%2F", "/");
                    url = url.replace("+", "%20");

                    String archivo2 = objeto.getString("nameAndroid");

                    // The local name comes from the server's photo path, so it is checked against
                    // the folder first. A rejected name throws IOException, which the outer catch
                    // handles by skipping that employee.
                    final File file = archivoEnCarpeta(carpeta, archivo2);

                    try {
                        file.createNewFile();
                        // The row is added before the download, so an employee whose download
                        // throws IOException still has a row.
                        dataBase.Add("personal", "idencuesta,idepleado,url,urlinapp", "'"+Idreal+"','"+objeto.getString("idreal")+"','"+objeto.getString("archivo")+"','"+objeto.getString("nameAndroid")+"'");
                        FileDownloader.downloadFile( url,file);

                        elementos++;
                        publishProgress();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {

                }

            }

            return null;
        }
    }





}
