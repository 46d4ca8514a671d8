package com.torvira.soyvic.Framework;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Build;
import android.os.StrictMode;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects to SQL Server through jTDS. The public fields serverName, portNumber, databaseName,
 * userName and password must be set before either method runs. If they are not, the URL contains
 * "null".
 */
public class server2008conect
{
    private Connection connection = null;
    public String serverName = null;
    public String portNumber = null;
    public String databaseName = null;
    public String userName = null;
    public String password = null;
    private String url = "jdbc:jtds:sqlserver://";
    private ProgressDialog pDialog;
    private Activity actividad;

    public server2008conect(Activity elemento)
    {
        actividad=elemento;
        pDialog = new ProgressDialog(actividad);

        pDialog.setMessage("Espere un momento . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);

        // permitAll removes the StrictMode thread policy on API levels above 9. This lets the
        // blocking JDBC calls of ExecuteProcedure run on the calling UI thread.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new
                    StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
    }
    /**
     * Tries the connection on a thread of its own, so the dialog shows and the screen stays live,
     * and shows the result on the UI thread. On success it shows a green message and the two login
     * buttons. On failure it shows the exception text in red, shows the retry button and
     * re-enables the five input fields. Both paths hide the dialog and the progress bar.
     */
    public void displayDbProperties(final TextView textViewResultados,final Button botoningresarM,final Button botoningresare,final Button botonreintentare,
                                    final EditText ptxtIPservidorm,final EditText ptxtservidorPortm,final EditText ptxtdatabasem,
                                    final EditText ptxtusernamem,final EditText ptxtpasswordm,final ProgressBar PBProgresCome)
    {
        pDialog.show();
        botoningresarM.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
                    String STRcon="jdbc:jtds:sqlserver://"+serverName+":"+portNumber+"/"+databaseName;
                    // This 10-second login timeout is set on DriverManager globally, so it also applies to
                    // ExecuteProcedure.
                    DriverManager.setLoginTimeout(10);
                    Connection connection = DriverManager.getConnection(STRcon,userName,password);
                    actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewResultados.setTextColor(Color.parseColor("#FFFFFF"));
                            textViewResultados.setBackgroundColor(Color.parseColor("#04B431"));
                            textViewResultados.setText(Html.fromHtml("Conexión correcta<br>"));
                            botoningresarM.setVisibility(View.VISIBLE);
                            botoningresare.setVisibility(View.VISIBLE);
                            botonreintentare.setVisibility(View.GONE);
                            pDialog.dismiss();
                            PBProgresCome.setVisibility(View.GONE);
                        }
                    });
                    connection.close();
                }
                catch(final Exception e)
                {
                    actividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewResultados.setBackgroundColor(Color.parseColor("#DF013A"));
                            textViewResultados.setTextColor(Color.parseColor("#FFFFFF"));
                            textViewResultados.setText(e.toString());
                            botoningresarM.setVisibility(View.GONE);
                            botoningresare.setVisibility(View.GONE);
                            botonreintentare.setVisibility(View.VISIBLE);
                            ptxtIPservidorm.setEnabled(true);
                            ptxtservidorPortm.setEnabled(true);
                            ptxtdatabasem.setEnabled(true);
                            ptxtusernamem.setEnabled(true);
                            ptxtpasswordm.setEnabled(true);
                            pDialog.dismiss();
                            PBProgresCome.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * "error" is "" after success, or the exception message with a leading space after failure.
     * Each row overwrites the same keys, so only the last row's values remain. With no rows, only
     * "error" is present. CODVENDEDOR is stored under IDVENDEDOR.
     */
    public JSONObject ExecuteProcedure(String procedi) throws JSONException {
        JSONObject ParaReturn= new JSONObject();
        ParaReturn.put("error", "");
        Connection conne = null;

        try{
            String JDBC_DRIVER = "net.sourceforge.jtds.jdbc.Driver";
            // the address of the server that has the database we wish to query
            String DB_URL = "jdbc:jtds:sqlserver://"+serverName+":"+portNumber+"/"+databaseName;
            // the jdbc driver is loaded through reflection
            Class.forName(JDBC_DRIVER).newInstance();
            // Open a connection
            conne = DriverManager.getConnection(DB_URL, userName, password);
            // Execute SQL query
            PreparedStatement st = conne.prepareStatement(procedi);
            ResultSet rs = st.executeQuery();
            while(rs.next()) {
                ParaReturn.put("error", "");
                ParaReturn.put("SERIE", rs.getString("SERIE"));
                ParaReturn.put("SALA", rs.getString("SALA"));
                ParaReturn.put("TOTALNETO", rs.getString("TOTALNETO"));
                ParaReturn.put("NOMBREVENDEDOR", rs.getString("NOMBREVENDEDOR"));
                ParaReturn.put("IDVENDEDOR", rs.getString("CODVENDEDOR"));
            }

            conne.close();
        }catch(Exception e){
            ParaReturn.put("error", " "+e.getMessage());
            // the connection that opened before the failure is closed too
            try { if (conne != null) conne.close(); } catch (Exception x) {}
        }
        return ParaReturn;
    }
}
