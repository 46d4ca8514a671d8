/*
 * Shows a list, with pull-to-refresh and optional paging, whose rows come from a GET request sent
 * through Volley. onCreate reads the intent's extras, and modo decides the query: "encuestas"
 * builds a filtered, paged summary query, while any other value builds a detail query for one id.
 * generaurl turns the current fields into a query string, which InitData sends to a method chosen
 * by modo. InitData checks the reply for token validity and hands the "timeline" to ContentManager
 * for rendering. Refresh resets pagina to 1, load-more increments it, and both rebuild the query
 * and reload.
 */
package com.torvira.soyvic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.ContentManager;
import com.torvira.soyvic.Framework.RefreshToken;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.ListViewPro.XListView;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import org.json.JSONException;
import org.json.JSONObject;

public class Listareportes extends AppCompatActivity implements XListView.IXListViewListener  {
    private ContentManager CM;
    private XListView LV_contenido;
    private Context contexto;
    private RunnerActivitie RA;
    private Handler mHandler;
    /**
     * Last query string built by generaurl; the token-refresh callback reloads with this field
     * rather than its own argument, so it must be reassigned before every InitData call.
     */
    private String losparametros;

    /**
     * Filters are copied from the intent only in "encuestas" mode; otherwise only id is set.
     */
    String periodo,dia,rango1,rango2,mes,ano,encuesta,establecimiento,empleado,usuario,status,tipo,id,modo;
    /**
     * Page number sent as "pagina"; starts at 1, is reset to 1 by refresh and is incremented by
     * load-more.
     */
    private  int pagina;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listareportes);
        Intent principal = getIntent();
        // Empty defaults keep the filters non-null when they are not read from the intent, so
        // generaurl never appends "null" in detail mode.
        periodo= dia= rango1=rango2=mes=ano=encuesta=establecimiento=empleado=usuario=status=tipo="";
        pagina=1;
        Log.e("periodo","_"+ principal.getStringExtra("periodo"));
        Log.e("dia","_"+ principal.getStringExtra("dia"));
        Log.e("Rango1","_"+ principal.getStringExtra("Rango1"));
        Log.e("Rango2","_"+ principal.getStringExtra("Rango2"));
        Log.e("mes","_"+ principal.getStringExtra("mes"));
        Log.e("ano","_"+ principal.getStringExtra("ano"));
        Log.e("encuesta","_"+ principal.getStringExtra("encuesta"));
        Log.e("establecimientos","_"+ principal.getStringExtra("establecimientos"));
        Log.e("empleado","_"+ principal.getStringExtra("empleado"));
        Log.e("status","_"+ principal.getStringExtra("status"));
         Log.e("tipo","_"+ principal.getStringExtra("tipo"));

        modo = principal.getStringExtra("modo");
        // The "modo" extra is required: if it is absent, modo is null and this equals call throws
        // NullPointerException.
        if(principal.getStringExtra("modo").equals("encuestas")){
            periodo= principal.getStringExtra("periodo");
            dia= principal.getStringExtra("dia");
            rango1=principal.getStringExtra("Rango1");
            rango2=principal.getStringExtra("Rango2");
            mes=principal.getStringExtra("mes");
            ano=principal.getStringExtra("ano");
            encuesta=principal.getStringExtra("encuesta");
            establecimiento=principal.getStringExtra("establecimientos");
            empleado=principal.getStringExtra("empleado");
            usuario=principal.getStringExtra("usuario");
            status= principal.getStringExtra("status");
            tipo= principal.getStringExtra("tipo");
        }else {
            id=principal.getStringExtra("id");
        }




        LV_contenido = (XListView)findViewById(R.id.LV_contenido);
        LV_contenido.setXListViewListener(this);
        LV_contenido.setPullRefreshEnable(true);
        // Only "encuestas" results are paged, so load-more is turned off for the detail query.
        if(modo.equals("encuestas")) LV_contenido.setPullLoadEnable(true);
        else  LV_contenido.setPullLoadEnable(false);


        contexto = getApplicationContext();
        // CM renders into LV_contenido; its data is supplied later by InitData's success path.
        CM = new ContentManager(LV_contenido,contexto,null,this);
        RA = new RunnerActivitie(this);
        mHandler = new Handler();


        ImageView iv_back=(ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ImageView iv_home=(ImageView)findViewById(R.id.iv_home);
        iv_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent principal = new Intent(getApplicationContext(), Main.class);
                // CLEAR_TOP finishes any activities above an existing Main in the back stack, so
                // the user returns to that instance.
                principal.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(principal);
            }
        });

        LV_contenido.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The cast relies on the list adapter built by CM holding JSONObject items.
                JSONObject QueryJson = (JSONObject) LV_contenido.getAdapter().getItem(i);
                RA.Executor(QueryJson);
            }
        });

       losparametros=generaurl();
        InitData(losparametros);

    }

    /**
     * Builds the query string from the current fields. For example, detail mode with id "15" gives
     * "modo=detalle&id=15&operacion=&codigoCupon=&idest=", and "encuestas" mode with pagina 2 puts
     * "&pagina=2" into the summary query.
     */
    private  String generaurl(){
        String url ="";
        if(modo.equals("encuestas"))
            url ="modo=resumen" +
                    "&tipo="+tipo +
                    "&tipo2=" +
                    "&iest=0" +
                    "&ano="+ano  +
                    "&empleado="+empleado +
                    "&fecha="+dia +
                    "&mes="+mes +
                    "&periodo="+periodo+
                    "&encuesta="+encuesta+
                    "&pagina="+pagina +
                    "&rango="+
                    "&rangoprevio=0" +
                    "&pregunta="+
                    "&usuario="+usuario +
                    "&establecimiento="+establecimiento+
                    "&fechaRango="+rango1 +
                    "&fechaRango2="+ rango2+
                    "&fechareferencia="+
                    "&estadojuego=0"+
                    "&promocion=0" +
                    "&validadas="+status +
                    "&respondidas=";
        else  url ="modo=detalle&id="+id+"&operacion=&codigoCupon=&idest=";

        return url;
    }



    /**
     * Shows a non-cancelable spinner, builds the URL through Api and queues a GET. Success renders
     * the timeline, an expired session leads to login, and other token failures trigger a refresh
     * that retries this method.
     */
    private  void InitData(final String parametros )
    {

        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Cargando datos . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        // On a successful refresh the request is repeated with losparametros. On failure the user
        // is sent to login and this screen closes.
        final RefreshToken tokeniza = new RefreshToken(contexto, new RefreshToken.OnPostExecuteListener() {
            @Override
            public void startRefreshX(boolean isok) {
                if (isok) {
                    pDialog.dismiss();
                   InitData(losparametros);
                }
                else
                {
                    pDialog.dismiss();
                    RA.RunLogin();
                    finish();
                }
            }
        });
        // The request queue comes from the application object, so requests share one queue across
        // screens.
        RequestQueue queue = ((soyvic) getApplication()).cola();

        Api TheApi = new Api(TypeMode.Debug);
        // "reportesGrafica" serves the summary query; every other mode uses "reportesEncuesta".
        String metodo="reportesGrafica";
        if(!modo.equals("encuestas"))
            metodo="reportesEncuesta";

        String url = TheApi.getURL(getApplicationContext(), metodo, HTTPMethod.Get,parametros);
        Log.e("url",url);

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Log.e("xxxx",result);
                        // Check101 marks an expired session. The body is parsed only when
                        // CheckTokenFronString also accepts the token.
                        boolean isexpired =  tokeniza.Check101(result);
                        if (tokeniza.CheckTokenFronString(result) && !isexpired) {
                            try
                            {
                                JSONObject TheData = new JSONObject(result);
                                interprete lector = new interprete(TheData);
                                // Only a meta code of "200" loads the timeline into the list; any
                                // other shows the service's message.
                                if (lector.getResult("meta", "code").equals("200")) {
                                    pDialog.dismiss();

                                    String timeline =lector.getResult("response", "timeline");
                                    CM.setData(timeline);
                                    // This flag is set before Run so the rendering pass picks it
                                    // up.
                                    CM.insertespace_entre_elementos_lug=true;
                                    CM.Run();
                                } else {
                                    pDialog.dismiss();
                                    Toast.makeText(Listareportes.this, lector.getResult("meta", "mensaje"), Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                                pDialog.dismiss();
                            }
                        } else {
                            // An expired session cannot be refreshed, so the user goes to login.
                            // Any other token rejection keeps the spinner up while the token
                            // refresh runs, and its callback dismisses it before retrying.
                            if(isexpired)
                            {
                                pDialog.dismiss();
                                RA.RunLogin();
                                finish();
                            }
                            else
                            {
                                pDialog.show();
                                tokeniza.startRefreshX();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                pDialog.dismiss();
                Toast toast = Toast.makeText(Listareportes.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
        // Each attempt may wait 30000 ms; retry count and backoff keep Volley's defaults.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000,DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);

    }

    /**
     * Stops the header and footer loading indicators. The callers run this right after queuing the
     * request, so the indicators stop before the response arrives; the ProgressDialog covers the
     * wait instead.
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
        // The reload runs 500 ms after the pull gesture, on the main thread through mHandler.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                CM.Scontrolador.KILL();
                // Refresh always starts again from the first page, whatever page load-more had
                // reached.
                pagina=1;
                losparametros=generaurl();
                InitData(losparametros);
                onLoad();
            }
        }, 500);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Advances one page, for example from 1 to 2, so the rebuilt query requests
                // "pagina=2".
                pagina++;
                losparametros=generaurl();
                InitData(losparametros);
                onLoad();
            }
        }, 500);
    }

}
