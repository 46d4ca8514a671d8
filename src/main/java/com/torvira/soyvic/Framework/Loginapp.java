package com.torvira.soyvic.Framework;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Loginapp extends AsyncTask<Void,Void,Exception>
{
    String Miurl;
    String TxtResultado;
    SharedPreferences Mipreferencias;

    private OnPostExecuteListener execute_listener = null;

    /**
     * Interfaz donde se implementan los metodos para controlar el acceso
     * */
    public interface OnPostExecuteListener{
        void onPreExecute();
        void onPostExecute(String user_data, Exception exep);
    }

    // Constructor del hilo, con el cual obtenemos, la direccion, las preferencias y el objeto que implementa la interfaz OnPostExecuteListener
    public Loginapp(String nurl,SharedPreferences lpreferencias, OnPostExecuteListener entrada ) {
        Miurl = nurl;
        Mipreferencias= lpreferencias;
        this.execute_listener = entrada;
    }


    @Override
    protected Exception doInBackground(Void... voids) {
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost(Miurl);
            HttpResponse respuestaweb = httpClient.execute(request);
            HttpEntity entity = respuestaweb.getEntity();
            TxtResultado =  EntityUtils.toString(entity);

            return null;
        }
        catch (Exception e)
        {
            TxtResultado= "error " + e ;
            return e;
        }
        finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    @Override
    protected void onPreExecute() {
        if(execute_listener != null){
            execute_listener.onPreExecute();
        }
    }

    @Override
    protected void onPostExecute(Exception exep) {
        if(execute_listener != null){
            execute_listener.onPostExecute(TxtResultado,exep);
        }
    }  //Este método al momento de acabar la ejecución del hilo en segundo plano se encargara de realizar la toma de datos según sea la respuesta del servidor.


}
