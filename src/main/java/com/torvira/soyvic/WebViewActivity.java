/*
 * Shows web content in a WebView behind a close button that can ask for confirmation. The "url"
 * extra either names a page, loaded with a progress dialog that a finished page dismisses, or is
 * the literal "puro". In the "puro" case, the "puro" extra is wrapped in html tags and shown
 * directly. A "confirmarCerrar" extra of "1" makes closing ask first and relabels the button. A
 * page loaded by URL can clear that flag through the JavaScript object "app". The WebView follows
 * the activity's pause and resume, and the dialog is dismissed on destroy.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.JRH_Tools.JsonGETER;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.TypeMode;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog progDailog;
    Activity activity;
    /**
     * Read by the close button; set from the intent in onCreate and cleared by
     * makeconfirmarCerrar.
     */
    private boolean confirmarCerrar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");

        Button closeButton = (Button) findViewById(R.id.button8);
        confirmarCerrar = false;
        try {
            // Bundle.getString returns null for an absent extra, so equals throws and the catch
            // leaves the flag false. Only the exact string "1" turns confirmation on.
            String confirmarCer = extras.getString("confirmarCerrar");
            if (confirmarCer.equals("1")) {
                confirmarCerrar = true;
                closeButton.setText("Terminar");
            }
        } catch (Exception e) {
        }

        webView = (WebView) findViewById(R.id.webView);

        // On this path the HTML comes from an extra with a null base URL. There is no progress
        // dialog and no "app" bridge, so progDailog stays null.
        if (url.equals("puro")) {
            String puroHtml = extras.getString("puro");
            webView.getSettings().setJavaScriptEnabled(true);
            String summary = "<html>" + puroHtml + "</html>";

            webView.loadDataWithBaseURL(null, summary, "text/html", "utf-8", null);
        } else {
            activity = this;
            // show already displays the indeterminate dialog. The user may cancel it; otherwise
            // onPageFinished or onDestroy dismisses it.
            progDailog = ProgressDialog.show(activity, "Cargando contenido", "Espere...", true);
            progDailog.setCancelable(true);
            progDailog.show();

            // enable javascript
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);

            webView.setWebViewClient(new WebViewClient() {
                // Loads every followed link inside this WebView. Returning true tells the WebView
                // the app has handled the load.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    view.loadUrl(url);
                    return true;
                }

                public void onPageFinished(WebView view, String url) {
                    progDailog.dismiss();
                }
            });
            webView.loadUrl(url);
            // Page scripts reach WebViewJavaScriptInterface as window.app, e.g.
            // app.makeconfirmarCerrar().
            webView.addJavascriptInterface(new WebViewJavaScriptInterface(this), "app");
        }

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With confirmation on, closing needs "Si" in a non-cancellable dialog warning
                // that points will be lost; "No" only dismisses it.
                if (confirmarCerrar) {
                    final AlertDialog registroDialogox = new AlertDialog.Builder(WebViewActivity.this).create();
                    registroDialogox.setTitle("Aviso");
                    registroDialogox.setCancelable(false);
                    registroDialogox.setMessage("¿Desea cerrar la ventana?. Perderás los puntos obtenidos.");
                    registroDialogox.setButton(DialogInterface.BUTTON_POSITIVE, "Si",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    registroDialogox.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    registroDialogox.dismiss();
                                }
                            });
                    registroDialogox.show();
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Builds the "noticias" URL with Api in Debug mode and the query idnoticia=<id>, and queues a
     * GET on the application's cola(). The "response"/"noticias" value is parsed as a JSON array,
     * and each element is passed to GETJ.setJson in order. Parse and request errors are both
     * ignored.
     */
    private void Load_especifico(String idNoticia) {
        final JsonGETER GETJ = new JsonGETER();
        final Api API= new Api(TypeMode.Debug);
        String URL = API.getURL(this,"noticias", HTTPMethod.Get,"idnoticia=" + idNoticia);
        RequestQueue queue = ((soyvic) getApplication()).cola();
        StringRequest request = new StringRequest(com.android.volley.Request.Method.GET, URL, new Response.Listener<String>() {
            public void onResponse(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    String jsonNoti = new interprete(object).getResult("response", "noticias");
                    JSONArray arraynoticias = new JSONArray(jsonNoti);
                    for (int i = 0; i < arraynoticias.length(); i++) {
                        JSONObject notiob = arraynoticias.getJSONObject(i);
                        GETJ.setJson(notiob);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        queue.add(request);
    }


    /**
     * Non-static inner class, so its method writes this activity's confirmarCerrar.
     * JavascriptInterface methods are called on a WebView thread, not the main thread.
     */
    public class WebViewJavaScriptInterface {

        private Context context;

        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void makeconfirmarCerrar() {
            confirmarCerrar = false;
        }
    }

    //-- se ejecuta cuando se oculta la aplicacion
    @Override
    public void onPause() {
        super.onPause();

        // Calls WebView.onPause by reflection; any lookup or invocation failure is discarded.
        try {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);

        } catch (ClassNotFoundException cnfe) {

        } catch (NoSuchMethodException nsme) {

        } catch (InvocationTargetException ite) {

        } catch (IllegalAccessException iae) {

        }
    }

    //-- se ejecuta cuando se vuelve a mostrar la aplicacion
    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // progDailog is null after the "puro" branch; dismissing keeps the dialog from outliving
        // the window.
        if (progDailog != null) progDailog.dismiss();
        super.onDestroy();
    }
}
