/*
 * Lets the user enter a SQL Server host, user, password, database and port, test the connection,
 * and store the values. The fields start with the values getGenerick returns. Pressing test copies
 * the fields into the activity's five strings and checks that each one is filled in. It then locks
 * the inputs and, two seconds later, hands the values and the views to
 * server2008conect.displayDbProperties. Saving writes those same five strings through setServer,
 * so it stores what was last tested rather than what the fields hold now.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.server2008conect;

public class SqlServer extends AppCompatActivity {
    private UserLog ULO;
    /**
     * Assigned only in the test button's handler and read by the save handler, so they stay null
     * until the first test runs.
     */
    private String servidor, usuario, contra, base, puerto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sql_server);
        ULO = new UserLog(SqlServer.this);

        final EditText et_servidor = (EditText) findViewById(R.id.et_servidor);
        final EditText et_usuario = (EditText) findViewById(R.id.et_usuario);
        final EditText et_contra = (EditText) findViewById(R.id.et_contra);
        final EditText et_base = (EditText) findViewById(R.id.et_base);
        final EditText et_puerto = (EditText) findViewById(R.id.et_puerto);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb);

        // Prefill each field from the value getGenerick returns for its key.
        et_servidor.setText(ULO.getGenerick("servidor"));
        et_usuario.setText(ULO.getGenerick("usuario"));
        et_contra.setText(ULO.getGenerick("contra"));
        et_base.setText(ULO.getGenerick("base"));
        et_puerto.setText(ULO.getGenerick("puerto"));

        final Button testButton = (Button) findViewById(R.id.b_test);
        final Button b_save = (Button) findViewById(R.id.b_save);
        final Button b_test_nuevo = (Button) findViewById(R.id.b_test_nuevo);
        final TextView tv_resultado = (TextView) findViewById(R.id.tv_resultado);
        ImageView backView = (ImageView) findViewById(R.id.IV_back);

        et_base.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Enter on a hardware key or the keyboard's Done action in the database field runs
                // the test click. event can be null for IME actions, which is why it is checked
                // first. Returning false lets the default editor handling run as well.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                    testButton.callOnClick();
                }
                return false;
            }
        });

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        b_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the strings captured at the last test, not the current contents of the edit
                // fields, then closes the screen.
                ULO.setServer(servidor,usuario,contra,base,puerto);
                Toast.makeText(getApplicationContext(),"Datos de servidor guardados",Toast.LENGTH_LONG).show();
                finish();
            }
        });

        b_test_nuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the form to its starting state: fields editable and empty, only the test
                // button shown, and the result text cleared on a white background.
                et_servidor.setEnabled(true);
                et_usuario.setEnabled(true);
                et_contra.setEnabled(true);
                et_base.setEnabled(true);
                et_puerto.setEnabled(true);

                et_servidor.setText("");
                et_usuario.setText("");
                et_contra.setText("");
                et_base.setText("");
                et_puerto.setText("");
                testButton.setVisibility(View.VISIBLE);
                b_test_nuevo.setVisibility(View.GONE);
                b_save.setVisibility(View.GONE);
                tv_resultado.setText("");
                tv_resultado.setBackgroundColor(Color.parseColor("#FFFFFF"));
            }
        });


        testButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // getCurrentFocus returns null when no view has focus. The exception that
                // view.getWindowToken then throws is swallowed, so the test still runs without
                // hiding the keyboard.
                View view = getCurrentFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } catch (Exception e) {
                }

                servidor = et_servidor.getText().toString();
                usuario = et_usuario.getText().toString();
                contra = et_contra.getText().toString();
                base = et_base.getText().toString();
                puerto = et_puerto.getText().toString();

                boolean band_error = false;

                // Each check ORs into the flag, so one failure cannot be undone by a later check.
                // The server needs at least four characters, e.g. "db1" fails while "db01" passes;
                // every other field only has to be non-empty.
                band_error = (servidor.length() < 4) || band_error;
                band_error = (usuario.length() == 0) || band_error;
                band_error = (contra.length() == 0) || band_error;
                band_error = (base.length() == 0) || band_error;
                band_error = (puerto.length() == 0) || band_error;


                if (!band_error) {
                    progressBar.setVisibility(View.VISIBLE);
                    et_servidor.setEnabled(false);
                    et_usuario.setEnabled(false);
                    et_contra.setEnabled(false);
                    et_base.setEnabled(false);
                    et_puerto.setEnabled(false);
                    // Handler() binds to the main thread's looper, so the runnable runs there
                    // after 2000 ms. Within this class only the new-test button re-enables the
                    // fields. displayDbProperties receives the result view, all three buttons, the
                    // five fields and the progress bar.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            server2008conect pruebaSQL = new server2008conect(SqlServer.this);
                            pruebaSQL.serverName = servidor;
                            pruebaSQL.userName = usuario;
                            pruebaSQL.password = contra;
                            pruebaSQL.databaseName = base;
                            pruebaSQL.portNumber = puerto;
                            pruebaSQL.displayDbProperties(tv_resultado, b_save, b_test_nuevo, testButton, et_servidor, et_usuario, et_contra, et_base, et_puerto, progressBar);
                        }
                    }, 2000);
                } else {
                    mensaje(SqlServer.this);
                }
            }
        });
    }

    /**
     * Modal error stating that every field is required. With cancel and outside-touch turned off,
     * only the Enterado button closes it.
     */
    public static void mensaje(Activity activity) {
        //' Agregar alerta de que algo salio mal...
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Error");
        alertDialog.setMessage("Todos los campos son necesarios!!");
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Enterado",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });

        alertDialog.show();
    }


}
