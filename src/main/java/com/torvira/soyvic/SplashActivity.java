/*
 * Entry screen that routes the user. A launch carrying a data URI goes straight to LoginActivity
 * with the URI's token and modo and TipoStart "externo". Otherwise, after SPLASH_TIME_OUT
 * milliseconds, it opens LoginActivity with TipoStart "normal" when the stored user id is "0", and
 * Main for any other id.
 */
package com.torvira.soyvic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.torvira.soyvic.Framework.UserLog;

public class SplashActivity extends AppCompatActivity {
    private UserLog UL;
    // Duracion en milis para el Splash
    private static int SPLASH_TIME_OUT = 500;
    /**
     * Set true once a data URI has been forwarded to login. It suppresses the delayed routing so
     * only one screen is started.
     */
    private boolean paso_url=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        UL= new UserLog(SplashActivity.this);

        if(getIntent()!=null){
            Intent data=getIntent();
            Uri uri=data.getData();
            if(uri!=null){
                paso_url = true;
                // A query parameter missing from the URI arrives as a null extra.
                String token=uri.getQueryParameter("token");
                String modo=uri.getQueryParameter("modo");
                Intent e=new Intent(SplashActivity.this,LoginActivity.class);
                e.putExtra("Token",token);
                e.putExtra("Modo",modo);
                e.putExtra("TipoStart","externo");
                startActivity(e);
                finish();
            }else{
                paso_url = false;
            }
        }else{
            paso_url=false;
        }



        if(paso_url==false) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (UL.GetIdUser().equals("0")) {
                        Intent mainIntent = new Intent(getApplicationContext(), LoginActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainIntent.putExtra("TipoStart","normal");
                        startActivity(mainIntent);
                    } else {
                        Intent mainIntent = new Intent(getApplicationContext(), Main.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                    }
                    // Finishing after either branch removes the splash, so Back does not return to
                    // it.
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }
}
