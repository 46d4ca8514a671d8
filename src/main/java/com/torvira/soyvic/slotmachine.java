/*
 * Runs a four-reel slot game for a promotion picked from a horizontal strip built from the
 * "promos" intent extra. Tapping a promotion stores its ids and asks for an email when none is
 * known. It then shows a full-screen game dialog and requests that promotion's data with a Volley
 * GET; a 200 reply fills the shared superpro object and builds four reels from randomly drawn
 * "fotos" entries. The spin button scrolls the reels to their top, and 12 seconds later
 * runnableCode counts winning reels, picks the prize text, shows the result dialog and sends the
 * outcome to the coupon endpoint. The cancel link, the accept buttons and a failed result check
 * all call reset, which reopens Encuesta and finishes this activity.
 */
package com.torvira.soyvic;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.torvira.soyvic.Framework.Api;
import com.torvira.soyvic.Framework.ContentManager;
import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.JRH_Tools.interprete;
import com.torvira.soyvic.enums.HTTPMethod;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.torvira.soyvic.enums.TypeMode;
import com.squareup.picasso.Picasso;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields carry state between click handlers, the two Volley callbacks and the delayed result
 * runnable, all of which run on the main thread: the handler is created in onCreate, and Volley
 * delivers responses there by default.
 */
public class slotmachine extends AppCompatActivity {
int[] myImageList  ;
    private ListView Lv_1,Lv_2,Lv_3,Lv_4;
    private Dialog dialog;
    private  TextView tv_ganacount;
    private Button button,b_aceptarR;
    /**
     * Each ContentManager drives one reel's ListView; the result check reads data index 1 from
     * each one's Scontrolador.
     */
    private ContentManager CM,CM2,CM3,CM4;
    private soyvic soyvicr;
    /**
     * Prize texts and end date of the selected promotion, parsed from the "pro" field of
     * InitGame's reply; null until that reply arrives.
     */
    private JSONObject superpro ;
    /**
     * Set when a promotion is tapped and sent in both the promotion request and the coupon
     * request.
     */
    private String Gidpromo;
    private String Gijuego;
    private MediaPlayer MPjuego;
    private MediaPlayer MPgana;
    private TextView tv_textogana,tv_textogana2,tv_textogana3;
    private Dialog dialogResultadojuego;
    /**
     * Copied from intent extras and passed unchanged into query strings; reset hands
     * Theid_encuesta back to Encuesta.
     */
    private String ThePromos,Theid_encuesta;
    private String Theidrespuesta;
    private String Thealeatoriores;
    private String TheDatos;
    /**
     * Posts runnableCode after a spin; onDestroy removes it.
     */
    Handler handler;
    Handler handler2;
    private HorizontalScrollView hsv;
    /**
     * Read from the datos extra in DataData, or typed into the email dialog; an empty value makes
     * a promotion tap open that dialog first.
     */
    private String email;
    private Dialog dialogEmail;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sloter);
        // Expects the launching intent to carry promos, datos, aleatoriores, idrespuesta and
        // idreal as strings; Bundle.getString gives null for a missing key.
        Bundle extras = getIntent().getExtras();
        ThePromos = extras.getString("promos");
        TheDatos = extras.getString("datos");
        Thealeatoriores =extras.getString("aleatoriores");
        Theidrespuesta = extras.getString("idrespuesta");
        Theid_encuesta = extras.getString("idreal");
        soyvicr =(soyvic)getApplication();
        MPjuego =MediaPlayer.create(this,R.raw.slot);
        MPgana =MediaPlayer.create(this,R.raw.ganaste);

        final TextView cancela=(TextView)findViewById(R.id.TV_cancela);
        cancela.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        ImageView ivLogo= (ImageView)findViewById(R.id.IV_logo);
        ImageView ivFondo =(ImageView)findViewById(R.id.IV_background);
        LinearLayout LLColor =(LinearLayout)findViewById(R.id.LL_color);
        TextView tvCancela =(TextView)findViewById(R.id.TV_cancela);

        imageSrc IS = new imageSrc(getResources().getDisplayMetrics(),ImageExtractMode.Normal);
        hsv =(HorizontalScrollView)findViewById(R.id.hsv_promos);

        // Must run after hsv is assigned, because it adds the promotion strip into it.
        DataData();

        try {
            JSONObject Jdatos = new JSONObject(soyvicr.EST);
            // Replacing "#" with "#80" prefixes an alpha byte, so "#1A2B3C" becomes "#801A2B3C":
            // the same colour at about half opacity.
            if (Jdatos.has("color1barrasest"))LLColor.setBackgroundColor(Color.parseColor(Jdatos.getString("color1barrasest").replace("#","#80")) );
            if (Jdatos.has("imagenfondoest")) {
                String ImagenFondo = IS.GET_ImgDiensionABCDE(Jdatos.getString("imagenfondoest"));
                Picasso.with(this).load(ImagenFondo).into(ivFondo);
            }
            if (Jdatos.has("logoest")) {
                String imgLogo = IS.GET_ImgDiensionABCDE(Jdatos.getString("logoest"));
                Picasso.with(this).load(imgLogo).into(ivLogo);
            }else {
                ivLogo.setVisibility(View.GONE);
            }

        } catch (JSONException e) { }


        // The back key and outside touches cannot close the game dialog; only code dismisses it.
        dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.activity_slotmachine);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("");

        // The four lists are the reels, each fed by its own ContentManager below.
        Lv_1 =(ListView) dialog.findViewById(R.id.LV_1);
        Lv_2 =(ListView) dialog.findViewById(R.id.LV_2);
        Lv_3 =(ListView) dialog.findViewById(R.id.LV_3);
        Lv_4 =(ListView) dialog.findViewById(R.id.LV_4);

        CM = new ContentManager(Lv_1,getApplicationContext(),null,this);
        CM2 = new ContentManager(Lv_2,getApplicationContext(),null,this);
        CM3 = new ContentManager(Lv_3,getApplicationContext(),null,this);
        CM4 = new ContentManager(Lv_4,getApplicationContext(),null,this);

        handler = new Handler();
        handler2 = new Handler();

        TextView tvTitulo =(TextView)dialog.findViewById(R.id.textView6);
        button =(Button)dialog.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MPjuego.start();
                // The durations of 5000, 6500, 7500 and 9900 ms stop the reels one after another
                // from Lv_1 to Lv_4. The result check is posted at 12000 ms, so it runs after the
                // slowest reel.
                Lv_1.smoothScrollToPositionFromTop(0,0,5000);
                Lv_2.smoothScrollToPositionFromTop(0,0,6500);
                Lv_3.smoothScrollToPositionFromTop(0,0,7500);
                Lv_4.smoothScrollToPositionFromTop(0,0,9900);
                handler.postDelayed(runnableCode, 12000);
                // Hiding the button, the cancel link and the promotion strip keeps a second spin
                // or a new promotion from starting while the result runnable is pending.
                button.setVisibility(View.GONE);
                cancela.setVisibility(View.GONE);
                hsv.setVisibility(View.GONE);
            }
        });

        dialogEmail = new Dialog(this);
        dialogEmail.setContentView(R.layout.email);
        dialogEmail.setTitle("Proporciona tu email.");
        final EditText ET_rmsilEM = dialogEmail.findViewById(R.id.et_mailEM);
        Button b_aceptarEM =dialogEmail.findViewById(R.id.b_aceptarEM);
        Button b_cancelarEM =dialogEmail.findViewById(R.id.b_cancelarEM);
        b_cancelarEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogEmail.dismiss();
            }
        });
        b_aceptarEM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing the address in the field lets later promotion taps skip this dialog, and
                // sendgame includes it in the coupon request.
                email = ET_rmsilEM.getText().toString();
                if (!checkEmail(email)) {
                    CharSequence toastText = getString(R.string.fallo_email_formato);
                    int duration = Toast.LENGTH_LONG;
                    Toast toast = Toast.makeText(getApplicationContext(), toastText, duration);
                    toast.show();
                } else {
                    dialogEmail.dismiss();
                    dialog.show();
                    // InitGame reads the Gidpromo already set by the promotion tap that opened
                    // this dialog.
                    InitGame();
                }
            }


        });

        // The result dialog is also non-cancellable; its accept button is the way out and calls
        // reset.
        dialogResultadojuego =new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialogResultadojuego.setContentView(R.layout.resultadojuego);
        dialogResultadojuego.setCancelable(false);
        dialogResultadojuego.setCanceledOnTouchOutside(false);

        ImageView ivResultado = (ImageView) dialogResultadojuego.findViewById(R.id.iv_resultado);
        tv_ganacount =(TextView) dialogResultadojuego.findViewById(R.id.tv_nwin);
        tv_textogana = (TextView) dialogResultadojuego.findViewById(R.id.tv_gana);
        tv_textogana2 = (TextView) dialogResultadojuego.findViewById(R.id.tv_gana2);
        tv_textogana3 = (TextView) dialogResultadojuego.findViewById(R.id.tv_gana3);



        b_aceptarR =(Button)dialogResultadojuego.findViewById(R.id.b_aceptarR);
        b_aceptarR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });

        try {
            // Parses EST again to put the logo into the result dialog's image view.
            JSONObject Jdatos = new JSONObject(soyvicr.EST);
            if (Jdatos.has("logoest")) {
                String imgLogo = IS.GET_ImgDiensionABCDE(Jdatos.getString("logoest"));
                Picasso.with(this).load(imgLogo).into(ivResultado);
            }else {
                ivLogo.setVisibility(View.GONE);
            }

        } catch (JSONException e) { }

    }


    /**
     * Builds one horizontal row holding an inflated promos view for each element of the JSON array
     * text. Each element needs imagenpro, nombrepro, idreal and ijuepro. A missing key ends the
     * loop through the catch, so promotions already added stay and later ones are dropped; text
     * that is not a JSON array returns an empty row.
     */
    public View creapromos(String Cpromos)
    {
        LinearLayout totalpromo;
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater inflater =  (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageSrc IS = new imageSrc(getResources().getDisplayMetrics(),ImageExtractMode.Normal);

        try {
            JSONArray promos = new JSONArray(Cpromos);
            for (int i = 0; i < promos.length(); i++) {

                JSONObject c = promos.getJSONObject(i);
                View myView = inflater.inflate(R.layout.promos, null);

                ImageView iv_promo = (ImageView) myView.findViewById(R.id.iv_promo);
                TextView tv_nombre = (TextView) myView.findViewById(R.id.tv_nombre);
                totalpromo = (LinearLayout) myView.findViewById(R.id.totalpromo);

                // The image path goes through imageSrc, built for the current display metrics,
                // before Picasso loads it asynchronously.
                Picasso.with(getApplicationContext()).load(IS.GET_ImgDiensionABCDE(c.getString("imagenpro"))).into(iv_promo);
                tv_nombre.setText(c.getString("nombrepro"));

                // The listener captures these final copies; a tap writes them into the shared
                // Gidpromo and Gijuego fields before the game starts.
                final String id_promo = c.getString("idreal");
                final String id_juego = c.getString("ijuepro");
                totalpromo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Gidpromo = id_promo;
                        Gijuego = id_juego;
                        if(email.equals("")){
                            dialogEmail.show();
                        }else {
                            dialog.show();
                            InitGame();
                        }
                    }
                });
                ll.addView(myView);
            }
        }catch (Exception e)
        {

        }


        return ll;

    }
    private boolean checkEmail(String email) {
        if (!email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+") || email.length() <= 0) {
            return false;
        }else{
            return true;
        }
    }

    /**
     * Tallies how many reels have "gana" equal to "si" at data index 1 of their Scontrolador;
     * initSlot sets "si" only on the fetched entry at array index 0. Any exception, such as a reel
     * with fewer than two rows or a missing prize key, dismisses the game and returns through
     * reset.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            try {
                int ganas=0;
                if(CM.Scontrolador.mData.get(1).getString("gana").equals("si"))ganas++;
                if(CM2.Scontrolador.mData.get(1).getString("gana").equals("si"))ganas++;
                if(CM3.Scontrolador.mData.get(1).getString("gana").equals("si"))ganas++;
                if(CM4.Scontrolador.mData.get(1).getString("gana").equals("si"))ganas++;

                if(ganas>0)MPgana.start();

                // For n wins the text comes from premio<n>pro. While that value is empty it falls
                // back one tier at a time and stops at premio1pro even if that is empty; for
                // example, 4 wins with premio4pro empty and premio3pro filled shows premio3pro.
                // Zero wins shows juegoperdistepro.
                if(ganas==4)
                {
                    if(!superpro.getString("premio4pro").equals(""))
                    {
                        tv_textogana.setText(superpro.getString("premio4pro"));
                    }else
                    {
                        if(!superpro.getString("premio3pro").equals("") ) {
                            tv_textogana.setText(superpro.getString("premio3pro"));
                        }else
                        {
                            if(!superpro.getString("premio2pro").equals(""))
                            {
                                tv_textogana.setText(superpro.getString("premio2pro"));
                            }else
                            {
                                tv_textogana.setText(superpro.getString("premio1pro"));
                            }
                        }
                    }
                } else if(ganas==3)
                {
                    if(!superpro.getString("premio3pro").equals("") ) {
                        tv_textogana.setText(superpro.getString("premio3pro"));
                    }else
                    {
                        if(!superpro.getString("premio2pro").equals(""))
                        {
                            tv_textogana.setText(superpro.getString("premio2pro"));
                        }else
                        {
                            tv_textogana.setText(superpro.getString("premio1pro"));
                        }
                    }
                }else if(ganas==2)
                {
                    if(!superpro.getString("premio2pro").equals(""))
                    {
                        tv_textogana.setText(superpro.getString("premio2pro"));
                    }else
                    {
                        tv_textogana.setText(superpro.getString("premio1pro"));
                    }
                }else if(ganas==1)
                {
                    tv_textogana.setText(superpro.getString("premio1pro"));
                }else {
                    tv_textogana.setText(superpro.getString("juegoperdistepro"));
                }
                // Three winning reels display "3 x ".
                tv_ganacount.setText(ganas +" x ");

                dialogResultadojuego.show();
                // The outcome is sent only after the result dialog is visible, and sendgame later
                // writes coupon lines into this same dialog.
                sendgame(ganas);


            } catch (Exception e) {
                dialog.dismiss();
                reset();
            }
        }
    };
    /**
     * Turns the fotos array text into four reels of random draws from it, hands each reel to its
     * ContentManager and parks every list on its last row.
     */
    private void initSlot(String valor)
    {
                Lv_1.setAdapter(CM.Scontrolador);

        try {

            Random rand = new Random();

            // An empty array skips the loop and leaves every reel empty; the result check then
            // fails when it reads index 1, and calls reset.
            JSONArray tiquets = new JSONArray(valor);

            JSONArray tiquet1 = new JSONArray();
            JSONArray tiquet2 = new JSONArray();
            JSONArray tiquet3 = new JSONArray();
            JSONArray tiquet4 = new JSONArray();

            String esgane;
            Integer ele1,ele2,ele3,ele4;
            // Counts the rows placed in each reel across restarts of the loop.
            int g=0;


            ele1 = tiquets.length();
            ele2 = tiquets.length();
            ele3 = tiquets.length();
            ele4 = tiquets.length();

            for (int i = 0; i < tiquets.length(); i++) {
                g++;

                int ir1 = rand.nextInt(ele1);
                // getJSONObject returns the element stored in tiquets, so one object can be
                // appended many times and to several reels. Its "gana" flag stays consistent
                // because it depends only on its index: "si" for index 0, "no" otherwise.
                JSONObject c = tiquets.getJSONObject(ir1);
                c.put("tipotimeline", "juego");
                if(ir1==0 ){
                    esgane ="si";
                }else {
                    esgane ="no";
                }
                c.put("gana", esgane);
                tiquet1.put(c);


                int ir2 = rand.nextInt(ele2);
                JSONObject c2 = tiquets.getJSONObject(ir2);
                c2.put("tipotimeline", "juego");
                if(ir2==0 ){
                    esgane ="si";
                }else {
                    esgane ="no";
                }
                c2.put("gana", esgane);
                tiquet2.put(c2);


                int ir3 =  rand.nextInt(ele3);
                JSONObject c3 = tiquets.getJSONObject(ir3);
                c3.put("tipotimeline", "juego");
                if(ir3==0 ){
                    esgane ="si";
                }else {
                    esgane ="no";
                }
                c3.put("gana", esgane);
                tiquet3.put(c3);


                int ir4 = rand.nextInt(ele4);
                JSONObject c4 = tiquets.getJSONObject(ir4);
                c4.put("tipotimeline", "juego");
                if(ir4==0 ){
                    esgane ="si";
                }else {
                    esgane ="no";
                }
                c4.put("gana", esgane);
                tiquet4.put(c4);


                // keep filling the reels until at least 60 rows were generated
                if(i==tiquets.length()-1 && g<60)
                {
                    // Setting i to -1 restarts the pass after i++. Rows come in whole passes, so 7
                    // entries give 63 rows per reel and 100 entries give 100.
                    i=-1;
                }
            }


            dialog.show();
            // Each reel's data is handed over as JSON text and then applied by Run.
            CM.setData(tiquet1.toString());
            CM.Run();
            CM2.setData(tiquet2.toString());
            CM2.Run();
            CM3.setData(tiquet3.toString());
            CM3.Run();
            CM4.setData(tiquet4.toString());
            CM4.Run();

            // Selecting the last row puts each reel at its bottom, so the spin to position 0
            // scrolls through every row; for an empty reel the index passed is -1.
            Lv_1.setSelection(CM.Scontrolador.getCount()-1);
            Lv_2.setSelection(CM2.Scontrolador.getCount()-1);
            Lv_3.setSelection(CM3.Scontrolador.getCount()-1);
            Lv_4.setSelection(CM4.Scontrolador.getCount()-1);




        }catch (Exception e){
            // Any parse failure closes the game dialog with a connection-error toast and leaves
            // the promotion screen as it was.
            dialog.dismiss();
            Toast.makeText(slotmachine.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Shows a blocking spinner and requests data for the selected Gidpromo through the queue from
     * soyvic.cola(); the spinner is dismissed in both callbacks.
     */
    private void InitGame()
    {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Cargando datos . . .");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);

        pDialog.show();
        // La cola de solicitudes de la app

        RequestQueue requestQueue =  soyvicr.cola();

        //Invocando String Request
        Api api = new Api(TypeMode.Debug);
        // The query carries the survey id, the response id and the selected promotion id.
        String url = api.getURL(getApplicationContext(),"promociones", HTTPMethod.Get,"operacion=leerPromocion&idreal="+Theid_encuesta+"&idres="+ Theidrespuesta +"&idpro="+Gidpromo);

        Log.e("InitGame",url);

        StringRequest stringReq = new StringRequest(Request.Method.GET, url,

            new Response.Listener<String>() {

            @Override
            public void onResponse(final String response) {

               pDialog.dismiss();

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    interprete intr = new interprete(jsonResponse);

                    // Only a meta.code of "200" counts as success. superpro is set before the
                    // reels are built, so it is present when a later spin's result check reads it.
                    if(intr.getResult("meta","code").equals("200"))
                    {
                        String fotos = intr.getResult("response","fotos");
                        String pros = intr.getResult("response","pro");

                        superpro = new JSONObject(pros);

                        initSlot(fotos);


                    }else {
                        // Any other code closes the game dialog and shows the server's
                        // meta.mensaje.
                        dialog.dismiss();
                        Toast.makeText(slotmachine.this, intr.getResult("meta","mensaje"), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e)
                {
                    dialog.dismiss();
                    Toast.makeText(slotmachine.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(final VolleyError error) {

                // A network or HTTP failure closes both the spinner and the game dialog.
                pDialog.dismiss();
                dialog.dismiss();
                Toast toast = Toast.makeText(slotmachine.this, "Ocurrio un error en la conexión",Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        requestQueue.add(stringReq);

    }

    /**
     * Reads the email first and then builds the promotion strip. If datos is not valid JSON or
     * lacks "email", the exception skips addView and the strip stays empty.
     */
    private void DataData(){
        try {
            JSONObject Jdatos = new JSONObject(TheDatos);
            email = Jdatos.getString("email");
            hsv.addView(creapromos(ThePromos));

        }catch (Exception e){

        }
    }
    /**
     * Reports the spin result to the cupones endpoint; ganador is "1" for any premios above zero,
     * else "0".
     */
    private void sendgame(int premios)
    {
        final ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Espere un momento porfavor...");
        pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pDialog.setCancelable(false);
        pDialog.show();

        RequestQueue requestQueue = soyvicr.cola() ;
        Api api = new Api(TypeMode.Debug);
        String url;

        String is_ganador;

        if(premios>0)
        {
            is_ganador = "1";
        }else {
            is_ganador = "0";
        }
        String vigencia="";
        try {
            // If the key is missing, vigencia stays "" and is sent empty.
            vigencia = superpro.getString("finpro");
        }catch (Exception e){}

        // instantaneopro is always sent as 0; premio carries the raw win count from 0 to 4.
        url = api.getURL(getApplicationContext(),"cupones", HTTPMethod.Get,"operacion=crear&idest="+Theid_encuesta+"&idres="+Theidrespuesta+"&idpro="+Gidpromo+"&email="+email+"&premio="+premios+"&vigencia="+vigencia+"&idjue="+ Gijuego +"&ganador="+ is_ganador +"&instantaneopro=0&aleatoriores="+Thealeatoriores);

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET, // Metodo de envio
                url, // url
                new Response.Listener< String >()
                {
                    @Override
                    public void onResponse (final String response )
                    {
                        pDialog.dismiss() ;
                        try
                        {
                            JSONObject jsonResponse = new JSONObject(response) ;
                            interprete inter = new interprete(jsonResponse);

                            if (inter.getResult("meta","code").equals("200")) {

                                // Only a win fills the coupon code and validity lines; if either
                                // field is missing, the lines keep their previous text.
                                if(premios>0){
                                    try {
                                        tv_textogana2.setText("Cupón: " + inter.getResult("response", "codigo"));
                                        tv_textogana3.setText("Vigencia: " + inter.getResult("response", "vigencia"));
                                    }catch (Exception e){}
                                }

                                // This local dialog hides the game dialog field, so the code below
                                // reaches that field through slotmachine.this.dialog.
                                Dialog dialog =new Dialog(slotmachine.this);
                                dialog.setTitle("Alerta");
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.setContentView(R.layout.mensajejuego);
                                TextView tvTextoG =(TextView)dialog.findViewById(R.id.tv_textoG);
                                Button bAceptarG =(Button)dialog.findViewById(R.id.b_aceptarG);
                                bAceptarG.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        reset();
                                    }
                                });

                                String mensaje = inter.getResult("meta", "mensaje");
                                // The alert appears only when the server sends a non-empty
                                // mensaje. It replaces the game and result dialogs, and its accept
                                // button calls reset; with an empty mensaje the result dialog
                                // stays up, and its own accept button resets.
                                if (!mensaje.equals("")) {
                                    slotmachine.this.dialog.dismiss();
                                    dialogResultadojuego.dismiss();
                                    tvTextoG.setText(mensaje);
                                    dialog.show();
                                }

                            }else {
                                // A non-200 code keeps the result dialog open under the toast.
                                Toast.makeText(slotmachine.this, inter.getResult("meta","mensaje"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e)
                        {

                        }
                    }
                } ,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse (VolleyError error )
                    {
                        // On failure the result dialog stays, so the user can still leave through
                        // its accept button; nothing is resent.
                        pDialog.dismiss();
                        Toast.makeText(slotmachine.this, "Ocurrio un error en la conexión", Toast.LENGTH_LONG).show();


                    }
                }
        );

        requestQueue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending runnable first keeps it from running after the media players are
        // released and the activity is gone.
        handler.removeCallbacks(runnableCode);
        MPjuego.release();
        MPgana.release();
        super.onDestroy();
    }

   /**
    * Opens Encuesta with the survey id and finishes this activity, so back navigation does not
    * return to the finished game.
    */
   public void reset()
    {
        Intent i = new Intent(getApplicationContext(), Encuesta.class);
        i.putExtra("idreal",Theid_encuesta);
        startActivity(i);
        finish();
    }
}
