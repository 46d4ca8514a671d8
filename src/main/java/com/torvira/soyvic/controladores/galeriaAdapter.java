/*
 * Supplies image pages to a ViewPager and builds a horizontal strip of tappable thumbnails, one
 * per element of the fotos array. The constructor only sizes the imagen array;
 * SetImageGaleryIndice fills it from each element's fotoemp, looks up that element's local photo
 * file in the personal table, and records the tapped element's idreal in valor. getCount and
 * instantiateItem then page through imagen, so paging before SetImageGaleryIndice runs meets null
 * entries.
 */
package com.torvira.soyvic.controladores;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvira.soyvic.Framework.DataBase;
import com.torvira.soyvic.Framework.RunnerActivitie;
import com.torvira.soyvic.Framework.UserLog;
import com.torvira.soyvic.Framework.imageSrc;
import com.torvira.soyvic.R;
import com.torvira.soyvic.enums.ImageExtractMode;
import com.torvira.soyvic.soyvic;
import com.torvira.soyvic.ui.PagerSlidingTabStripGallery;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class galeriaAdapter extends PagerAdapter implements PagerSlidingTabStripGallery.IconTabProvider {
    /**
     * Image addresses by position, one slot per element of fotos; a slot stays null until
     * SetImageGaleryIndice reaches it.
     */
    private String[] imagen;
    private JSONArray Lasfotos;
    private LayoutInflater inflater;
    private Context context;
    /**
     * idreal of the last tapped thumbnail, empty until the first tap.
     */
    public String valor = "";
    /**
     * Selection mark per thumbnail, allocated by SetImageGaleryIndice; slots of elements that
     * failed to build stay null, which is why every loop over it checks for null.
     */
    private ImageView[] IV_ima_selector;
    private int numelementos = 0;
    private UserLog UsL;
    /**
     * Must be assigned before SetImageGaleryIndice, which matches it against idencuesta; a null
     * value is concatenated as the text null.
     */
    public String idrealreal;
    private imageSrc iSRC;
    private RunnerActivitie RA;
    private  Activity actividad;
    private Typeface face;
    private soyvic soy;

    /**
     * Casts the activity's Application to soyvic, whose color_texto tints the thumbnail names.
     */
    public galeriaAdapter(Context contexto, JSONArray fotos, String cadena , Activity activida) {
        context = contexto;
        // get imagens
        imagen = new String[fotos.length()];
        Lasfotos = fotos;
        iSRC = new imageSrc(contexto.getResources().getDisplayMetrics(), ImageExtractMode.Mini);
        actividad=activida;
        soy=(soyvic)actividad.getApplication();
    }

    /**
     * Hides every selection mark; IV_ima_selector exists only after SetImageGaleryIndice has run.
     */
    public void Noselected() {
        for (int ix = 0; ix < Lasfotos.length(); ix++) {
            if (IV_ima_selector[ix] != null) IV_ima_selector[ix].setVisibility(View.GONE);
        }
    }

    // doubles single quotes so values stay inside SQL string literals
    private static String escapeSql(String value) {
        // Example: it's becomes it''s; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * For each photo element it stores the converted fotoemp address in imagen, reads the first
     * personal row for idrealreal and the element's idreal, and inflates a thumbnail with a hidden
     * mark and the employee name. If any step throws, for example when the query returns no row
     * and getJSONObject(0) fails, that element is logged and left out of the strip.
     */
    public View SetImageGaleryIndice(final EditText texto) {
        DataBase M_Database = new DataBase(actividad);
        LinearLayout LL_ListaFoto = new LinearLayout(context);
        LL_ListaFoto.setOrientation(LinearLayout.HORIZONTAL);
        LL_ListaFoto.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LayoutInflater inflaters = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Log.e("indice", Lasfotos.toString());
        IV_ima_selector = new ImageView[Lasfotos.length()];
        numelementos = Lasfotos.length();
        for (int x = 0; x < Lasfotos.length(); x++) {
            try {
                final JSONObject misfoticos = Lasfotos.getJSONObject(x);
                String misElems = misfoticos.getString("fotoemp");
                imagen[x] = iSRC.GET_ImgDiensionABCDE(misElems);
                JSONArray filasPersonal = M_Database.GetDatabyCondition("personal", "idencuesta='" + escapeSql(idrealreal) + "' and idepleado='" + escapeSql(misfoticos.getString("idreal")) + "'");
                Log.e("Jares indice", filasPersonal.toString());
                JSONObject filaPersonal = filasPersonal.getJSONObject(0);
                Log.e("solo uno indice", filaPersonal.toString());
                String urlinapp = filaPersonal.getString("urlinapp");
                View mii=inflaters.inflate(R.layout.mini_gal_element_indice, null);
                ImageView IV_MiniFoto = (ImageView) mii.findViewById(R.id.IV_imagen);
                IV_ima_selector[x] = (ImageView) mii.findViewById(R.id.IV_selecto);
                // The thumbnail is the file named by urlinapp inside the systemvic folder of
                // external storage, with ic_noempleado shown while it loads.
                Picasso.with(context).load(new File(Environment.getExternalStorageDirectory() + "/systemvic/" + urlinapp)).placeholder(R.drawable.ic_noempleado).into(IV_MiniFoto);
                TextView nombre=((TextView) mii.findViewById(R.id.TV_titulo));
                nombre.setText(misfoticos.getString("nombreemp"));
                nombre.setTextColor(Color.parseColor(soy.color_texto));

                // finalX copies this iteration's index, since the click listener runs later and
                // must mark its own slot.
                final int finalX = x;
                IV_MiniFoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // All marks are hidden before the tapped one is shown, so at most one
                        // stays visible. An employee left out of the strip has no mark.
                        for (int ix = 0; ix < Lasfotos.length(); ix++) {
                            if (IV_ima_selector[ix] != null) IV_ima_selector[ix].setVisibility(View.GONE);
                        }
                        IV_ima_selector[finalX].setVisibility(View.VISIBLE);
                        try {
                            valor = misfoticos.getString("idreal");
                        } catch (Exception e) {

                        }
                        texto.setText("");
                    }
                });
                LL_ListaFoto.addView(mii);
            } catch (Exception e) {
                Log.e("ddd", e.toString());
            }
        }
        return LL_ListaFoto;
    }

    @Override
    public int getCount() {
        return imagen.length;
    }

    /**
     * The page object is the inflated view itself, so identity comparison matches; the cast, like
     * the one in destroyItem, requires the galery layout's root to be a RelativeLayout.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == ((RelativeLayout) object);
    }

    /**
     * Inflates one galery page, loads imagen[position] into it with Picasso and adds it to the
     * pager; the returned view is the key later passed to isViewFromObject and destroyItem.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final String LinkACompartir;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.galery, container, false);


        ImageView imgDisplay = (ImageView) itemView.findViewById(R.id.IV_galery);
        Picasso.with(context).load(imagen[position]).into(imgDisplay);
        LinkACompartir = imagen[position];

        imgDisplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });


        ((ViewPager) container).addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    /**
     * Every tab uses the same selector drawable whatever its position.
     */
    @Override
    public int getPageIconResId(int position) {
        return R.drawable.selector_galery;
    }

}
