/*
 * Thank-you screen styled by values passed in the intent. It renders the "gracias" text as HTML in
 * the colour from "color1textoest". The logo and, when given, the background image are loaded
 * through Picasso after GET_ImgDiensionABCDE builds each source. An Encuestador is created for the
 * survey id, and the next button calls its reserEncuesta. With back presses ignored, that button
 * is the way on.
 */
package com.torvira.soyvic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.squareup.picasso.Picasso;

public class graciasActivity extends AppCompatActivity {
    private ImageView IV_FONDO, IV_LOGO;
    private LinearLayout LL_contenido;
    private TextView TV_Gracias;
    private Encuestador Miencuestador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gracias);
        imageSrc images = new imageSrc(getResources().getDisplayMetrics(), ImageExtractMode.Normal);
        Intent i = getIntent();
        String id_encuesta = i.getStringExtra("id_encuesta");
        String textoGracias = i.getStringExtra("gracias");
        String logoest = i.getStringExtra("logoest");
        String imagenf2 = i.getStringExtra("imagen2fondoest");
        String imagenf = i.getStringExtra("imagenfondoest");
        String colortextofondoest = i.getStringExtra("color1textoest");

        Log.e("imagen2fondoest",imagenf2+"__");

        Miencuestador  = new Encuestador(this,9,id_encuesta);

        IV_FONDO = (ImageView) findViewById(R.id.IV_background);
        IV_LOGO = (ImageView) findViewById(R.id.IV_logo);
        LL_contenido = (LinearLayout) findViewById(R.id.LL_contenido);
        TV_Gracias = (TextView) findViewById(R.id.TV_texto);

        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB"; for example "#333333" gives
        // dark grey text.
        TV_Gracias.setTextColor(Color.parseColor(colortextofondoest));
        TV_Gracias.setText(Html.fromHtml(textoGracias));


        String src = images.GET_ImgDiensionABCDE(logoest);
        Picasso.with(getApplicationContext()).load(src).into(IV_LOGO);


        // An empty "imagenfondoest" keeps the layout's own background. The logo is loaded without
        // any such check.
        if (!imagenf.equals("")) {
            src = images.GET_ImgDiensionABCDE(imagenf);
            Picasso.with(getApplicationContext()).load(src).into(IV_FONDO);
        }

        ImageButton IB_next = (ImageButton) findViewById(R.id.IB_next);
        IB_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Miencuestador.reserEncuesta();
            }
        });


    }

    // Back navigation is disabled on this screen
    @Override
    public void onBackPressed() {
    }
}
