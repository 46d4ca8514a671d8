package com.torvira.soyvic.JRH_Tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.soyvic;

import org.json.JSONObject;

/**
 * Clase MUY personalizada de conexion, destinada solo para REST con respuesta en formato JSON
 */
public class SuperLoader {
    /**
     * Static, so every SuperLoader instance shares this field and it holds whichever result was
     * written last.
     */
    private static String respuesta;
    private String Urldir;
    private String error_cenection;
    private boolean error404;
    private boolean showLoading;
    private boolean error400;//Error cuando pones un codigo de respuesta 400 en el metadata

    private OnPostExecuteListener execute_listenernew = null;
    private Context Micontexto;
    ProgressDialog pDialog;


    public interface OnPostExecuteListener{
        void ExploreUrl(String respuesta,String data);
    }

    /**
     * Constructor, se obliga a tener un contexto
     *
     * @param context Contexto de la conexion
     * @param Url Url de conexion
     * @param activity Actividad donde queres que abra la conexion (para lanzar el dialog de loading)
     * @param render Objeto Listener que captura los resultados (Ok y Error) para tratarlos
     */
    public SuperLoader(Context context, String Url, Activity activity, OnPostExecuteListener render){
        execute_listenernew=render;
        Micontexto=context;
        respuesta="xxx";
        Urldir=Url;
        error_cenection="No se puede conectar a la red";
        error404=true; showLoading=true; error400=true;
        // The dialog is tied to the activity, not to the context used for the request and the
        // toasts.
        pDialog = new ProgressDialog(activity);
        pDialog.setMessage("Loading...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot close the dialog. Only the response or error callback dismisses it.
        pDialog.setCancelable(false);
    }

    /**
     * Permite especificar se muestra un mensaje en caso de Error 404
     *
     * @param show true muestra error del sistema http, False no lo muestra
     */
    public void set_error404(boolean show){error404=show;      }

    /**
     * Asigna si se mostrara un mensaje en caso de que el json traiga meta code 400
     *
     * @param show true muestra error dentro del json, False no lo muestra
     */
    public void error400(boolean show){error400=show;      }

    /**
     * Guarda el indicador showLoading (el dialog de loading se muestra siempre en ExploreUrl)
     *
     * @param show valor del indicador
     */
    public void set_showLoading(boolean show){ showLoading=show;       }

    /**
     * Permite asignar una nueva URL para lanzar
     *
     * @param url Url donde se lanzar
     */
    public void setNewUrl(String url){Urldir=url;}

    /**
     * Realiza la exploración a la URL asignada, no nesesita parametros, si necesitas parametros pasa la url completa tu mismo
     *
     * Nota: La respuesta la captura el listener iniciado en el constructor.
     *
     * La respuesta puede ser:
     * 200=todo ok, 400=error en la metadata, Fail=no pudo convertir el texto en Json,404, o lo que mande desde su php
     *
     * cuando devuelve "Fail", se mantiene el String con la pagina Web, x si queres sacar algo mas con div names
     */

    public void ExploreUrl(){
        // Shown on every call; showLoading is not read.
        pDialog.show();

        // The app's one request queue serves every call.
        RequestQueue queue = ((soyvic) Micontexto.getApplicationContext()).cola();

        // Volley delivers both callbacks on the main thread, so the dialog and toasts can be used
        // there.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, Urldir,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject JsonObj=new JSONObject(response) ;




                            // Obteniendo informacion de la metadata
                            interprete interp = new interprete(JsonObj);
                            // Empty when meta is missing or is not an object, which falls through
                            // to the last branch.
                            String code = interp.getResult("meta", "code");

                            if (code.equals("200")) {
                                respuesta = code;


                            } else if (code.equals("400")) {

                                respuesta = code;
                                String mensaje = interp.getResult("meta", "mensaje");

                                if (error400) {
                                    Toast.makeText(Micontexto, mensaje, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Any other code is passed on as it is, including an empty one.
                                respuesta = code;
                            }
                        } catch (Exception e) {

                            //Si el Json no anda, se lanza un Fail, y el String incluye lo que devuelve la pag web. Asi se podria usar con divs o algo asi
                            respuesta = "Fail";
                        }














                        // Dismissed before the listener runs, so the listener can start another
                        // request.
                        pDialog.dismiss();
                        if (execute_listenernew != null) {
                            execute_listenernew.ExploreUrl(respuesta,response);
                        }








                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure is reported as "404", whatever its real status, with empty
                // data.
                respuesta="404";

                if(error404) {
                    Toast.makeText(Micontexto, error_cenection, Toast.LENGTH_LONG).show();
                }
                pDialog.dismiss();
                if (execute_listenernew != null) {
                    execute_listenernew.ExploreUrl(respuesta, "");
                }
            }
        });

        // Returns at once; the result arrives only through the listener.
        queue.add(stringRequest);
    }












}
