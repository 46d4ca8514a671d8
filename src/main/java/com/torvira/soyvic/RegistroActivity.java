/*
 * Runs the sign-up screen: it checks the name, email and two password fields locally, then sends a
 * signUpUser request built by Api and run by Loginapp, and reacts to the JSON reply. A reply whose
 * meta code is 200 clears the form and shows a dialog that closes the screen. A reply with error
 * number 2057 opens a dialog that offers to resend the registration email through a second
 * request, and other errors show the server's detail as a toast. Both requests share the progreso
 * dialog, which is shown before each call and dismissed in its result handler.
 */
package com.torvira.soyvic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.ET_validator;
import com.torvira.soyvic.Framework.Loginapp;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RegistroActivity extends AppCompatActivity {
    private Button b_registrar, B_closer;
    EditText et_nombre, et_email, et_password, et_passwordR;
    Context contexto;
    SharedPreferences prefe;
    private UserLog usuarioU;
    /**
     * Static, so every instance shares it; each onCreate replaces it, and ReenviarMail reads it,
     * so a resend needs onCreate to have run.
     */
    static Api miApi;
    private ImageView IV_logo;
    private TextView TV_CLOSER;
    AlertDialog alerta;
    AlertDialog alerta2;
    /**
     * Assigned in each request listener's onPreExecute and dismissed in the matching
     * onPostExecute, on success and on failure alike.
     */
    ProgressDialog progreso;
    static String S_botenumero;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro);
        usuarioU = new UserLog(this);
        Bundle extras = getIntent().getExtras();
        miApi = new Api(TypeMode.Debug);
        contexto = this;
        // Created once here and reused, so the success handler in makeRegistro only sets its
        // title, message and button before showing it.
        alerta2= new AlertDialog.Builder(this).create();
        b_registrar = (Button) findViewById(R.id.B_registrar);
        et_nombre = (EditText) findViewById(R.id.ET_nombre);

        et_password = (EditText) findViewById(R.id.ET_password);
        et_passwordR = (EditText) findViewById(R.id.ET_passwordR);
        et_email = (EditText) findViewById(R.id.ET_email);
        B_closer= (Button) findViewById(R.id.B_closer);
        B_closer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TV_CLOSER= (TextView) findViewById(R.id.TV_CLOSER);
        TV_CLOSER.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        b_registrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Every check runs even after one fails, so the dialog lists all problems at once,
                // one per line.
                Boolean error= false;
                String mensaje="";
                ET_validator validador=new ET_validator();

                // length() counts the characters in the field: "A" fails and "Al" passes.
                if (et_nombre.length()<2){
                    error = true;
                    mensaje +="El nombre es muy corto"+"\n";
                }
                if (!validador.Valida_email(et_email.getText().toString())) {
                    error = true;
                    mensaje +="Formato de email incorrecto\n";
                }
                // At least six characters are needed. A five-character password gets "muy corta"
                // and is never compared with the repeated field, while a six-character one goes on
                // to the equality test.
                if (et_password.length()>5){
                    if (!et_password.getText().toString().equals(et_passwordR.getText().toString())){
                        error = true;
                        mensaje +="La contraseñas no coinciden\n";
                    }
                }else{
                    error = true;
                    mensaje +="La contraseña es muy corta";
                }

                // Only a form with no errors reaches the network. Otherwise the collected messages
                // appear in a fresh dialog whose Aceptar button just closes it.
                if (!error) {
                    makeRegistro();
                } else {


                    alerta = new AlertDialog.Builder(RegistroActivity.this).create();
                    alerta.setTitle("Errores en datos de registro");
                    alerta.setMessage(mensaje);
                    alerta.setButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alerta.show();
                }
            }
        });
        RegistroActivity teclado = this;
        TextView tv;
        tv = (TextView) findViewById(R.id.TV_terminos);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoWEB("http://www.terms-site.example");
                // Hides the keyboard again after the web view is launched, matching the setting at
                // the end of onCreate.
                teclado.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    /**
     * Opens WebViewActivity and passes the address under the "url" extra.
     */
    public void GoWEB(String URL) {
        Intent intent = new Intent(RegistroActivity.this, WebViewActivity.class);
        intent.putExtra("url", URL);
        startActivity(intent);
    }

    /**
     * Uses its own Api instance instead of the static field. It sends username, email and password
     * as query parameters of a GET to users.handler, and codificar encodes each value so that
     * spaces or & cannot break the query.
     */
    private void makeRegistro() {
        Api miApi = new Api(TypeMode.Debug);
        String urlcomplemento = "action=signUpUser&username="+codificar(et_nombre.getText().toString())+"&email="+codificar(et_email.getText().toString())+"&pass="+codificar(et_password.getText().toString());
        String URL = miApi.getURL(contexto,"users.handler", HTTPMethod.Get,urlcomplemento);
        Loginapp login = new Loginapp(URL, null, new Loginapp.OnPostExecuteListener() {
            @Override
            public void onPostExecute(String jsonResponse, Exception ex) {
                try {
                    JSONObject mainObject = new JSONObject(jsonResponse);

                    // meta is read as a string and parsed again. For {"meta":{"code":"200"}},
                    // optString returns the nested object's JSON text, so code becomes "200".
                    String meta = mainObject.optString("meta");
                    JSONObject objetoMeta = new JSONObject(meta);
                    String code = objetoMeta.optString("code");
                    if (code.equalsIgnoreCase("200")) {
                        et_nombre.setText("");
                        et_email.setText("");
                        et_password.setText("");
                        et_passwordR.setText("");
                        alerta2.setTitle("Registro");
                        alerta2.setMessage("Se ha enviado un correo a el email que proporcionaste para finalizar el proceso de registro");
                        alerta2.setButton("Aceptar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alerta2.show();

                    } else {
                        // Parses the same reply again to read detail and number from meta.
                        JSONObject mainObject1 = new JSONObject(jsonResponse);
                        String meta1 = mainObject1.optString("meta");
                        JSONObject objetoMeta1 = new JSONObject(meta1);
                        String detail1 = objetoMeta1.optString("detail");
                        // error number 2057 offers to resend the registration email
                        boolean permitir=false;
                        try {
                            // optString returns an empty string when number is absent, so only a
                            // reply carrying "2057" leads to the resend dialog.
                            permitir=objetoMeta1.optString("number").equals("2057");
                        }catch(Exception e){
                        }
                        if (!permitir){
                            Toast.makeText(getApplicationContext(), objetoMeta1.optString("detail"), Toast.LENGTH_LONG).show();
                        }else{
                            // The address comes from the field at reply time, which is the one
                            // just submitted unless it was edited meanwhile.
                            Sendcontrasena(objetoMeta1.optString("detail"), et_email.getText().toString());
                        }
                    }
                    // Dismissed on both branches; when parsing fails, the catch below dismisses it
                    // instead.
                    progreso.dismiss();

                } catch (Exception p) {
                    progreso.dismiss();
                    Toast.makeText(getApplicationContext(), "El login fallo. intentalo mas tarde" + p, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onPreExecute() {
                // onPostExecute dismisses this field, so it relies on the dialog having been
                // assigned here first.
                progreso = ProgressDialog.show(RegistroActivity.this, "Conectando", "Registro", true);

            }
        });
        login.execute();

    }

    /**
     * Shows the server's detail text and offers to resend the registration email to the given
     * address. Reenviar sits in the second button slot. Cancel, or a tap outside, closes the
     * dialog without sending a request.
     */
    void Sendcontrasena(String mensaje, final String email) {

        alerta = new AlertDialog.Builder(contexto).create();
        alerta.setTitle("Reenviar email");
        TextView tv = new TextView(contexto);

        alerta.setMessage(mensaje);
        alerta.setCanceledOnTouchOutside(true);
        alerta.setButton2("Reenviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ReenviarMail(email);
            }
        });
        alerta.setButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alerta.show();
    }

    /**
     * URL-encodes a value as UTF-8 for a query string, so "a b&c" becomes "a+b%26c". Every Java
     * platform must support UTF-8, so the checked exception is rethrown unchecked.
     */
    private static String codificar(String valor) {
        try {
            return URLEncoder.encode(valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a resendRegisterEmail GET through the static miApi. It then toasts a confirmation when
     * the meta code is 200, or the server's detail otherwise. Parsing and failure handling match
     * makeRegistro, but the screen stays open.
     */
    private void ReenviarMail(String email) {
        String urlcomplemento = "action=resendRegisterEmail&email="+codificar(email);
        String URL = miApi.getURL(contexto,"users.handler", HTTPMethod.Get,urlcomplemento);
        Loginapp login = new Loginapp(URL, null, new Loginapp.OnPostExecuteListener() {
            @Override
            public void onPostExecute(String jsonResponse, Exception ex) {
                try {
                    JSONObject mainObject = new JSONObject(jsonResponse);

                    String meta = mainObject.optString("meta");
                    JSONObject objetoMeta = new JSONObject(meta);
                    String code = objetoMeta.optString("code");
                    if (code.equalsIgnoreCase("200")) {
                        Toast.makeText(contexto, "Se envio un email a tu correo electronico para finalizar el registro", Toast.LENGTH_LONG).show();

                    } else {
                        JSONObject mainObject1 = new JSONObject(jsonResponse);
                        String meta1 = mainObject1.optString("meta");
                        JSONObject objetoMeta1 = new JSONObject(meta1);
                        String detail1 = objetoMeta1.optString("detail");
                        Toast.makeText(contexto, objetoMeta1.optString("detail"), Toast.LENGTH_LONG).show();
                    }
                    progreso.dismiss();

                } catch (Exception p) {
                    progreso.dismiss();
                    Toast.makeText(contexto, "El login fallo. intentalo mas tarde" + p, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onPreExecute() {
                // Reuses the progreso field from registration, so this request's handler is the
                // one that dismisses it.
                progreso = ProgressDialog.show(contexto, "Conectando", "Reenviando mail", true);

            }
        });
        login.execute();
    }
}
