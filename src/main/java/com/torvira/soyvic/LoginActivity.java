/*
 * Runs the sign-in screen. It fills the form from stored credentials, sends email and password
 * logins through the application's Volley queue, and runs password-recovery, password-reset and
 * account-validation requests through Loginapp callbacks. onCreate calls Init first, which wires
 * the widgets and sets contexto, alerta and alerta2 for the later flows. When launched with
 * TipoStart "externo", it branches on the Modo extra using a token kept in a static field. Each
 * reply is JSON whose meta object holds code and detail: code 200 means success, and otherwise the
 * detail text is shown in a toast.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.Constants;
import com.torvira.soyvic.Framework.Logan;
import com.torvira.soyvic.Framework.Loginapp;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeLogan;
import com.torvira.soyvic.enums.TypeMode;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

	private EditText ET_email,ET_password;
	private CheckBox chk_id;
	private ImageView IV_logo;
	private TextView TV_forgot,TV_registro;
	private Button B_enviar;
	private Button B_closer;
	/**
	 * Created in Init, which also ends any session; it holds the remembered email, password and
	 * Recuerdame flag used to fill the form.
	 */
	private UserLog usuarioU;
	/**
	 * alerta backs the recovery dialog in Sendcontrasena and alerta2 the reset dialog in
	 * Newpassword; both are created in Init, so those methods need Init to have run.
	 */
	private Dialog alerta,alerta2;
	private Context contexto;
	/**
	 * Shared by the Loginapp flows: each onPreExecute stores a new dialog here, and the matching
	 * onPostExecute dismisses whatever dialog the field holds at that moment.
	 */
	private ProgressDialog progreso;
	private Context micontexto;
	/**
	 * Read from the launching intent; "externo" starts the token flows, and "Return_calback" makes
	 * makeLoginFacebook return a result instead of opening Main.
	 */
	private String TipoStart;
	/**
	 * Static, so the value outlives a single instance; onCreate sets it before MakeValida reads
	 * it.
	 */
	private static String S_tokentemporal;
	private Logan Logg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		((soyvic) getApplication()).supeReset();

		// Main setup
		updateAndroidSecurityProvider(this);
		// The launching intent must carry extras with TipoStart, because they are read with no
		// null check; the "externo" path also reads Token and Modo.
		Bundle extras = getIntent ().getExtras();
		micontexto= this;
		TipoStart = extras.getString("TipoStart");

		Logg = new Logan(TypeLogan.ERROR);
		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //desactivar teclado

		// Init must come before the externo branch, since Newpassword shows alerta2 and the
		// callbacks use contexto, and Init assigns both.
		Init();
		if(extras.getString("TipoStart").equals ("externo")) {
			S_tokentemporal = extras.getString("Token");
			// Each Modo value is checked on its own, so one matching string runs one flow; any
			// other value runs neither and leaves the plain form.
			if(extras.getString("Modo").equals ("validaUsuario")) MakeValida ();
			if(extras.getString("Modo").equals ("recuperaContrasena")) Newpassword (S_tokentemporal);
		}

		TextView TV_link = (TextView) findViewById(R.id.TV_link);
		TV_link.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GoWEB("http://www.portal.example/");
			}
		});
	}


	@Override
	public void onActivityResult(
			final int requestCode,
			final int resultCode,
			final Intent data
	) {
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Passes the address to WebViewActivity in the "url" extra; this screen stays on the back
	 * stack beneath it.
	 */
	public void GoWEB(String Murl){
		Intent ActividadB = new Intent(this, WebViewActivity.class);
		ActividadB.putExtra("url", Murl);
		startActivity(ActividadB);
	}

	/**
	 * Sends the OAuth token to the users.handler logInFacebook action; getURL receives contexto,
	 * which Init sets.
	 */
	private void makeLoginFacebook(String oAuth){
		Api API= new Api(TypeMode.Debug);
		String uri = API.getURL(contexto, "users.handler", HTTPMethod.Get, "action=logInFacebook" + "&oAuthToken=" + oAuth);
		Log.e("uri",uri);

		Loginapp logInUserFB = new Loginapp(uri,null , new Loginapp.OnPostExecuteListener(){
			@Override
			public void onPreExecute(){
				progreso = ProgressDialog.show(LoginActivity.this, "Login", "Iniciando sesión", true);
			}
			@Override
			public void onPostExecute(String result, Exception e){
				try {
					JSONObject obj = new JSONObject(result);
					String meta= obj.optString("meta");
					// meta is read as a string and parsed again; if meta is a nested object,
					// optString returns its JSON text, so both forms parse.
					JSONObject contenido = new JSONObject(meta);
					if (contenido.optString("code").equalsIgnoreCase("200")){

						String response= obj.optString("response");
						JSONObject contenido2 = new JSONObject(response);

						if (usuarioU.SetLog(contenido2,  "")) {

							// For "Return_calback", it returns result code 750 with status "ok"
							// and closes; any other TipoStart opens Main and leaves this screen
							// running.
							if(TipoStart.equals ("Return_calback")){
								Bundle conData = new Bundle();
								conData.putString ("status", "ok");
								Intent intent = new Intent();
								intent.putExtras (conData);
								setResult (750, intent);
								finish();
							}else{
								Intent intento = new Intent(getApplicationContext(), Main.class);
								startActivity(intento);
							}
						}else
							Toast.makeText(getApplicationContext(),"Ocurrio un error en el login", Toast.LENGTH_LONG).show();
					}else{
						String detalles = contenido.optString("detail");
						Toast toast = Toast.makeText(getApplicationContext(),detalles, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}

				}catch(Exception e2){
					// A null or non-JSON result, or a missing meta, ends here with the
					// connection-error text.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
				}

			}
		});
		logInUserFB.execute();

	}

	private void Init(){
		usuarioU = new UserLog(getApplicationContext());
		// Each creation of this screen clears the stored session and resets the notification flag
		// to "0", so arriving here logs the user out.
		usuarioU.kill_session();
		usuarioU.setNotifica("0");
		ET_email = (EditText) findViewById(R.id.ET_email);
		ET_password = (EditText) findViewById(R.id.ET_password);
		B_enviar = (Button) findViewById(R.id.B_enviar);
		B_closer = (Button) findViewById(R.id.B_closer);
		chk_id = (CheckBox) findViewById(R.id.chk_id);

		// These come back empty after a login made with the box unticked, because MakeLogin then
		// stores empty strings.
		ET_email.setText(usuarioU.getuser());
		ET_password.setText(usuarioU.getpass());
		// Only the exact string "1" ticks the box; any other stored value leaves it unticked.
		if(usuarioU.getRecuerdame().equals("1")) chk_id.setChecked(true);
		ET_email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		B_closer.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		B_enviar.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				MakeLogin(ET_email.getText().toString(),ET_password.getText().toString());
			}
		});

		TV_forgot = (TextView) findViewById(R.id.TV_olvide);
		TV_forgot.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Sendcontrasena ("");
			}


		});

		TV_registro = (TextView) findViewById(R.id.TV_registro);
		TV_registro.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {

			}
		});

		// Set before any request runs, because the Loginapp callbacks build dialogs and toasts
		// with this context.
		contexto = this;
		alerta = new Dialog(this);
		alerta2 = new Dialog(this);

		TV_registro = (TextView) findViewById(R.id.TV_registro);
		TV_registro.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				Intent ActividadB = new Intent(
						getApplicationContext(), RegistroActivity.class);
				startActivity(ActividadB);
			}
		});
	}

	/**
	 * The remember choice is stored before the request is sent, so the checkbox decides what is
	 * kept even when the login then fails.
	 */
	private void MakeLogin(String email,final String Micontrasena){
		Api API= new Api(TypeMode.Debug);
		if(chk_id.isChecked()){
			usuarioU.setuser(email);
			usuarioU.setpass(Micontrasena);
			usuarioU.setRecuerdame("1");
		}else{
			usuarioU.setuser("");
			usuarioU.setpass("");
			usuarioU.setRecuerdame("0");
		}
		String con = Micontrasena;
		// Encoding keeps query separators in the values from breaking the URL, for example "p&q"
		// becomes "p%26q". If encoding throws, the raw text is used as is.
		try {email = URLEncoder.encode   (email, "utf-8");
			con=URLEncoder.encode   (con, "utf-8");
		}catch (Exception e){

		}
		// Crear URL
		String api_fetch_url = Constants.API_URL + "users.handler.php?action=logInUser&email=" + email +"&pass="+con;
		// the password is kept out of the log
		Log.e("login",Constants.API_URL + "users.handler.php?action=logInUser&email=" + email);


		// The dialog can't be cancelled, so the user can't resend until one of the two listeners
		// dismisses it.
		final ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(". . .");
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setCancelable(false);
		pDialog.show();

		// Uses the single queue held by the application object, not a per-screen queue.
		RequestQueue queue = ((soyvic) getApplication()).cola();
		StringRequest stringRequest = new StringRequest(Request.Method.GET, api_fetch_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				pDialog.dismiss();
				Log.e("response",response);
				try{
					JSONObject contenido = new JSONObject(response);
					String meta= contenido.optString("meta");
					// A reply with no meta gives "", which fails to parse and falls to the catch
					// below with the connection-error toast.
					JSONObject que = new JSONObject(meta);
					String code=que.optString("code");

					if(code.equals("200")){
						String response_r= contenido.optString("response");
						JSONObject r = new JSONObject(response_r);



						// SetLog gets the password as typed, not the URL-encoded copy, together
						// with the response object.
						if (usuarioU.SetLog(r, Micontrasena)) {


							Intent intent = new Intent(LoginActivity.this, Main.class);
							startActivity(intent);
							// Finishing means Back from Main doesn't return to the login form.
							LoginActivity.this.finish();
						}
						else
							Toast.makeText(getApplicationContext(),"Ocurrio un error en el login", Toast.LENGTH_LONG).show();

					}else{
						Logg.MSG("pasa","pasa1");
						// getString throws when detail is missing, which sends control to the
						// catch and its generic connection message.
						String detalle= que.getString("detail");
						Toast toast = Toast.makeText(getApplicationContext(),detalle, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
				}catch(Exception e){
					Logg.MSG("error_login",e.toString());
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_LONG).show();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				Log.e("fail", "That didn't work!" + error.toString());
				pDialog.dismiss();
				Toast toast = Toast.makeText(LoginActivity.this,"Ocurrio un error en la conexión", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});

		// A 7500 ms timeout with 0 retries and a backoff multiplier of 0 means one attempt; a
		// timeout arrives in onErrorResponse.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 0, 0));

		queue.add(stringRequest);
	}



	/**
	 * Reuses the alerta dialog each time; setContentView swaps in a fresh layout, so the buttons
	 * are looked up and given listeners again on every call.
	 */
	void Sendcontrasena(String sss){
		alerta.setTitle("Recuperar contraseña");
		alerta.setContentView(R.layout.form_forgot_dialog);
		alerta.setCanceledOnTouchOutside(true);
		alerta.show();
		final EditText ET_emailf= (EditText) alerta.findViewById(R.id.ET_emailforgot);
		Button B_cancel= (Button) alerta.findViewById(R.id.B_cancela);
		Button B_enviar= (Button) alerta.findViewById(R.id.B_enviar);

		B_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alerta.dismiss();
			}
		});

		B_enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever text is in the field, including an empty string; any check is
				// left to the server's reply.
				makeForgotPassword(ET_emailf.getText().toString());
			}
		});
	}

	private void makeForgotPassword(String email){
		Api API= new Api(TypeMode.Debug);
		try {email = URLEncoder.encode(email, "utf-8");
		}catch (Exception e){
		}
		String uri = API.getURL(contexto, "users.handler", HTTPMethod.Get, "action=sendForgotPassEmail" + "&email=" + email);

		Loginapp forgot = new Loginapp(uri,null , new Loginapp.OnPostExecuteListener(){
			@Override
			public void onPreExecute(){
				progreso = ProgressDialog.show(contexto, "Conectando", "Procesando petición", true);
				progreso.setCancelable(false);
			}
			@Override
			public void onPostExecute(String result, Exception e){
				try {
					JSONObject obj = new JSONObject(result);
					String meta= obj.optString("meta");
					JSONObject contenido = new JSONObject(meta);
					if (contenido.optString("code").equalsIgnoreCase("200")) {

						Toast.makeText(contexto,"Se envió un mail a la dirección de email que proporcionaste para iniciar el proceso de recuperación de la contraseña", Toast.LENGTH_LONG).show();
						// The dialog closes only on success, so on an error the user can fix the
						// address and send again.
						alerta.dismiss();
					}else{
						JSONObject que = new JSONObject(result);
						meta= obj.optString("meta");
						JSONObject contenidoa = new JSONObject(meta);
						String detalles = contenidoa.optString("detail");
						Toast.makeText(contexto,detalles, Toast.LENGTH_LONG).show();
					}

					// progreso is dismissed on both branches and in the catch, so the spinner
					// never outlasts a reply that reaches this callback.
					progreso.dismiss();

				}catch(Exception e2){
					progreso.dismiss();
					Toast.makeText(contexto,"Servicio no disponible, inténtalo mas tarde", Toast.LENGTH_LONG).show();
				}

			}
		});
		forgot.execute();
	}


	/**
	 * The token is captured as final so that the submit listener can pass it to MakeRecupera
	 * later.
	 */
	void Newpassword(final String S_tokenpasajero) {
		alerta2.setTitle("Recuperar contraseña");
		alerta2.setContentView(R.layout.form_resetpassword_dialog);
		alerta2.setCanceledOnTouchOutside(true);
		alerta2.show();
		final EditText ET_newpass= (EditText) alerta2.findViewById(R.id.ET_Npass);
		final EditText ET_Rnewpass= (EditText) alerta2.findViewById(R.id.ET_Rpass);
		Button B_cancel= (Button) alerta2.findViewById(R.id.B_cancelaR);
		Button B_enviar= (Button) alerta2.findViewById(R.id.B_enviarR);

		B_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alerta2.dismiss();
			}
		});

		B_enviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comparison is exact and case-sensitive: "Abc" and "abc" are rejected, while
				// two empty fields match and are sent.
				if(ET_newpass.getText().toString().equals(ET_Rnewpass.getText().toString())){
					MakeRecupera(ET_newpass.getText().toString(),S_tokenpasajero);
				}else{
					Toast.makeText(contexto,"Las contraseñas no son iguales!", Toast.LENGTH_LONG).show();
				}
			}
		});
	}


	/**
	 * Only the password is URL-encoded; the token is added to the query as it was received.
	 */
	private void MakeRecupera(String password, String tokenTemporal) {
		Api API= new Api(TypeMode.Debug);
		try {password = URLEncoder.encode(password, "utf-8");
		}catch (Exception e){
		}
		String uri = API.getURL(contexto, "users.handler", HTTPMethod.Get, "action=updateForgotedPass&tokenTemporal="+tokenTemporal+"&pass="+password);

		Loginapp recupera = new Loginapp(uri,null , new Loginapp.OnPostExecuteListener(){
			@Override
			public void onPreExecute(){
				progreso = ProgressDialog.show(contexto, "Conectando", "Procesando petición", true);
			}
			@Override
			public void onPostExecute(String result, Exception e){
				try {
					JSONObject obj = new JSONObject(result);
					String meta= obj.optString("meta");
					JSONObject contenido = new JSONObject(meta);
					if (contenido.optString("code").equalsIgnoreCase("200")) {

						Toast.makeText(contexto,"La contraseña de restableció correctamente", Toast.LENGTH_LONG).show();
						// The reset dialog closes only on success, so the user can try again after
						// an error.
						alerta2.dismiss();
					}else{
						JSONObject que = new JSONObject(result);
						 meta= obj.optString("meta");
						JSONObject contenidoa = new JSONObject(meta);
						String detalles = contenidoa.optString("detail");
						Toast.makeText(contexto,detalles, Toast.LENGTH_LONG).show();
					}

					progreso.dismiss();

				}catch(Exception e2){
					progreso.dismiss();
					Toast.makeText(contexto,"Servicio no disponible, inténtalo mas tarde", Toast.LENGTH_LONG).show();
				}

			}
		});
		recupera.execute();
	}

	/**
	 * This local alerta hides the field of the same name. It is built before the request, shown
	 * only when validation returns 200, and its Aceptar button closes the activity.
	 */
	private void MakeValida() {
		final AlertDialog alerta = new AlertDialog.Builder (this).create ();
		alerta.setTitle ("Registro completo");
		alerta.setMessage ("Tu registro finalizo y ahora puedes acceder a la aplicación");
		alerta.setButton ("Aceptar", new DialogInterface.OnClickListener () {
			public void onClick(DialogInterface dialog, int which) {
				finish ();
			}
		});

		Api API = new Api (TypeMode.Debug);
		// Reads the static token that onCreate stored from the launching intent.
		String uri = API.getURL (this, "users.handler", HTTPMethod.Get, "action=validateUser&tokenTemporal=" + S_tokentemporal);
		Log.e("uriddddd",uri);
		Loginapp validar = new Loginapp (uri, null, new Loginapp.OnPostExecuteListener () {
			@Override
			public void onPreExecute() {
				progreso = ProgressDialog.show (LoginActivity.this, "Validando registro", "Validando", true);
			}

			@Override
			public void onPostExecute(String result, Exception e) {
				try {
					JSONObject obj = new JSONObject(result);
					String meta= obj.optString("meta");
					JSONObject contenido = new JSONObject(meta);
					if (contenido.optString("code").equalsIgnoreCase("200")) {

						alerta.show ();
					}else{
						JSONObject que = new JSONObject(result);
						meta= obj.optString("meta");
						JSONObject contenidoa = new JSONObject(meta);
						String detalles = contenidoa.optString("detail");
						Toast.makeText(contexto,detalles, Toast.LENGTH_LONG).show();
					}

					progreso.dismiss();

				}catch(Exception e2){
					progreso.dismiss();
					// Uses the application context here, unlike the detail toast above, which uses
					// contexto.
					Toast.makeText(getApplicationContext(),"Servicio no disponible, inténtalo mas tarde", Toast.LENGTH_LONG).show();
				}
			}
		});


		validar.execute ();
	}

	private void updateAndroidSecurityProvider(Activity callingActivity) {

	}
}
