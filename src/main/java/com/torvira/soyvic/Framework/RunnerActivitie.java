/*
 * Turns timeline items given as JSON into screen launches, and runs a paged download of states,
 * municipalities and colonies into the local database. Executor reads the item type and the button
 * kind, then starts the matching activity or intent. The sync button goes through iniciaEstados,
 * whose confirm button resets the page counter and the failure flag before it calls init_estados.
 * init_estados requests one page; while colonies keep arriving, insertaColonias advances the page
 * and calls init_estados again. The fields paginacolonias and filafallida carry state across these
 * chained calls, and the stored sync date moves forward only after an empty page with no failed
 * row.
 */
package com.torvira.soyvic.Framework;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Encuesta;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.Listareportes;
import com.torvira.soyvic.LoginActivity;
import com.torvira.soyvic.R;
import com.torvira.soyvic.Reportes;
import com.torvira.soyvic.WebViewActivity;
import com.torvira.soyvic.WebViewActivity2;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;
import com.torvira.soyvic.soyvic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RunnerActivitie {
    /**
     * Activity whose context starts every intent, dialog and progress spinner created here.
     */
    private Activity activity;
    /**
     * Application object cast once here; Executor resets survey state on it and init_estados takes
     * the request queue from it.
     */
    private soyvic soyvicr;
    private UserLog UL;


    /**
     * The activity's Application must be a soyvic instance, or the cast throws ClassCastException
     * when this object is built.
     */
    public  RunnerActivitie(Activity activity){
        this.activity=activity;
        UL = new UserLog(activity);
        soyvicr=(soyvic)this.activity.getApplication();
    }

    private  String IDER;
    public void  setID(String id){
        IDER=id;
    }
    
    /**
     * Dispatches on tipotimeline: a boton item branches again on tipoBoton, and an encuesta item
     * opens its report detail. Any other type, or an unknown button kind, does nothing. The two
     * outer checks are separate ifs, but one string can match only one of them.
     */
    public void Executor(JSONObject jsonObject){
        JsonGETER geter=new JsonGETER();
        geter.setJson(jsonObject);
        Log.e("datos",jsonObject.toString());
        Intent intent;
        String tipo=geter.GETTER("tipotimeline");
        if(tipo.equals("boton")){
            // Survey state in the application is reset and the question progress counter set to
            // zero before the survey screen opens; the item's id travels as the idreal extra.
            if(geter.GETTER("tipoBoton").equals("encuesta")){
                soyvicr.reiniti();
                soyvicr.NpreguntasPrtogress=0;
                intent=new Intent(activity,Encuesta.class);
                intent.putExtra("idreal",geter.GETTER("id"));
                activity.startActivity(intent);
            }else if(geter.GETTER("tipoBoton").equals("sincronizar")){
                // The item's texto becomes the dialog title and confirmar becomes its message;
                // nothing syncs until the user confirms.
                iniciaEstados(geter.GETTER("texto"),geter.GETTER("confirmar"));
            }else if(geter.GETTER("tipoBoton").equals("directo")){
                intent=new Intent(activity,Reportes.class);
                activity.startActivity(intent);
            }else if(geter.GETTER("tipoBoton").equals("email")){
                // The chooser lets the user pick a mail app; the address comes from the item,
                // while subject and body are left blank.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/html");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{geter.GETTER("email")});
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT, "");

                activity.startActivity(Intent.createChooser(i, "Send Email"));
            }else if(geter.GETTER("tipoBoton").equals("telefono")){
                // ACTION_CALL places the call with no dialer step, so the app needs the call phone
                // permission at run time.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+geter.GETTER("telefono")));
                activity.startActivity(callIntent);
            }else if(geter.GETTER("tipoBoton").equals("compartir")){
                Log.e("boton",jsonObject.toString()+"_");
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // url is read straight from the raw JSON; if it is absent, the exception is logged
                // and the share still opens with no text.
                try {
                    sendIntent.putExtra(Intent.EXTRA_TEXT,"https://www.sitio.example/"+jsonObject.getString("url"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
            }
        }
        // A survey timeline item opens the report list in detalle mode for that survey id.
        if(tipo.equals("encuesta")){
            intent=new Intent(activity,Listareportes.class);
            intent.putExtra("modo","detalle");
            intent.putExtra("id",geter.GETTER("id"));
            activity.startActivity(intent);
        }
    }
    /**
     * Starts the login screen in a new task, with TipoStart set to cero.
     */
    public void RunLogin(){
        Intent intent=new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("TipoStart","cero");
        activity.startActivity(intent);
    }

    /**
     * Opens WebViewActivity in a new task on the address held in the application's urlaviso field.
     */
    public void RunWeb(){
        soyvic application = (soyvic) activity.getApplication();

        Intent i = new Intent(activity, WebViewActivity.class); //WebViewActivity es la clase que nos mostrará la página que queremos abrir
        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", application.urlaviso);

        activity.startActivity(i);

    }

    /**
     * Same as RunWeb, but opens WebViewActivity2 on the url the caller passes.
     */
    public void RunWebLineal(String url){
        soyvic application = (soyvic) activity.getApplication();

        Intent i = new Intent(activity, WebViewActivity2.class);
        i.setFlags(i.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("url", url);

        activity.startActivity(i);

    }


    /**
     * Confirmation dialog for the sync; Cancel or a tap outside closes it and sends no request.
     */
    public void  iniciaEstados(String titulo,String mensaje){
        final Dialog alerta = new Dialog(activity);
        alerta.setTitle(titulo);
        alerta.setContentView(R.layout.dialog_estados);
        alerta.setCanceledOnTouchOutside(true);
        final EditText ET_pass=(EditText)alerta.findViewById(R.id.ET_pass);
        TextView TV_Cancelar=(TextView)alerta.findViewById(R.id.TV_Cancelar);
        TextView Mensaje=(TextView)alerta.findViewById(R.id.TV_texto);
        Mensaje.setText(mensaje);
        TextView TV_OK=(TextView)alerta.findViewById(R.id.TV_OK);
        UserLog SH=new UserLog(activity);
        TV_Cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alerta.dismiss();
            }
        });
        TV_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the page back to 1 and clearing the failure flag makes each confirmed
                // sync a fresh pass, so a failed row from an earlier run cannot block this run's
                // date update.
                alerta.dismiss();
                DataBase local=new DataBase(activity);
                paginacolonias=1;
                filafallida=false;
                init_estados();

            }
        });
        alerta.show();


    }

    /**
     * Page of colonies to request next; page 1 is also the one whose response is read for states
     * and municipalities.
     */
    private  int paginacolonias=1;
    // una fila que no se guardo deja la fecha de sincronizacion sin avanzar, para volver a pedirla
    private  boolean filafallida=false;
    /**
     * Fetches one page and handles it. Example: if pages 1 and 2 carry colonies and page 3 is
     * empty, this runs three times, inserts states and municipalities once on page 1, and stores
     * only page 3's ultima value as the new sync date.
     */
    private  void init_estados(){
        RequestQueue mRequestQueue= soyvicr.cola();
        Api api=new Api(TypeMode.Debug);
        // A new spinner is shown for each page; it cannot be cancelled, and each path below closes
        // it.
        final ProgressDialog pDialog = new ProgressDialog(activity);
        if(paginacolonias==1)
            pDialog.setMessage("Cargando datos...");
        else
            pDialog.setMessage("Cargando colonias...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();
        UserLog UL = new UserLog(activity);


        // The query sends the stored sync date as ultima and the current page number as pagina.
        String FinURL= api.getURL(activity, "sincronizaEstados", HTTPMethod.Get,"ultima="+UL.getFecha()+"&pagina="+paginacolonias);


        Log.e("S_Url",FinURL);
        StringRequest Peticion=new StringRequest(Request.Method.GET,FinURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    interprete IR=new interprete(jsonObject);
                    // Every page returns its own ultima value, but only the one on the closing
                    // empty page gets saved.
                    String ultimafecha=IR.getResult("Data","ultima");
                    Log.e("ultima_fecha",ultimafecha);

                    JSONArray estados  = null;
                    JSONArray municipios  = null;

                    // estados y municipios solo llegan con la primera pagina
                    if(paginacolonias==1) {

                        estados = new JSONArray(IR.getResult("Data", "estados"));
                        municipios = new JSONArray(IR.getResult("Data", "municipios"));
                        insertaestados(estados);

                        pDialog.setMessage("Cargando Municipios...");

                        insertaMunicipios(municipios);

                    }

                    // A non-empty colonies array hands the dialog to insertaColonias, which
                    // requests the next page; an empty array ends the chain.
                    JSONArray colonias = new JSONArray(IR.getResult("Data", "colonias"));
                    if(colonias.length()>0) {
                        Log.e("termino","sigue");
                        insertaColonias(colonias,pDialog);
                    }else{
                        Log.e("termino","fin");
                        // This is the only place the sync date is written, so a run that ends on
                        // an error or a parse failure also leaves it unchanged.
                        if(!filafallida)
                            UL.setFecha(ultimafecha);
                        pDialog.dismiss();
                    }
                } catch (JSONException e) {
                    // A malformed response stops the chain at this page without saving the date;
                    // the next confirmed sync starts again from page 1.
                    Log.e("misestados",e.toString());
                    pDialog.dismiss();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error also ends the chain here, with no retry and the date
                // left as it was.
                pDialog.dismiss();
            }
        });
        mRequestQueue.add(Peticion);


    }
    /**
     * Inserts each state with activo fixed to '1'. sqlEscapeString quotes each value and doubles
     * any single quote inside it, and the value order must match the column list. A bad row sets
     * filafallida, and the loop goes on with the next row.
     */
    private void insertaestados(JSONArray estados){
        DataBase local=new DataBase(activity.getApplicationContext());
        for(int i=0;i<estados.length();i++){
            try {
                JSONObject web=estados.getJSONObject(i);
                local.Add("estados","id,activo,nombreestado",DatabaseUtils.sqlEscapeString(web.getString("idreal"))+","+"'1'"+","+DatabaseUtils.sqlEscapeString(web.getString("nombreestado")));
            }catch (Exception e){
                filafallida=true;
            }
        }
    }

    /**
     * Same pattern for municipalities, with the parent state id in iestadomunicipio; failures are
     * logged as well as flagged.
     */
    private  void insertaMunicipios(JSONArray datos){
        DataBase local=new DataBase(activity.getApplicationContext());
        for(int i=0;i<datos.length();i++){
            try {
                JSONObject web=datos.getJSONObject(i);
                ContentValues ualm=new ContentValues();
                ualm.put("activo","1");
                ualm.put("idreal",web.getString("idreal"));
                ualm.put("nombre",web.getString("nombremunicipio"));
                ualm.put("iestadomunicipio",web.getString("iestadomunicipio"));
                local.Add("municipios","id,activo,nombremunicipio,iestadomunicipio",DatabaseUtils.sqlEscapeString(web.getString("idreal"))+","+"'1'"+","+DatabaseUtils.sqlEscapeString(web.getString("nombremunicipio"))+","+DatabaseUtils.sqlEscapeString(web.getString("iestadomunicipio")));
            }catch (Exception e){
                Log.e("fallo municipio",e.toString());
                filafallida=true;
            }
        }
    }

    // inserta las colonias de la pagina actual y pide la siguiente
    private void insertaColonias(JSONArray colonias,ProgressDialog pDialog){
        // Inserts the colonies of the current page, then requests the next one.
        DataBase local=new DataBase(activity.getApplicationContext());
        for(int i=0;i<colonias.length();i++){
            try {
                JSONObject web=colonias.getJSONObject(i);
                ContentValues ualm=new ContentValues();
                ualm.put("activo","1");
                ualm.put("idreal",web.getString("idreal"));
                ualm.put("nombre",web.getString("nombrecolonia"));
                ualm.put("imunicipiocolonia",web.getString("imunicipiocolonia"));
                ualm.put("iestadocolonia",web.getString("iestadocolonia"));
                // Values go in as idreal, name, state id, municipality id, which matches the
                // column order, where the state column comes before the municipality one.
                local.Add("colonias","id,activo,nombrecolonia,iestadocolonia,imunicipiocolonia",DatabaseUtils.sqlEscapeString(web.getString("idreal"))+","+"'1'"+","+DatabaseUtils.sqlEscapeString(web.getString("nombrecolonia"))+","+DatabaseUtils.sqlEscapeString(web.getString("iestadocolonia"))+","+DatabaseUtils.sqlEscapeString(web.getString("imunicipiocolonia")));
            }catch (Exception e){
                filafallida=true;
            }
        }
        // The page dialog is closed before the next request opens its own spinner. The counter
        // then moves on so init_estados asks for the following page, and the chain continues
        // through Volley callbacks rather than a loop.
        pDialog.dismiss();
        paginacolonias++;

        init_estados();
    }



}
