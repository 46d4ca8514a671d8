/*
 * Shows the text of the permisos string resource in a WebView and asks the user to accept it.
 * Accepting gives OneSignal user consent, opens Main and closes this screen. Declining calls
 * Alertas.PermisosNotificacion and leaves this screen open.
 */
package com.torvira.soyvic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.JRH_Tools.Alertas;
import com.onesignal.OneSignal;

public class politicasActivity extends AppCompatActivity {
    private WebView webView;
    private ProgressDialog progDailog;
    Activity activity;
    private UserLog ULO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_politicas);
        activity = this;
        ULO = new UserLog(activity);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // The markup is passed as a string, so the charset in the MIME type tells the WebView how
        // to decode accented characters.
        webView.loadData(getString(R.string.permisos), "text/html; charset=utf-8", "UTF-8");

        Button B_aceptar = (Button) findViewById(R.id.B_aceptar);
        B_aceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OneSignal.provideUserConsent(true);
                Intent intent = new Intent(getApplicationContext(), Main.class);
                // If Main is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes the activities
                // above it instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        Button B_NO = (Button) findViewById(R.id.B_NO);
        B_NO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Alertas.PermisosNotificacion(activity);
            }
        });
    }
}
