/*
 * Runs the home screen: it prepares the local database, wires the buttons, and loads a server
 * timeline into a pull-to-refresh list through ContentManager. When the server reply calls for it,
 * the load is retried after a token refresh, or the user is sent to login. Surveys stored in the
 * local encuestas table are uploaded one at a time. A confirmation flags every row with
 * subida='1', then Iniciasubida sends one flagged row, deletes or unflags it on success, and calls
 * itself until none remain. onResume keeps the survey counter and upload bar in step with the
 * table, and a background task downloads a video file to external storage.
 */
package com.torvira.soyvic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.ContentManager;
import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.DataBaseHelper;
import com.torvira.soyvic.Framework.PermisosMarshallow;
import com.torvira.soyvic.Framework.RefreshToken;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.ListViewPro.XListView;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main extends AppCompatActivity implements XListView.IXListViewListener{

    /*mini framework propio*/
    private ImageView IV_sube;
    /**
     * Posts the delayed reload used by pull-to-refresh in onRefresh.
     */
    private Handler mHandler;
    /**
     * Rebuilt by every InitData call, so the refresh button and onRefresh act on whichever
     * instance the last load created.
     */
    private ContentManager CM;
    private RunnerActivitie RA;
    /**
     * Application context, set in Iniciador and used for UserLog, the login intent and each
     * ContentManager.
     */
    private Context contexto;
    /**
     * Created in onCreate with the activity, then replaced in Iniciador by one built on the
     * application context.
     */
    private UserLog UL;
    DataBaseHelper myDbHelper;
    private XListView LV_contenido;
    private LinearLayout LL_sube;
    private ImageButton IB_refresca;
    /**
     * Count of upload attempts in the current run, shown in the progress message.
     */
    private int nencuesta;
    private ImageButton IB_close;
    private HomeKeyLocker mHomeKeyLocker;
    private TextView TV_Nencuestas;
    private ToggleButton mTbLock;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myDbHelper = new DataBaseHelper(this);
        mHandler = new Handler();
        UL = new UserLog(this);
        new PermisosMarshallow(this).ASK_permiso("Esta aplicación requiere algunos permisos para funcionar correctamente, presione 'ok' para iniciar");
        Button bbt = (Button) findViewById(R.id.b_con);
        bbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent x = new Intent(Main.this, SqlServer.class);
                Main.this.startActivity(x);
            }
        });

        ImageView IV_123 = (ImageView) findViewById(R.id.IV_123);
     IV_123.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent x = new Intent(Main.this, rastroActivity.class);
                Main.this.startActivity(x);
            }
        });

        Button BDes = (Button) findViewById(R.id.descarga);
        BDes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The string argument is ignored; the task always downloads the same fixed file.
                new ProgressBack().execute("");
            }
        });

        // The database must exist before anything reads the encuestas table; a creation failure
        // becomes an Error that ends the app.
        try {
            myDbHelper.createDataBase();
        } catch (IOException ioe) {
            throw new Error("Unable to create database");
        }

        // An open failure is only printed, so Iniciador still runs against whatever state the
        // helper is left in.
        try {
            myDbHelper.openDataBase();
        } catch (SQLException sqle) {
            try {
                throw sqle;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Builds the list and queues the first timeline load before the consent check below may
        // leave this screen.
        Iniciador();

        // With no privacy consent given to the push-notification SDK and a stored notify setting
        // of "0", the policy screen replaces this one, and finish removes Main from the back
        // stack.
        if (!OneSignal.userProvidedPrivacyConsent()) {
            if (UL.getNotifica().equals("0")){
                Intent x = new Intent(getApplicationContext(), politicasActivity.class);
                x.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(x);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The guard skips the refresh until Iniciador has bound the views. After that, the counter
        // and the upload bar are updated here, so they reflect rows added or removed while another
        // screen was in front.
        if (TV_Nencuestas != null) {
            TV_Nencuestas.setText(myDbHelper.Getnrows("encuestas") + " encuestas");
            Log.e("encuestas", myDbHelper.Getnrows("encuestas") + " encuestas");
            LinearLayout LL_zubex = (LinearLayout) findViewById(R.id.LL_sube);
            // The bar is hidden on an empty table and shown again once it has at least one row.
            if (myDbHelper.Getnrows("encuestas") == 0) {
                LL_zubex.setVisibility(View.GONE);
            } else {
                LL_zubex.setVisibility(View.VISIBLE);
            }
        }
        // Resets the silencioEncuesta tag to "0" on the notification service each time the screen
        // returns; any failure is ignored.
        JSONObject x = new JSONObject();
        try {
            x.put("silencioEncuesta", "0");
            OneSignal.sendTags(x);
        } catch (Exception p) {
        }
    }

    public void Iniciador(){
        contexto=getApplicationContext();
        RA = new RunnerActivitie(this);
        LV_contenido = (XListView) findViewById(R.id.LV_contenido);
        LV_contenido.setXListViewListener( this);
        // Pull-to-refresh triggers onRefresh; load-more stays off, which is why onLoadMore is
        // empty.
        LV_contenido.setPullRefreshEnable(true);
        LV_contenido.setPullLoadEnable(false);
        IV_sube = (ImageView) findViewById(R.id.IV_sube);
        TV_Nencuestas = (TextView) findViewById(R.id.TV_nencuetas);
        TV_Nencuestas.setText(myDbHelper.Getnrows("encuestas")+" encuestas");
        LL_sube = (LinearLayout) findViewById(R.id.LL_sube);
        // Only hides the bar here; onResume is what shows it again.
        if (myDbHelper.Getnrows("encuestas")==0){
            LL_sube.setVisibility(View.GONE );
        }
        // Empties the personal table every time the home screen is set up.
        myDbHelper.erasetable("personal");
        IV_sube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the live row count at click time, so the confirmation only appears when
                // there is something to send.
                if(myDbHelper.Getnrows("encuestas")>0){
                    final AlertDialog registroDialogox = new AlertDialog.Builder(Main.this).create();
                    registroDialogox.setTitle("Confirmar");
                    registroDialogox.setCancelable(false);
                    registroDialogox.setMessage("¿Subir todas las encuestas?");
                    registroDialogox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            registroDialogox.dismiss();
                            // Restarts the attempt counter so the numbering in the progress dialog
                            // begins at 1.
                            nencuesta=0;
                            // Flagging every row before the first call defines the batch.
                            // Iniciasubida picks only flagged rows, and each successful send
                            // unflags or deletes its row, so the chain ends when the batch is
                            // done.
                            new DataBase(Main.this).Update("encuestas","subida='1'", "1=1");
                            Iniciasubida(true);
                        }
                    });
                    registroDialogox.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener()  {
                        public void onClick(DialogInterface dialog, int which) {
                            registroDialogox.dismiss();
                        }
                    });
                    registroDialogox.show();
                }else{
                    Toast.makeText(Main.this,"No hay encuestas para subir",Toast.LENGTH_LONG).show();
                }
            }
        });

        UL  = new UserLog(contexto);
        IB_refresca = (ImageButton) findViewById(R.id.IB_refresca);
        IB_refresca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the current list before the full reload.
                CM.Clear();
                InitData("");
            }
        });
        IB_close = (ImageButton) findViewById(R.id.IB_close);
        IB_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog registroDialogox = new AlertDialog.Builder(Main.this).create();
                registroDialogox.setTitle("Confirmar");
                registroDialogox.setCancelable(false);
                registroDialogox.setMessage("¿Cerrar sesión?");
                registroDialogox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Drops the stored session before opening login with empty extras; finish
                        // keeps Back from returning to Main.
                        UL.kill_session();
                        Intent x = new Intent(contexto, LoginActivity.class);
                        x.putExtra("Token", "");
                        x.putExtra("Modo", "");
                        x.putExtra("TipoStart", "");
                        startActivity(x);
                        Main.this.finish();
                        registroDialogox.dismiss();
                    }
                });
                registroDialogox.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancelar", new DialogInterface.OnClickListener()  {
                    public void onClick(DialogInterface dialog, int which) {
                        registroDialogox.dismiss();
                    }
                });
                registroDialogox.show();
            }
        });
        LV_contenido.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View v, int index, long arg3) {
                // The selected adapter item is a JSONObject that is handed unchanged to
                // RA.Executor.
                JSONObject x = (JSONObject) LV_contenido.getAdapter().getItem(index);
                RA.Executor(x);//ejecutador del sistema
            }
        });
        // First timeline load; it also creates the ContentManager that the refresh button and
        // onRefresh use.
        InitData("");
    }

    /**
     * Sends one flagged survey per call and recurses from the success callback, so uploads are
     * strictly sequential. With three flagged rows the dialog reads "Enviando encuesta: 1", then
     * 2, then 3. The fourth call finds no row, updates the counter and, when muestradiaogo is
     * true, shows the completion notice. A non-200 code, a network error or malformed stored JSON
     * stops the chain, leaving the unsent rows in the table.
     */
    private void Iniciasubida(final boolean muestradiaogo) {
        final ProgressDialog pDialog = new ProgressDialog(this);
        nencuesta++;
        pDialog.setMessage("Enviando encuesta: "+ nencuesta);
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        final DataBase DBXX = new DataBase(this);
        // The limit clause rides inside the condition string, so at most one row comes back.
        JSONArray encuestas = DBXX.GetDatabyCondition("encuestas", "subida=1 limit 1");
        Log.e("JAsjon",encuestas.toString());
        JSONObject encuesta = null;
        // On an empty result getJSONObject throws and encuesta stays null; the length check below
        // keeps that null from being used.
        try {
            encuesta = encuestas.getJSONObject(0);
        } catch (JSONException e) {}
        if(encuestas .length()>0){
            if(muestradiaogo){
                pDialog.show();
            }
            try {
                // The jsonencuesta column holds the survey as JSON text, which becomes the POST
                // body.
                JSONObject temp_json_enc = new JSONObject(encuesta.getString("jsonencuesta"));

                interprete inter = new interprete(temp_json_enc);
                // The data.masget fragment is appended directly after the idreal value in the
                // query string.
                String masget = inter.getResult("data", "masget");
                Log.e("masget", masget);
                final String idestablecimiento = encuesta.getString("idestablecimiento");
                // The local _id selects the row to delete or unflag once the server answers.
                final String id_bd = encuesta.getString("_id");
                Api api = new Api(TypeMode.Debug);
                String url = api.getURL(this, "encuesta", HTTPMethod.Post, "operacion=guardaEncuesta&tiemporealres=0&plataforma=android&idreal=" + idestablecimiento + masget);
                Log.e("sincro url", url);
                try {
                    // The body also carries the fragment and the final URL; a failure adding them
                    // is ignored and the send still goes ahead.
                    temp_json_enc.put("super_data", masget);
                    temp_json_enc.put("super_url", url);
                    Log.e("sincro superurl", temp_json_enc.toString());
                } catch (Exception e) {
                }
                // Uses the request queue held by the application object.
                RequestQueue requestQueue = ((soyvic) getApplication()).cola();
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, temp_json_enc, new com.android.volley.Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        Log.e("sincro envio", response.toString());
                        interprete inter = new interprete(response);
                        String codigo = inter.getResult("meta", "code");
                        String id = "0";

                        try {
                            id = inter.getResult("response", "idrespuesta");
                        } catch (Exception e) {
                        }

                        // Only code 200 advances the chain. An idrespuesta of "0" or empty keeps
                        // the row but sets subida='0', so the next query skips it; any other id
                        // deletes the row. Either way the row leaves the batch, which lets the
                        // recursion terminate.
                        if (codigo.equals("200")) {
                            if (id.equals("0") || id.equals("")) {
                                DBXX.Update("encuestas", "subida='0'", "_id='" + id_bd + "'");
                            } else {
                                DBXX.erase("encuestas", "_id='" + id_bd + "'");
                            }

                            pDialog.dismiss();
                            Iniciasubida(muestradiaogo);
                        } else {
                            pDialog.dismiss();
                            Toast toast = Toast.makeText(Main.this, "No se pudo guardar la encuesta", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }
                }, new com.android.volley.Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Toast toast = Toast.makeText(Main.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
                // Volley grows the timeout by timeout × multiplier per retry: 30 s for the first
                // attempt, then 60 s for the single retry.
                jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0F));
                requestQueue.add(jsObjRequest);
            } catch (JSONException e) {
                pDialog.dismiss();
                Log.e("fallo Joerrorx", e.toString());
            }
        }else{
            // Reached once no flagged row remains. The counter shows what stays in the table, such
            // as rows unflagged for lacking a response id.
            TV_Nencuestas.setText(DBXX.Getnrows("encuestas") + " encuestas");
            final AlertDialog registroDialogox = new AlertDialog.Builder(this).create();
            registroDialogox.setTitle("Aviso");
            registroDialogox.setCancelable(false);
            registroDialogox.setMessage("Finalizó la subida de encuestas");
            registroDialogox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    registroDialogox.dismiss();
                }
            });
            // Without muestradiaogo the run finishes without a notice.
            if(muestradiaogo){
                registroDialogox.show();
            }
        }
    }

    /**
     * Loads the home timeline with a GET and feeds it to a fresh ContentManager. The reply is
     * checked first with Check101, which leads to login, and then for token validity. A valid
     * token with code 200 renders response.timeline. An invalid token starts a refresh whose
     * callback either reruns InitData with the same gopos or sends the user to login; gopos is
     * only passed along to that retry.
     */
    private void InitData(final String gopos) {
        final ProgressDialog pDialog = new ProgressDialog(Main.this);
        pDialog.setMessage("Cargando datos . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        final RefreshToken tokeniza = new RefreshToken(contexto, new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean respuesta) {
                if(respuesta){
                    pDialog.dismiss();
                    InitData(gopos);
                }else {
                    RA.RunLogin();
                    finish();
                    //redirigir a login
                }
            }
        });
        CM = new ContentManager(LV_contenido , contexto,null,this);
        RequestQueue requestQueue = ((soyvic) getApplication()).cola();
        String url = new Api(TypeMode.Debug).getURL(getApplicationContext(),"homeAndroid2", HTTPMethod.Get, "");
        Log.e("main",url);
        StringRequest postRequest = new StringRequest(
            Request.Method.GET,
            url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e("xxxx", response);
                    // pasador records the Check101 outcome; it overrides token validity and always
                    // ends in login.
                    boolean pasador=false;
                    if(tokeniza.Check101(response)){
                        pasador=true;
                    }
                    boolean estado_token = tokeniza.CheckTokenFronString(response);
                    if (estado_token && !pasador) {
                        try {
                            JSONObject json = new JSONObject(response);
                            interprete inter = new interprete(json);
                            String codigo = inter.getResult("meta","code");
                            pDialog.dismiss();
                            // Any other code just closes the dialog and leaves the list as it was.
                            if (codigo.equals("200")) {
                                String tiempoReal = inter.getResult("response", "timeline");
                                CM.setData(tiempoReal);
                                CM.insertespace_entre_elementos_lug = true;
                                CM.Run();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            pDialog.dismiss();
                        }
                    } else {
                        if(pasador){
                            pDialog.dismiss();
                            RA.RunLogin();
                            finish();
                        }else{
                            // The dialog stays up during the token refresh; the refresh callback
                            // dismisses it before retrying.
                            pDialog.show();
                            tokeniza.startRefreshX();
                        }
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("fail",error.toString());
                    pDialog.dismiss();
                    Toast toast = Toast.makeText(Main.this, "Ocurrio un error en la conexión..", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        );
        // Same timing as the upload request: 30 s, then 60 s on the single retry.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(30000,1,1.0f));
        requestQueue.add(postRequest);
    }

    /**
     * Empty because load-more is disabled in Iniciador.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * Stops both XListView indicators and clears the displayed refresh time.
     */
    private void onLoad() {
        LV_contenido.stopRefresh();
        LV_contenido.stopLoadMore();
        LV_contenido.setRefreshTime("");
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onRefresh() {
        // After 500 ms, stops CM.Scontrolador and reloads. The pull indicator is ended right after
        // the request is queued, not when the data arrives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CM.Scontrolador.KILL();
                InitData("");
                onLoad();
            }
        }, 500);
    }


    /* descarga */
    private void downloadFile(String fileURL, String fileName, ProgressDialog PD1) {
        // Copies the response in 1 KB chunks into the systemvic folder on external storage,
        // creating the folder if needed; an existing folder is fine. The passed dialog is
        // dismissed once the copy completes. An IOException is only logged, leaving the dialog to
        // ProgressBack.onPostExecute.
        try{
            String rootDir = Environment.getExternalStorageDirectory()
                    + File.separator + "systemvic";
            File rootFile = new File(rootDir);
            rootFile.mkdir();
            URL url = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(false);
            c.connect();
            FileOutputStream f = new FileOutputStream(new File(rootFile,fileName));
            InputStream in = c.getInputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((len1 = in.read(buffer)) > 0) {
                f.write(buffer,0, len1);
            }
            PD1.dismiss();
            f.close();
        } catch (IOException e) {
            Log.e("Error....", e.toString());
        }
    }


    /**
     * Runs downloadFile off the UI thread behind a cancelable spinner.
     */
    private class ProgressBack extends AsyncTask<String,String,String> {
        ProgressDialog PD;

        @Override
        protected void onPreExecute() {
            PD = ProgressDialog.show(Main.this, null, "Espere un momento, el video se esta descargando ...", true);
            PD.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Saved as video.mp4; FileOutputStream replaces any earlier copy.
            downloadFile("http://media.example/video.mp4", "video.mp4", PD);
            return null;
        }

        protected void onPostExecute(String result) {
            // Dismisses the spinner again, which covers a download that failed before closing it.
            PD.dismiss();
        }
    }

}
